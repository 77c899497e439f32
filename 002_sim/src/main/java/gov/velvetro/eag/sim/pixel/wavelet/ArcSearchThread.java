package gov.velvetro.eag.sim.pixel.wavelet;

import gov.velvetro.eag.sim.pixie.PixieImage;
import gov.velvetro.eag.sim.pixie.PixieImageRGBPlotter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

import nom.tam.fits.FitsException;

/**
 * Runnable that does the batch work or the single-file wavelet filter off the caller's thread.
 * Every reference it uses (progress bar, status bar, plotters, wavelet settings, labels, scroll
 * panes, input files) comes from the setters and must be set before run. Color arc mode uses label
 * and scroll pane indices 0 to 5.
 */
public class ArcSearchThread implements Runnable {
	// Minimum pixel value used to define a region
	double regionMin = 0.5;
	// Maximum pixel value admitted to a region
	double regionMax = 10.;
	// Window for color composite test
	double colorCompWindow = 2.;
	
	// Number of objects processed in batch mode
	int batchObjCnt = 0;
	// Number of arcs processed in batch mode
	int batchArcCnt = 0;

	// Size of image after batch cropping
	int batchCropImageSize;

	// Fits files for the images in several colors
	File[] coloredImageFitsFile = new File[4];

	// Input set of color images
	PixieImage[] coloredImage = new PixieImage[3];
	// Deblended images
	PixieImage[] deblendedArcImage = new PixieImage[3];

	// A reference to the BW plotter
	private PixieImageRGBPlotter bwRGBplotter = null;
	// A reference to the color plotter
	private PixieImageRGBPlotter clrRGBplotter = null;
	
	// A reference to the image display gui
	private ArcSearchGui arcSearchGui = null;
	
	// A reference to the progress bar on the main gui
	private JProgressBar progressBar = null;

	// The batch input file
	private File inputBatchFile;
	
	// The single input file
	private File singleInputFile;

	// A reference to the status bar on the main gui
	private StatusBar statusBar = null;
	
	// A reference to the wavelet settings
	private Wavelet waveletSettings = null;
	
	// Crop switch for batch processing
	private boolean batchCrop = true;
	
	// Normalize switch for batch processing
	private boolean batchNormalize =  true;
	
	// Filter switch for batch processing
	private boolean batchFilter = true;
	
	// PNG write switch for batch processing
	private boolean batchWritePngImages = true;
	
	// Size of the images in the output PNG files
	private int batchPngImageSize = 300;
	
	// Size of initial cropped image for batch processing
	private int initBatchCropImageSize = 400;
	
	// Fits write switch for batch processing
	private boolean batchWriteFitsFiles = false;
	
	// Arc search switch for batch processing
	private boolean batchArcSearch = false;
	
	// Switch to process batch as color images
	private boolean colorBatchFile = true;
	
	// Switch to process batch images
	private boolean runProcessBatchImages = true;
	
	// Switch to filter a single file
	private boolean runSingleFileWaveletFilter = false;
	
	// Labels that display the images
	private JLabel[] imageIconLabel = null;
	
	// Scroll panes for the image displays
	private JScrollPane[] colorImageScrollPane = null;
	
	// The default separator between path elements
	String delim = System.getProperty("file.separator");
	
	/**
	 * No state is set here; the setters supply everything.
	 */
	ArcSearchThread() {	}
	
	/**
	 * Both switches may be on, and then the batch runs first and the single-file filter second.
	 * Only IOException, FitsException and OutOfMemoryError are caught. Any other throwable leaves
	 * the progress bar indeterminate.
	 */
	public void run() {
		// Turn on the progress bar
		progressBar.setIndeterminate(true);
		
		try {
			if (runProcessBatchImages) {
				// Process the batch images
				processBatchImages();
	
				// Finished
				progressBar.setIndeterminate(false);
				statusBar.setMessage("Ready");
			}
			if (runSingleFileWaveletFilter) {
				// Wavelet filter a single image
				singleFileWaveletFilter();
				// Finished
				progressBar.setIndeterminate(false);
				statusBar.setMessage("Ready");
			}
			
		} catch (IOException e) {
		    progressBar.setIndeterminate(false);
			statusBar.setMessage("Problem Processing Batch Images");
			JOptionPane.showMessageDialog(arcSearchGui, "Input Output Error");
		} catch (FitsException e) {
		    progressBar.setIndeterminate(false);
			statusBar.setMessage("Problem Processing Batch Images");
			JOptionPane.showMessageDialog(arcSearchGui, "Fits File Error");
		} catch (OutOfMemoryError e) {
		    progressBar.setIndeterminate(false);
			statusBar.setMessage("Not Enough Memory");
			JOptionPane.showMessageDialog(arcSearchGui, "Not Enough Memory\nTry Increasing the Memory of the Java VM");
		}

	}

