/*
 * Turns menu actions into changes on a WaveletGui. Each WaveletGuiActions instance holds one fixed
 * label, and actionPerformed checks it against known labels. A match either calls a batch or
 * single-run handler on the GUI, ends the program, sets hard edge in waveletSettings, flips a
 * boolean flag on the GUI, or changes scale, invert, auto scale or spectrum on bwRGBplotter or
 * clrRGBplotter.
 */
package gov.velvetro.eag.sim.wavelet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The same class serves every menu entry, and instances differ only by the label given at
 * construction.
 */
class WaveletGuiActions implements ActionListener {
	WaveletGui waveletGui = null; 
	String actionString = null;
	/**
	 * Both references are stored as given, with no null check.
	 */
	WaveletGuiActions(WaveletGui waveletGui, String actionString){  
		this.waveletGui = waveletGui;
		this.actionString = actionString;
	}
	
	/**
	 * The checks are separate ifs rather than else-ifs, but every label is different, so at most
	 * one branch runs; an unknown label does nothing. The first six checks call equals on
	 * actionString itself, so it must not be null.
	 */
	public void actionPerformed(ActionEvent e) {
        if(actionString.equals("File.New Color Batch")) {
        	waveletGui.onFileCreateBatchFile(true);
        }
        if(actionString.equals("File.New Grey Batch")) {
        	waveletGui.onFileCreateBatchFile(false);
        }
        if (actionString.equals("File.Exit")) {
        	// Status 0 ends the JVM at once, so no later check runs.
        	System.exit(0);
        }
        if (actionString.equals("Run.Color Batch File")) {
        	waveletGui.onRunBatchFile(true);
        }
        if (actionString.equals("Run.Grey Batch File")) {
        	waveletGui.onRunBatchFile(false);
        }
        if (actionString.equals("Run.Single Wavelet Filter")) {
        	waveletGui.onRunSingleWaveletFile();
        }
        if ("Hard Edge on".equals(actionString)) {
        	waveletGui.waveletSettings.setHardEdge(true);
        }
        if ("Hard Edge off".equals(actionString)) {
        	waveletGui.waveletSettings.setHardEdge(false);
        }
        // These flags take no value from the event; each event inverts the current one, so two
        // events restore the start state.
        if ("Batch Normalize".equals(actionString)) {
            waveletGui.batchNormalize = ! waveletGui.batchNormalize;
        }
        if ("Batch Filter".equals(actionString)) {
            waveletGui.batchFilter = ! waveletGui.batchFilter;
        }
        if ("Batch Write PNG Images".equals(actionString)) {
            waveletGui.batchWritePngImages = ! waveletGui.batchWritePngImages;
        }
        if ("Batch Write Fits Files".equals(actionString)) {
            waveletGui.batchWriteFitsFiles = ! waveletGui.batchWriteFitsFiles;
        }

        if ("Short Fits Format".equals(actionString)) {
            waveletGui.shortFitsFormat = ! waveletGui.shortFitsFormat;
        }

        // The scale type goes to the plotter as one of three strings: "linear", "log" or "hist".
        if ("Grey Linear".equals(actionString)) {
            waveletGui.bwRGBplotter.setScaleType("linear");
        }

        if ("Grey Log".equals(actionString)) {
            waveletGui.bwRGBplotter.setScaleType("log");
        }

        if ("Grey Hist Eq".equals(actionString)) {
            waveletGui.bwRGBplotter.setScaleType("hist");
        }

        // The current value is read and its inverse written, so each event flips it.
        if ("Grey Invert Image".equals(actionString)) {
            waveletGui.bwRGBplotter.setInvertImage(! waveletGui.bwRGBplotter.getInvertImage());
        }
        if ("Grey Auto Scale".equals(actionString)) {
            waveletGui.bwRGBplotter.setAutoScale(! waveletGui.bwRGBplotter.getAutoScale());
        }
        if ("Grey Color Spectrum".equals(actionString)) {
                waveletGui.bwRGBplotter.setColorSpectrum(! waveletGui.bwRGBplotter.getColorSpectrum());
        }


        // color

        if ("Color Linear".equals(actionString)) {
            // These branches mirror the grey ones but act on clrRGBplotter, so grey and color
            // settings change independently.
            waveletGui.clrRGBplotter.setScaleType("linear");
        }

        if ("Color Log".equals(actionString)) {
            waveletGui.clrRGBplotter.setScaleType("log");
        }

        if ("Color Hist Eq".equals(actionString)) {
            waveletGui.clrRGBplotter.setScaleType("hist");
        }

        if ("Color Invert Image".equals(actionString)) {
            waveletGui.clrRGBplotter.setInvertImage(! waveletGui.clrRGBplotter.getInvertImage());
        }
        if ("Color Auto Scale".equals(actionString)) {
            waveletGui.clrRGBplotter.setAutoScale(! waveletGui.clrRGBplotter.getAutoScale());
        }
        if ("Color Color Spectrum".equals(actionString)) {
                waveletGui.clrRGBplotter.setColorSpectrum(! waveletGui.clrRGBplotter.getColorSpectrum());
        }

	}// end actionPerformed
}

/* EOF */
