package gov.velvetro.eag.sim.wavelet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Each instance serves one menu item: the actionString fixed at construction picks the branch, and
 * the event itself is never read. An unmatched string does nothing.
 */
class WaveletGuiActions implements ActionListener {
	WaveletGui arcSearchGui = null; 
	String actionString = null;
	WaveletGuiActions(WaveletGui arcSearchGui, String actionString){  
		this.arcSearchGui = arcSearchGui;
		this.actionString = actionString;
	}
	
	public void actionPerformed(ActionEvent e) {
        // actionString must be non-null, since this first test calls equals on it.
        if(actionString.equals("File.New Color Batch")) {
        	arcSearchGui.onFileCreateBatchFile(true);
        }
        if(actionString.equals("File.New Grey Batch")) {
        	arcSearchGui.onFileCreateBatchFile(false);
        }
        if (actionString.equals("File.Exit")) {
        	// Ends the JVM at once, so no later branch runs.
        	System.exit(0);
        }
        if (actionString.equals("Run.Color Batch File")) {
        	arcSearchGui.onRunBatchFile(true);
        }
        if (actionString.equals("Run.Grey Batch File")) {
        	arcSearchGui.onRunBatchFile(false);
        }
        if (actionString.equals("Run.Single Wavelet Filter")) {
        	arcSearchGui.onRunSingleWaveletFile();
        }
        if ("Hard Edge on".equals(actionString)) {
        	arcSearchGui.waveletSettings.setHardEdge(true);
        }
        if ("Hard Edge off".equals(actionString)) {
        	arcSearchGui.waveletSettings.setHardEdge(false);
        }
        if ("Batch Normalize".equals(actionString)) {
            // Toggles flip the stored flag on every event without reading the source component, so
            // a flag and its menu state only agree if they start equal.
            arcSearchGui.batchNormalize = ! arcSearchGui.batchNormalize;
        }
        if ("Batch Filter".equals(actionString)) {
            arcSearchGui.batchFilter = ! arcSearchGui.batchFilter;
        }
        if ("Batch Write PNG Images".equals(actionString)) {
            arcSearchGui.batchWritePngImages = ! arcSearchGui.batchWritePngImages;
        }
        if ("Batch Write Fits Files".equals(actionString)) {
            arcSearchGui.batchWriteFitsFiles = ! arcSearchGui.batchWriteFitsFiles;
        }

        if ("Short Fits Format".equals(actionString)) {
            arcSearchGui.shortFitsFormat = ! arcSearchGui.shortFitsFormat;
        }

        // Grey and colour settings live on separate plotters, so changing one leaves the other
        // unchanged.
        if ("Grey Linear".equals(actionString)) {
            arcSearchGui.bwRGBplotter.setScaleType("linear");
        }

        if ("Grey Log".equals(actionString)) {
            arcSearchGui.bwRGBplotter.setScaleType("log");
        }

        if ("Grey Hist Eq".equals(actionString)) {
            arcSearchGui.bwRGBplotter.setScaleType("hist");
        }

        if ("Grey Invert Image".equals(actionString)) {
            arcSearchGui.bwRGBplotter.setInvertImage(! arcSearchGui.bwRGBplotter.getInvertImage());
        }
        if ("Grey Auto Scale".equals(actionString)) {
            arcSearchGui.bwRGBplotter.setAutoScale(! arcSearchGui.bwRGBplotter.getAutoScale());
        }
        if ("Grey Color Spectrum".equals(actionString)) {
                arcSearchGui.bwRGBplotter.setColorSpectrum(! arcSearchGui.bwRGBplotter.getColorSpectrum());
        }


        // color

        if ("Color Linear".equals(actionString)) {
            arcSearchGui.clrRGBplotter.setScaleType("linear");
        }

        if ("Color Log".equals(actionString)) {
            arcSearchGui.clrRGBplotter.setScaleType("log");
        }

        if ("Color Hist Eq".equals(actionString)) {
            arcSearchGui.clrRGBplotter.setScaleType("hist");
        }

        if ("Color Invert Image".equals(actionString)) {
            arcSearchGui.clrRGBplotter.setInvertImage(! arcSearchGui.clrRGBplotter.getInvertImage());
        }
        if ("Color Auto Scale".equals(actionString)) {
            arcSearchGui.clrRGBplotter.setAutoScale(! arcSearchGui.clrRGBplotter.getAutoScale());
        }
        if ("Color Color Spectrum".equals(actionString)) {
                arcSearchGui.clrRGBplotter.setColorSpectrum(! arcSearchGui.clrRGBplotter.getColorSpectrum());
        }

	}// end actionPerformed
}

/* EOF */