	public void processBatchImages() throws FitsException, IOException {
		
		FileWriter outBatchWriter = null;
		FileWriter outBatchHtmlWriter = null;
		
		String outBatchHtmlFileName = null;
		File outBatchHtmlFile = null;
		String outBatchFileName = null;
		File outBatchFile = null;
		
		FileReader inBatchReader = null;
		LineNumberReader inBatchLineReader = null;
		String inputFileName = null;
		
		// Name output files
		outBatchFileName = inputBatchFile.getPath().substring(0, inputBatchFile.getPath().length() - 4) 
			+ "_out" + ".txt";
		// The last four characters of the batch path are taken as the extension and replaced, so
		// "list.txt" gives "list_out.txt" and then "list_out.htm". A path shorter than four
		// characters makes substring throw.
		outBatchFile = new File(outBatchFileName);

		// Name output html files
		outBatchHtmlFileName = outBatchFile.getPath().substring(0, outBatchFile.getPath().length() - 4) 
			+ ".htm";
		outBatchHtmlFile = new File(outBatchHtmlFileName);
		// The HTML index is always written. The tab-separated data file is opened only for a color
		// arc search, and every other use of outBatchWriter is under the same condition.
		outBatchHtmlWriter = new FileWriter(outBatchHtmlFile);
		try {
		
		// Open the numerical data file
		if (batchArcSearch && colorBatchFile) {
			outBatchWriter = new FileWriter(outBatchFile);
			
			// Write header info
			outBatchWriter.write("Count\t");
			// These 23 columns must stay in the same order as the writes in findArcs.
			outBatchWriter.write("Object\t");
			outBatchWriter.write("Num Pixs\t");
			outBatchWriter.write("Xcg\t");
			outBatchWriter.write("Ycg\t");
			outBatchWriter.write("Rot.\t");
			outBatchWriter.write("Length\t");
			outBatchWriter.write("Max Width\t");
			outBatchWriter.write("RMS Width\t");
			outBatchWriter.write("Curve\t");
			outBatchWriter.write("G color A\t");
			outBatchWriter.write("G color M\t");
			outBatchWriter.write("R color A\t");
			outBatchWriter.write("R color M\t");
			outBatchWriter.write("I color A\t");
			outBatchWriter.write("I color M\t");
			outBatchWriter.write("M11\t");
			outBatchWriter.write("M20\t");
			outBatchWriter.write("M02\t");
			outBatchWriter.write("M21\t");
			outBatchWriter.write("M12\t");
			outBatchWriter.write("M30\t");
			outBatchWriter.write("Parent file\n");
		}
		
		// Write html header
		outBatchHtmlWriter.write("<html>\n<head>\n");
		outBatchHtmlWriter.write("<title>" + outBatchHtmlFile.getName() + "</title>\n");
		outBatchHtmlWriter.write("</head>\n<body>\n");

		// Now loop over input file and process images
		inBatchReader = new FileReader(inputBatchFile);
		inBatchLineReader = new LineNumberReader (inBatchReader);
		// The seed only has to be longer than two characters so the loop is entered.
		inputFileName = "File";
		batchObjCnt = 0;
		// The batch ends at end of file or at the first line of two characters or fewer, so a
		// blank line in the middle stops processing there.
		while (inputFileName.length() > 2) {
			inputFileName = inBatchLineReader.readLine();
			// End of the input file ends the loop
			if (inputFileName == null) inputFileName = "";
			if (inputFileName.length() > 2) {
				batchObjCnt++;
				
				// The base file
				coloredImageFitsFile[0] = new File(inputFileName);
				// Input file
				coloredImageFitsFile[3] = new File(inputFileName);

				// Find and replace color character in color file mode
				if (colorBatchFile) {
					// Find the location of the color char in the file name, throw if not found
					int colorCharIndex = findColorCharIndexInFileName(inputFileName, '$');
					// Zero is the not-found value, so a '$' in the first position is rejected too.
					// The IOException shows up in run as "Input Output Error".
					if (colorCharIndex == 0) throw new IOException();
					
					// Construct three file names, one for each color
					coloredImageFitsFile[0] = new File(writeColorCharIntoFileName(inputFileName, "g", colorCharIndex));
					// Slots 0 to 2 hold the g, r and i files and slot 3 keeps the template. For
					// example, "obj_$.fit" gives "obj_g.fit", "obj_r.fit" and "obj_i.fit". Output
					// names and the HTML text come from slot 3.
					coloredImageFitsFile[1] = new File(writeColorCharIntoFileName(inputFileName, "r", colorCharIndex));
					coloredImageFitsFile[2] = new File(writeColorCharIntoFileName(inputFileName, "i", colorCharIndex));
					// Input file
					coloredImageFitsFile[3] = new File(inputFileName);
				}
				
				// Crop, normalize and wavelet filter the image set
				cropNormalizeFilterImages();
				
				// In arc mode no PNG or FITS files are written here. findArcs calls makePngImages
				// once for each arc that passes, so batchWritePngImages and batchWriteFitsFiles
				// have no effect in that mode.
				if (batchArcSearch && colorBatchFile) {
					statusBar.setMessage("Batch Cnt. " + Integer.toString(batchObjCnt) + " Finding Arcs");
					findArcs(outBatchFile, outBatchHtmlFile, outBatchWriter, outBatchHtmlWriter);
				} else {
					// Make png files if necessary
					if (batchWritePngImages) {
						makePngImages(outBatchHtmlFile, outBatchHtmlWriter);
					}
					
					// Make fits files if necessary
					if (batchWriteFitsFiles) {
						writeFilteredFitsFiles(outBatchHtmlFile);
					}
				}
			}
		}
		
		// Put an end marker in the file
		if (batchArcSearch && colorBatchFile) {
			// findArcs already ends each object's rows with "-1", so this final "-1" follows the
			// last object's own marker.
			outBatchWriter.write("-1\n");
		}
		
		// Write html closer
		outBatchHtmlWriter.write("</body>\n</html>\n");

		} finally {
			// Close files
			try {
				if (outBatchWriter != null) {
					outBatchWriter.close();
				}
			} finally {
				try {
					outBatchHtmlWriter.close();
				} finally {
					if (inBatchReader != null) inBatchReader.close();
				}
			}
		}
		
		statusBar.setMessage("Finished Batch running");

	}

