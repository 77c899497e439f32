/*
 * Handles menu events for the arc-search window, with one instance per action string. On each
 * event it prints the string and compares it against fixed labels. A matching label starts batch
 * or single-file runs on ArcSearchGui, ends the program, sets the wavelet hard-edge mode, or flips
 * a batch option flag. Other labels change the scale, inversion, auto-scale and spectrum settings
 * of the grey or color plotter. A string matching no label is only printed.
 */
package gov.velvetro.eag.sim.pixel.wavelet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ArcSearchGuiActions implements ActionListener {

	ArcSearchGui arcSearchGui = null;
	String actionString = null;
	
	/**
	 * The string is fixed for the life of the listener, so each menu entry needs its own instance.
	 */
	ArcSearchGuiActions(ArcSearchGui arcSearchGui, String actionString){
		this.arcSearchGui = arcSearchGui;
		this.actionString = actionString;
	}
	public void actionPerformed(ActionEvent event){
		System.out.println(actionString);
        // Every test runs, but the labels are distinct, so at most one branch acts per event; the
        // boolean selects color (true) or grey (false).
        if(actionString.equals("File.New Color Batch")) arcSearchGui.onFileCreateBatchFile(true);
        if(actionString.equals("File.New Grey Batch")) arcSearchGui.onFileCreateBatchFile(false);
        // Ends the JVM at once, so the remaining tests never run.
        if(actionString.equals("File.Exit")) System.exit(0);
        if(actionString.equals("Run.Color Batch File")) arcSearchGui.onRunBatchFile(true);
        if(actionString.equals("Run.Grey Batch File")) arcSearchGui.onRunBatchFile(false);
        if(actionString.equals("Run.Single Wavelet Filter")) arcSearchGui.onRunSingleWaveletFile();
        if("Hard Edge on".equals(actionString))
        	arcSearchGui.waveletSettings.setHardEdge(true);
        if("Hard Edge off".equals(actionString))
        	arcSearchGui.waveletSettings.setHardEdge(false);
        // Each event flips the flag rather than setting it, so two clicks restore the prior value.
        if("Batch Crop".equals(actionString))
        	arcSearchGui.batchCrop = !arcSearchGui.batchCrop;
        if("Batch Normalize".equals(actionString))
        	arcSearchGui.batchNormalize = !arcSearchGui.batchNormalize;
        if("Batch Filter".equals(actionString))
        	arcSearchGui.batchFilter = !arcSearchGui.batchFilter;
        if("Batch Write PNG Images".equals(actionString))
        	arcSearchGui.batchWritePngImages = !arcSearchGui.batchWritePngImages;
        if("Batch Write Fits Files".equals(actionString))
        	arcSearchGui.batchWriteFitsFiles = !arcSearchGui.batchWriteFitsFiles;
        if("Batch Arc Search".equals(actionString))
        	arcSearchGui.batchArcSearch = !arcSearchGui.batchArcSearch;
        // Grey labels drive bwRGBplotter and Color labels drive clrRGBplotter; the scale type
        // passed is one of "linear", "log" or "hist".
        if("Grey Linear".equals(actionString))
        	arcSearchGui.bwRGBplotter.setScaleType("linear");
        if("Grey Log".equals(actionString))
        	arcSearchGui.bwRGBplotter.setScaleType("log");
        if("Grey Hist Eq".equals(actionString))
        	arcSearchGui.bwRGBplotter.setScaleType("hist");
        // These toggles read the plotter's current setting and write back its negation.
        if("Grey Invert Image".equals(actionString))
            	arcSearchGui.bwRGBplotter.setInvertImage(!arcSearchGui.bwRGBplotter.getInvertImage());
        if("Grey Auto Scale".equals(actionString))
        	arcSearchGui.bwRGBplotter.setAutoScale(!arcSearchGui.bwRGBplotter.getAutoScale());
        if("Grey Color Spectrum".equals(actionString))
        	arcSearchGui.bwRGBplotter.setColorSpectrum(!arcSearchGui.bwRGBplotter.getColorSpectrum());
        if("Color Linear".equals(actionString))
        	arcSearchGui.clrRGBplotter.setScaleType("linear");
        if("Color Log".equals(actionString))
        	arcSearchGui.clrRGBplotter.setScaleType("log");
        if("Color Hist Eq".equals(actionString))
        	arcSearchGui.clrRGBplotter.setScaleType("hist");
        if("Color Invert Image".equals(actionString))
            	arcSearchGui.clrRGBplotter.setInvertImage(!arcSearchGui.clrRGBplotter.getInvertImage());
        if("Color Auto Scale".equals(actionString))
        	arcSearchGui.clrRGBplotter.setAutoScale(!arcSearchGui.clrRGBplotter.getAutoScale());
        if("Color Color Spectrum".equals(actionString))
        	arcSearchGui.clrRGBplotter.setColorSpectrum(!arcSearchGui.clrRGBplotter.getColorSpectrum());
        }
}