	/*
	 * Find the last occurrence of a character within a string
	 * Return its index, or 0 if not found
	 */
	public int findColorCharIndexInFileName(String fileName, char colorChar) {
		// Returns the last match. For "a$b$.fit" with '$' it returns 3. Zero means either no match
		// or a match only at index 0.
		int colorCharIndex = 0;
		for (int ii=0; ii<fileName.length(); ii++) {
			if (fileName.charAt(ii) == colorChar) colorCharIndex = ii;
		}
		return colorCharIndex;
	}

	/*
	 * Compare two strings and look for a single different character
	 * Return its index
	 */
	public int findColorCharIndexInFileName(String fileName1, String fileName2) {
		// Only positions up to the length of fileName1 are compared, so a shorter fileName2 makes
		// charAt throw. Returns 0 when there is no difference or more than one. For example,
		// "x_g.fit" against "x_r.fit" gives 2.
		int colorCharIndex = 0;
		int difCount = 0;
		char ctest1;
		char ctest2;
		for (int ii=0; ii<fileName1.length(); ii++) {
			ctest1 = fileName1.charAt(ii);
			ctest2 = fileName2.charAt(ii);
			if (ctest1 != ctest2) {
				difCount++;
				colorCharIndex = ii;
			}
		}
		if (difCount > 1) colorCharIndex = 0;
		return colorCharIndex;
	}

	/*
	 * Write a color string into a file name at a given position
	 */
	public String writeColorCharIntoFileName(String inputFileName, String colorChar, int colorCharIndex) {
		String outputFileName = null;
		String[] fileNamePart = new String[3];
		int fileNameLength = inputFileName.length();

		// Replaces exactly one character at colorCharIndex, which must be from 0 to length-1.
		// ("a$.fit", "g", 1) gives "ag.fit".
		fileNamePart[0] = inputFileName.substring(0, colorCharIndex);
		fileNamePart[1] = colorChar;
		fileNamePart[2] = inputFileName.substring(colorCharIndex + 1, fileNameLength);
		outputFileName = fileNamePart[0] + fileNamePart[1] + fileNamePart[2];
		
		return outputFileName;
	}

	/*
	 * Crop, normalize and wavelet filter the input files
	 */
	private void cropNormalizeFilterImages() throws FitsException, IOException {
		// Outside color mode only slot 0 is read, and coloredImage[1] and [2] keep whatever they
		// held before.
		int maxFile = 1;
		PixieImage croppedImage = null;
		
		// Make a copy of the wavelet settings
		Wavelet wavelet = new Wavelet(waveletSettings);
				
		// Do three times if color files
		if (colorBatchFile) maxFile = 3;
		
		// Loop over all colors (or just the given image file)
		for (int ifile=0; ifile<maxFile; ifile++) {

			// Update the status
			statusBar.setMessage("Batch Cnt. " + Integer.toString(batchObjCnt) + " Reading File " + Integer.toString(ifile+1));
			// Read input file sizes
			int nmaxRows = PixieImage.getRowCount(coloredImageFitsFile[ifile]);
			int nmaxCols = PixieImage.getColCount(coloredImageFitsFile[ifile]);
			
			// Set the crop image size
			batchCropImageSize = initBatchCropImageSize;
			// The square crop is limited by the smaller image side. It is centered by the offsets
			// half-size minus half-crop. With 400 requested and a 300 by 500 image, the crop size
			// is 300 and the offsets are 0 and 100. The field keeps the value from the last color
			// read.
			if (batchCropImageSize > nmaxRows) batchCropImageSize = nmaxRows;
			if (batchCropImageSize > nmaxCols) batchCropImageSize = nmaxCols;
			
			if (batchCrop) {
				// Crop image
				croppedImage = new PixieImage(coloredImageFitsFile[ifile], 
						nmaxRows/2 - batchCropImageSize/2, nmaxCols/2 - batchCropImageSize/2,
						batchCropImageSize, batchCropImageSize);
			} else {
				// Entire image
				croppedImage = new PixieImage(coloredImageFitsFile[ifile]);
			}
			
			// Normalize images if necessary
			if (batchNormalize) {
				statusBar.setMessage("Batch Cnt. " + Integer.toString(batchObjCnt) + " Normalizing File " + Integer.toString(ifile+1));
				// Normalization comes before filtering, so the filter sees the normalized pixels.
				wavelet.pixelNormalize(croppedImage);
			}
			
		    // Wavelet transform image so we can see it
			if (batchFilter) {
				statusBar.setMessage("Batch Cnt. " + Integer.toString(batchObjCnt) + " Filtering File " + Integer.toString(ifile+1));
				coloredImage[ifile] = wavelet.waveFilter(croppedImage);
			} else {
				// A copy is stored, so coloredImage never shares this object with croppedImage,
				// which is still used below for the plotter limits.
				coloredImage[ifile] = new PixieImage(croppedImage);
			}
		}
		
		// Set the pixel value limits of the plotters from the last image
	    bwRGBplotter.setPixelValueLimits(croppedImage);
	    // The limits and scale table come only from the last image read (i in color mode), taken
	    // before filtering, and both plotters get them.
	    clrRGBplotter.setPixelValueLimits(croppedImage);

		// Set the scale table for the plotters
	    bwRGBplotter.setScaleTable(croppedImage);
	    clrRGBplotter.setScaleTable(croppedImage);
	    
	    // Clean up
	    wavelet = null;
	    croppedImage = null;
	    // This asks for a collection after each object. Several full-size images per color are
	    // left unreferenced at this point.
	    System.gc();
	}
	
	/*
	 * Make a color composite based on color ratios
	 */
	private PixieImage compositeColorImage(double threshold) {
		// The g image is copied to make a container of the same size, and all three colors are
		// indexed with its dimensions.
		double[][] dpixComp = null;
		double[][][] dpixColor = new double[3][][];
		
		PixieImage piComp = new PixieImage(coloredImage[0]);
		Pixie pmax = new Pixie();

		pmax.row = piComp.getRowCount();
	    pmax.col = piComp.getColCount();
	    dpixComp = piComp.getPix();
	    
	    for (int image=0; image<3; image++) {
	    	dpixColor[image] = coloredImage[image].getPix();
	    }
	    
	    // Compute the color ratio composite for pixels above the min region value
	    for (int ii = 0; ii < pmax.row; ii += 1) {
	    	for (int ij = 0; ij < pmax.col; ij += 1) {
	    		double davg = ((dpixColor[0][ii][ij] + dpixColor[1][ii][ij] + dpixColor[2][ii][ij])/3.);
	    		if (davg > regionMin) {
	    			// The composite is g/r times g/i wherever the three-color mean is above
	    			// regionMin, and pixels whose ratio is 0.4 or lower are set to zero. For
	    			// example, g=2, r=1, i=2 gives mean 1.67 and ratio 2, so the result is 3.33.
	    			// If r or i is zero the ratio is infinite or NaN, and NaN fails the test and
	    			// becomes 0.
	    			dpixComp[ii][ij] = 1. * (dpixColor[0][ii][ij]/dpixColor[1][ii][ij]) * (dpixColor[0][ii][ij]/dpixColor[2][ii][ij]);
	    		} else {
	    			dpixComp[ii][ij] = 0.;
	    		}
	    		// Threshold on ratio color composite
	    		if (dpixComp[ii][ij] > 0.400) {
	    			// Scale by the average pixel value
	    			dpixComp[ii][ij] = dpixComp[ii][ij] * davg;
	    		} else {
	    			dpixComp[ii][ij] = 0.;
	    		}
	    	}
	    }
		
		return piComp;
	}
	
	/*
	 * Use PixieImageRGBPlotter to make and write PNG files of the images
	 */
	private void makePngImages(File outBatchHtmlFile, FileWriter outBatchHtmlWriter) throws IOException {
		
		// Outside color mode the loop below runs once, for slot 0. In color mode it runs over
		// slots 0 to 3, and slot 3 is the g, r, i color picture named after the template.
		int maxFile = 0;
		String q = "\"";
		
		PixieImageRGBPlotter plotter = null;
		ImageIcon imageIcon = null;

		String htmlStuff = "<p>File: " + coloredImageFitsFile[3].getName() + "</p>\n";
		outBatchHtmlWriter.write(htmlStuff);

		// Do three if color files are used
		if (colorBatchFile) maxFile = 3;
				
		// Loop over all colors (or just the given image file), plus one (for the composite)
		for (int ifile=0; ifile<=maxFile; ifile++) {

			// The PNG name drops the last four characters of the FITS name and goes in the HTML
			// file's directory, so the relative href below resolves. If that directory is null,
			// Java string concatenation inserts "null".
			statusBar.setMessage("Batch Cnt. " + Integer.toString(batchObjCnt) + " Writing PNG File " + Integer.toString(ifile+1));

			// Construct an output file name from the input name
			String shortPlotFileName = coloredImageFitsFile[ifile].getName().substring(0, coloredImageFitsFile[ifile].getName().length() - 4);
			// Add directory name
			String plotFileName = outBatchHtmlFile.getParent() + delim + shortPlotFileName + ".png";			
			
			// Construct a BW plotter
			if (ifile < 3) {
				// Each single band is drawn in gray with the shared BW scaling, so the bands are
				// comparable.
				plotter = new PixieImageRGBPlotter();
				plotter.setImages(coloredImage[ifile], coloredImage[ifile], coloredImage[ifile]);
				plotter.copyScaling(bwRGBplotter);
			}
			if (ifile == 3) {
				// Construct a color plotter
				plotter = new PixieImageRGBPlotter();
				// The i, r and g images are passed in that order, with the color plotter's
				// scaling.
				plotter.setImages(coloredImage[2], coloredImage[1], coloredImage[0]);
				plotter.copyScaling(clrRGBplotter);
			}
			// Don't show the pixel value color table
		    plotter.setScaleTable(null);
		    // Write out a png image
		    plotter.toPNGFile(plotFileName);
			// Make a Swing image
			imageIcon = new ImageIcon(plotter.makeBufferedImage());
			// Display the new image
		    imageIconLabel[ifile].setIcon(imageIcon);
		    centerScrollBars(colorImageScrollPane[ifile]);
		    
			// Write png file line to the html file
			htmlStuff = "<a href=" + q + shortPlotFileName + ".png"+ q + "><img border=" + q + "1" + q + " src=" + q + shortPlotFileName + ".png"+ q + " width=" + q + Integer.toString(batchPngImageSize) + q + " height=" + q + Integer.toString(batchPngImageSize) + q + "></a>\n";
			outBatchHtmlWriter.write(htmlStuff);
		}
		
		// The composite uses the BW scaling and goes in label slot 4.
		if (colorBatchFile) {
			
		// Do the color composite image
			
		PixieImage piComp = compositeColorImage(regionMin);
		// Construct an output file name from the input name
		String shortPlotFileName = coloredImageFitsFile[3].getName().substring(0, coloredImageFitsFile[3].getName().length() - 4) + "_comp";
		// Add directory name
		String plotFileName = outBatchHtmlFile.getParent() + delim + shortPlotFileName + ".png";			

		// Construct a plotter
		plotter = new PixieImageRGBPlotter();
		plotter.setImages(piComp, piComp, piComp);
		// Copy the pixel limits and scaling
		plotter.copyScaling(bwRGBplotter);
		// Don't show the pixel value color table
	    plotter.setScaleTable(null);
	    // Write out a png image
	    plotter.toPNGFile(plotFileName);
	    
		// Make a Swing image
		imageIcon = new ImageIcon(plotter.makeBufferedImage());
		// Display the new image
	    imageIconLabel[4].setIcon(imageIcon);
	    centerScrollBars(colorImageScrollPane[4]);
	    
		// Write png file line to the html file
		htmlStuff = "<a href=" + q + shortPlotFileName + ".png"+ q + "><img border=" + q + "1" + q + " src=" + q + shortPlotFileName + ".png"+ q + " width=" + q + Integer.toString(batchPngImageSize) + q + " height=" + q + Integer.toString(batchPngImageSize) + q + "></a>\n";
		outBatchHtmlWriter.write(htmlStuff);
		}
		
				
		// batchArcCnt in the name gives every arc its own PNG. The band and composite PNGs above
		// keep the same names, so they are rewritten for each arc of an object.
		if (batchArcSearch && colorBatchFile) {
			// Construct an output file name from the input name
			String shortPlotFileName = coloredImageFitsFile[3].getName().substring(0, coloredImageFitsFile[3].getName().length() - 4) + "_arc" + Integer.toString(batchArcCnt);
			// Add directory name
			String plotFileName = outBatchHtmlFile.getParent() + delim + shortPlotFileName + ".png";			

			// Construct a plotter
			plotter = new PixieImageRGBPlotter();
			plotter.setImages(deblendedArcImage[0], deblendedArcImage[1], deblendedArcImage[2]);
			// Copy the pixel limits and scaling
			plotter.copyScaling(bwRGBplotter);
			// Don't show the pixel value color table
		    plotter.setScaleTable(null);
		    // Write out a png image
		    plotter.toPNGFile(plotFileName);
		    
			// Make a Swing image
			imageIcon = new ImageIcon(plotter.makeBufferedImage());
			// Display the new image
		    imageIconLabel[5].setIcon(imageIcon);
		    centerScrollBars(colorImageScrollPane[5]);
		    
			// Write png file line to the html file
			htmlStuff = "<a href=" + q + shortPlotFileName + ".png"+ q + "><img border=" + q + "1" + q + " src=" + q + shortPlotFileName + ".png"+ q + " width=" + q + Integer.toString(batchPngImageSize) + q + " height=" + q + Integer.toString(batchPngImageSize) + q + "></a>\n";
			outBatchHtmlWriter.write(htmlStuff);
		}
		
		htmlStuff = "</p>\n<hr>\n";
		outBatchHtmlWriter.write(htmlStuff);
		
		// Clean up
		plotter = null;
		imageIcon = null;
	}
	
	/*
	 * Find arcs among the objects found in the color images
	 */
	void findArcs(File outBatchFile, File outBatchHtmlFile, FileWriter outBatchWriter, FileWriter outBatchHtmlWriter) throws IOException, FitsException {

	    double[][] dpix1 = null;
	    Pixie pmax = new Pixie();
		int[][] iregion_array = null;
	    Pixie p = new Pixie();

	    // Get the pixels of the first color image
	    dpix1 = coloredImage[0].getPix();
	    // Get the max extremes of the image
	    pmax.row = coloredImage[0].getRowCount();
	    pmax.col = coloredImage[0].getColCount();
	    pmax.val = 0.;

	    // Initialize the region array
	    iregion_array = new int[pmax.row][pmax.col];
	    // Labels are 0 for unvisited, -1 for below regionMin in the g image, and 1 or more for the
	    // region number.
	    for (int ii = 0; ii < pmax.row; ++ii)
	    	for (int ij = 0; ij < pmax.col; ++ij)
	    		iregion_array[ii][ij] = 0;

	    /* Find regions above the min contour value */
	    /* ---------------------------------------- */
	    int inum_regions = 0;
	    for (int ii = 0; ii < pmax.row; ii += 1) {
	    	for (int ij = 0; ij < pmax.col; ij += 1) {
	    		// Only unlabelled pixels can start a new region, so a pixel labelled while another
	    		// region was grown is not counted again.
	    		if (iregion_array[ii][ij] == 0) {
	    			if (dpix1[ii][ij] >= regionMin) {
	    				inum_regions++;
	    				iregion_array[ii][ij] = inum_regions;
	    				p.row = ii;
	    				p.col = ij;
	    				BlendedArc.vGrowRegion(p, pmax,
	    						dpix1,
	    						iregion_array,
	    						inum_regions, regionMin, -1.0);
	    			}
	    			else iregion_array[ii][ij] = -1;
	    		}
	    	}
	    }
	    // Two passes. The first counts the pixels of each region to size its BlendedArc. The
	    // counts are then reset and reused as the next free slot while filling.
	    int[] numPixels = new int[inum_regions];
	    BlendedArc[] blendedArc = new BlendedArc[inum_regions];
	    for (int ii = 0; ii < inum_regions; ++ii) numPixels[ii] = 0;
	    for (int ii = 0; ii < pmax.row; ii += 1) {
	    	for (int ij = 0; ij < pmax.col; ij += 1) {
	    		if (iregion_array[ii][ij] > -1) {
	    			int iobject = iregion_array[ii][ij] - 1;
	    			numPixels[iobject]++;
	    		}
	    	}
	    }
	    for (int ii = 0; ii < inum_regions; ++ii) {
	    	blendedArc[ii] = new BlendedArc(numPixels[ii], coloredImage);
	    	numPixels[ii] = 0;
	    }
	    for (int ii = 0; ii < pmax.row; ii += 1) {
	    	for (int ij = 0; ij < pmax.col; ij += 1) {
	    		if (iregion_array[ii][ij] > -1) {
	    			int iobject = iregion_array[ii][ij] - 1;
	    			int ik = numPixels[iobject];
	    			blendedArc[iobject].m_pixel[ik].row = ii;
	    			blendedArc[iobject].m_pixel[ik].col = ij;
	    			blendedArc[iobject].m_pixel[ik].val = dpix1[ii][ij];
	    			for (int icolor=0; icolor<3; icolor++) {
	    			blendedArc[iobject].m_color_pixel[icolor][ik].row = ii;
	    			blendedArc[iobject].m_color_pixel[icolor][ik].col = ij;
	    			blendedArc[iobject].m_color_pixel[icolor][ik].val = coloredImage[icolor].getPix()[ii][ij];
	    			}
	    			numPixels[iobject]++;
	    		}
	    	}
	    }
	    numPixels = null;

	    /* Find the objects within each region */
	    for (int ii = 0; ii < inum_regions; ii += 1) {
	    	boolean idebug = false;
	    	blendedArc[ii].vFindObjects(idebug);
	    }

	    /* reduce regions  */
	    for (int ii = 0; ii < inum_regions; ++ii) {
	    	if (blendedArc[ii].m_inum_objects > 0) {
	    		for (int ij = 0; ij < blendedArc[ii].m_inum_objects; ++ij) {
	    			if (blendedArc[ii].deblendedArc[ij].iPassedCuts()) {
	    				// This count is cumulative across all objects and is never reset in this
	    				// class, so arc numbers and "_arcN" file names keep rising between
	    				// batches.
	    				batchArcCnt++;
	    				// Make images of the arc
	    				deblendedArcImage[0] = blendedArc[ii].deblendedArc[ij].makePixieImage(pmax, 
	    						coloredImage[0], true, false, false);	    					
	    				// The three calls differ only in which of the last three flags is true,
	    				// and each fills one of the three slots that makePngImages plots.
	    				deblendedArcImage[1] = blendedArc[ii].deblendedArc[ij].makePixieImage(pmax, 
	    						coloredImage[0], false, true, false);	    					
	    				deblendedArcImage[2] = blendedArc[ii].deblendedArc[ij].makePixieImage(pmax, 
	    						coloredImage[0], false, false, true);	    					

	    				// Write out arc properties
		    			outBatchWriter.write(String.format("  %d\t", batchArcCnt));
		    			// The object column is the 1-based region label, the same value stored in
		    			// object.fit. The rotation column converts radians with 180/3.14159276, so
		    			// 0.5 gives 28.6.
		    			outBatchWriter.write(String.format("  %d\t", ii+1));
		    			outBatchWriter.write(String.format("  %d\t", blendedArc[ii].deblendedArc[ij].m_inum_pixels));
		    			outBatchWriter.write(String.format("%.1f\t", blendedArc[ii].deblendedArc[ij].m_dcenter_of_g[0]));
		    			outBatchWriter.write(String.format("%.1f\t", blendedArc[ii].deblendedArc[ij].m_dcenter_of_g[1]));
		    			// Write out rotation angle in degrees
		    			outBatchWriter.write(String.format("%.1f\t", 180. * blendedArc[ii].deblendedArc[ij].m_drot_angle/3.14159276));
		    			outBatchWriter.write(String.format("%.1f\t", blendedArc[ii].deblendedArc[ij].m_dlength));
		    			outBatchWriter.write(String.format("%.1f\t", blendedArc[ii].deblendedArc[ij].m_dmin_max_width));
		    			outBatchWriter.write(String.format("%.1f\t", blendedArc[ii].deblendedArc[ij].m_drms_width));
		    			outBatchWriter.write(String.format("%.1f\t", blendedArc[ii].deblendedArc[ij].m_drad_curv));
		    			outBatchWriter.write(String.format("%.1f\t", blendedArc[ii].deblendedArc[ij].m_davg_color[0]));
		    			outBatchWriter.write(String.format("%.1f\t", blendedArc[ii].deblendedArc[ij].m_dmedian_color[0]));
		    			outBatchWriter.write(String.format("%.1f\t", blendedArc[ii].deblendedArc[ij].m_davg_color[1]));
		    			outBatchWriter.write(String.format("%.1f\t", blendedArc[ii].deblendedArc[ij].m_dmedian_color[1]));
		    			outBatchWriter.write(String.format("%.1f\t", blendedArc[ii].deblendedArc[ij].m_davg_color[2]));
		    			outBatchWriter.write(String.format("%.1f\t", blendedArc[ii].deblendedArc[ij].m_dmedian_color[2]));
		    			// Moment element [p][q] goes to the header column Mpq.
		    			outBatchWriter.write(String.format("%.2e\t", blendedArc[ii].deblendedArc[ij].m_Cmoment.m_drotated[1][1]));
		    			outBatchWriter.write(String.format("%.2e\t", blendedArc[ii].deblendedArc[ij].m_Cmoment.m_drotated[2][0]));
		    			outBatchWriter.write(String.format("%.2e\t", blendedArc[ii].deblendedArc[ij].m_Cmoment.m_drotated[0][2]));
		    			outBatchWriter.write(String.format("%.2e\t", blendedArc[ii].deblendedArc[ij].m_Cmoment.m_drotated[2][1]));
		    			outBatchWriter.write(String.format("%.2e\t", blendedArc[ii].deblendedArc[ij].m_Cmoment.m_drotated[1][2]));
		    			outBatchWriter.write(String.format("%.2e\t", blendedArc[ii].deblendedArc[ij].m_Cmoment.m_drotated[3][0]));
		    			// The parent name is the '$' template with a leading '!', and it ends the
		    			// row.
		    			outBatchWriter.write(String.format("!%s\n", coloredImageFitsFile[3].getName()));
		    			
		    			// Show images of arc
	    				makePngImages(outBatchHtmlFile, outBatchHtmlWriter);

	    			}

	    			// Recover unused memory
	    			blendedArc[ii].deblendedArc[ij] = null;
	    		}
	    	}

	    	// Recover unused memory
	    	blendedArc[ii].deblendedArc = null;
	    	// The references are cleared region by region so finished arcs can be reclaimed while
	    	// later regions are processed.
	    	blendedArc[ii] = null;
	    }

	    // Recover unused memory
	    blendedArc = null;

	    // Write out an end marker in the file
	    outBatchWriter.write(String.format("-1\n"));

	    // Write out object image
	    PixieImage pi = new PixieImage(pmax.row, pmax.col);
	    // The label map is written with -1 for background and region numbers elsewhere. It always
	    // goes to "object.fit", so only the last object's map remains.
	    dpix1 = pi.getPix();
	    for (int ii = 0; ii < pmax.row; ++ii)
	    	for (int ij = 0; ij < pmax.col; ++ij)
	    		dpix1[ii][ij] = iregion_array[ii][ij];
	    iregion_array = null;
	    // Write fits file for image
	    String objectFitsfileName = outBatchFile.getParent() + delim + "object.fit";
	    pi.writeToFitsFile(objectFitsfileName);
	    pi=null;
    		
		}
	
	/*
	 * Set the scroll bars to center the window scroller
	 */
	private void centerScrollBars(JScrollPane scrollPane) {
		
		JScrollBar scrollBar = null;
		int iscrollBarMaxValue;
		int iscrollBarMinValue;

		// Center bars in the scroll pane
		scrollBar = scrollPane.getVerticalScrollBar();
		// JScrollBar clamps setValue to its range, so reading back after setting 100000 and 0
		// gives the extremes. Their midpoint centers the view: 0 and 700 give 350. Ranges above
		// 100000 are not fully reached.
		scrollBar.setValue(100000);
		iscrollBarMaxValue = scrollBar.getValue();
		scrollBar.setValue(0);
		iscrollBarMinValue = scrollBar.getValue();
		scrollBar.setValue((iscrollBarMinValue + iscrollBarMaxValue)/2);
		scrollBar = scrollPane.getHorizontalScrollBar();
		scrollBar.setValue(100000);
		iscrollBarMaxValue = scrollBar.getValue();
		scrollBar.setValue(0);
		iscrollBarMinValue = scrollBar.getValue();
		scrollBar.setValue((iscrollBarMinValue + iscrollBarMaxValue)/2);
	}

	/*
	 * Write out the filtered images as a fits file
	 */
	private void	writeFilteredFitsFiles(File outBatchHtmlFile) throws FitsException, IOException {

		// Loop over all colors (or just the given image file)
		for (int ifile=0; ifile<(colorBatchFile ? 3 : 1); ifile++) {

			// The name drops four characters and adds "-wv.fit", so "obj_g.fit" becomes
			// "obj_g-wv.fit" in the HTML directory.
			statusBar.setMessage("Batch Cnt. " + Integer.toString(batchObjCnt) + " Writing Fits File " + Integer.toString(ifile+1));

			// Construct an output file name from the input name
			String plotFileName = outBatchHtmlFile.getParent() + delim + coloredImageFitsFile[ifile].getName().substring(0, coloredImageFitsFile[ifile].getName().length() - 4) + "-wv.fit";

			// Write out a fits image
			coloredImage[ifile].writeToFitsFile(plotFileName);
		}
	}

	/*
	 * Wavelet filter a single image file
	 */
	private void singleFileWaveletFilter() throws FitsException, IOException {

		// The output goes next to the input, with the last four characters replaced by "-wv.fit".
		// The shared BW plotter takes its scaling from the input image, and both displays (labels
		// 0 and 1) use it, so the filtered image is shown on the input's scale.
		statusBar.setMessage("Wavelet Filtering");

		// Make a copy of the wavelet settings
		Wavelet wavelet = new Wavelet(waveletSettings);

		// Read input file
		PixieImage inputImage = new PixieImage(singleInputFile);
		// Filter input file
		PixieImage outputImage = wavelet.waveFilter(inputImage);

		// Construct an output file name from the input name
		String plotFileName = singleInputFile.getPath().substring(0, singleInputFile.getPath().length() - 4) + "-wv.fit";
		// Write out a fits image
		outputImage.writeToFitsFile(plotFileName);

	    // Set the pixel value limits from the input image
	    bwRGBplotter.setPixelValueLimits(inputImage);
	    // Set the scale table for the plotter
	    bwRGBplotter.setScaleTable(inputImage);
		// Construct a plotter
		PixieImageRGBPlotter plotter = new PixieImageRGBPlotter();
		// Plot the input image
		plotter.setImages(inputImage, inputImage, inputImage);
		// Copy the pixel limits and scaling
		plotter.copyScaling(bwRGBplotter);
		// Don't show the pixel value color table
	    plotter.setScaleTable(null);
		// Make a Swing image
		ImageIcon imageIcon = new ImageIcon(plotter.makeBufferedImage());
		// Display the new image
	    imageIconLabel[0].setIcon(imageIcon);
	    centerScrollBars(colorImageScrollPane[0]);

		// Plot the output image
		plotter.setImages(outputImage, outputImage, outputImage);
		// Copy the pixel limits and scaling
		plotter.copyScaling(bwRGBplotter);
		// Don't show the pixel value color table
	    plotter.setScaleTable(null);
		// Make a Swing image
		imageIcon = new ImageIcon(plotter.makeBufferedImage());
		// Display the new image
	    imageIconLabel[1].setIcon(imageIcon);
	    centerScrollBars(colorImageScrollPane[1]);
	    
	    // Clean up
	    plotter = null;
	    imageIcon = null;
	    wavelet = null;
	    outputImage = null;
	    inputImage = null;

	    statusBar.setMessage("Wavelet Filtering Finished");
	}

	void setWaveletSettings(Wavelet waveletSettings) {
		this.waveletSettings = waveletSettings;
	}

	void setProgressBar(JProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	void setStatusBar(StatusBar statusBar) {
		this.statusBar = statusBar;
	}

	void setInputBatchFile(File inputBatchFile) {
		this.inputBatchFile = inputBatchFile;
	}

	void setBatchCrop(boolean batchCrop) {
		this.batchCrop = batchCrop;
	}

	void setBatchNormalize(boolean batchNormalize) {
		this.batchNormalize = batchNormalize;
	}

	void setBatchFilter(boolean batchFilter) {
		this.batchFilter = batchFilter;
	}

	void setBatchWritePngImages(boolean batchWritePngImages) {
		this.batchWritePngImages = batchWritePngImages;
	}

	void setBatchPngImageSize(int batchPngImageSize) {
		this.batchPngImageSize = batchPngImageSize;
	}

	void setInitBatchCropImageSize(int initBatchCropImageSize) {
		this.initBatchCropImageSize = initBatchCropImageSize;
	}

	void setBatchWriteFitsFiles(boolean batchWriteFitsFiles) {
		this.batchWriteFitsFiles = batchWriteFitsFiles;
	}

	void setBatchArcSearch(boolean batchArcSearch) {
		this.batchArcSearch = batchArcSearch;
	}

	void setBwRGBplotter(PixieImageRGBPlotter bwRGBplotter) {
		this.bwRGBplotter = bwRGBplotter;
	}

	void setClrRGBplotter(PixieImageRGBPlotter clrRGBplotter) {
		this.clrRGBplotter = clrRGBplotter;
	}

	void setImageIconLabel(JLabel[] imageIconLabel) {
		this.imageIconLabel = imageIconLabel;
	}

	void setColorImageScrollPane(JScrollPane[] colorImageScrollPane) {
		this.colorImageScrollPane = colorImageScrollPane;
	}

	void setColorBatchFile(boolean colorBatchFile) {
		this.colorBatchFile = colorBatchFile;
	}

	void setRunProcessBatchImages(boolean runProcessBatchImages) {
		this.runProcessBatchImages = runProcessBatchImages;
	}

	void setRunSingleFileWaveletFilter(boolean runSingleFileWaveletFilter) {
		this.runSingleFileWaveletFilter = runSingleFileWaveletFilter;
	}

	void setSingleInputFile(File singleInputFile) {
		this.singleInputFile = singleInputFile;
	}

	void setArcSearchGui(ArcSearchGui arcSearchGui) {
		this.arcSearchGui = arcSearchGui;
	}
}
