/*
 * Runs wavelet filtering of FITS images off the calling thread, either over a batch list file or
 * over one single file. Progress goes to a status bar and preview images go to GUI labels. For a
 * batch, each list line is parsed and turned into input and output file names, then
 * cropNormalizeFilterImages runs. After it, makePngImages, writeFilteredFitsFiles or both run.
 * These methods share state through fields: the file arrays, coloredImage, batchObjCnt and the two
 * template plotters. The status bar, plotters, labels, settings and input files are used directly
 * by run, so the setters must be called before the thread starts.
 */
package gov.velvetro.eag.sim.wavelet;

import gov.velvetro.eag.sim.pixel.wavelet.StatusBar;
import gov.velvetro.eag.sim.pixie.PixieImage;
import gov.velvetro.eag.sim.pixie.PixieImageException;
import gov.velvetro.eag.sim.pixie.PixieImageRGBPlotter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class WaveletBatchThread implements Runnable {

	double centerRa, centerDec;
	int cropImageSize;
	/**
	 * In colour mode slots 0, 1 and 2 hold the g, r and i files. Slot 3 always holds the name
	 * exactly as listed, which is used for the HTML caption and the combined PNG.
	 */
	File[] inputImageFitsFile = new File[4];
	/**
	 * Parallel to inputImageFitsFile: index n is the output name built from input n.
	 */
	File[] outputImageFitsFile = new File[4];
	/**
	 * One-based count of list lines handled so far, used only in status messages.
	 */
	int batchObjCnt = 0;
	/**
	 * Filtered (or copied) images for indexes 0 to 2; in mono mode only index 0 is filled per
	 * object.
	 */
	PixieImage[] coloredImage = new PixieImage[3];
	/**
	 * Template plotters: their value limits and scale table are set per object and then copied
	 * into fresh plotters for each PNG.
	 */
	private PixieImageRGBPlotter bwRGBplotter = null;
	private PixieImageRGBPlotter clrRGBplotter = null;
	private WaveletGui waveletGui = null;
	private File inputBatchFile;
	private File singleInputFile;
	private StatusBar statusBar = null;
	private Wavelet waveletSettings = null;
	private boolean batchNormalize = true;
	private boolean batchFilter = true;
	private boolean batchWritePngImages = true;
	/**
	 * Used only as the width and height attributes in the HTML tags, not as the PNG pixel size.
	 */
	private int batchPngImageSize = 300;
	private boolean batchWriteFitsFiles = false;
	private boolean colorBatchFile = true;
	private boolean runProcessBatchImages = true;
	private boolean shortFitsFormat = true;
	private boolean runSingleFileWaveletFilter = false;
	private JLabel[] imageIconLabel = null;
	String delim = System.getProperty("file.separator");

	WaveletBatchThread() {
		super();
	}

	/**
	 * The batch runs first and then the single-file filter, if both flags are set. Each step that
	 * finishes replaces the last status message with "Ready". A Scanner InputMismatchException is
	 * a NoSuchElementException, so a short line or a non-numeric field ends up in the last catch.
	 */
	public void run() {
		try {
			if (runProcessBatchImages) {
				processBatchImages();
				statusBar.setMessage("Ready");
			}
			if (runSingleFileWaveletFilter) {
				singleFileWaveletFilter();
				statusBar.setMessage("Ready");
			}
		} catch (PixieImageException e) {
			statusBar.setMessage("Problem Processing Batch Images");
			JOptionPane.showMessageDialog(waveletGui, "Input Output Error");
		} catch (IOException e) {
			statusBar.setMessage("Problem Processing Batch Images");
			JOptionPane.showMessageDialog(waveletGui, "Input Output Error");
		} catch (OutOfMemoryError e) {
			statusBar.setMessage("Not Enough Memory");
			JOptionPane.showMessageDialog(waveletGui, "Not Enough Memory\nTry Increasing the Memory of the Java VM");
		} catch (NoSuchElementException e) {
			statusBar.setMessage("Problem Processing Batch Images");
			JOptionPane.showMessageDialog(waveletGui, "Input Output Error");
		}
	}

	public void processBatchImages() throws IOException {

		FileWriter outBatchHtmlWriter = null;
		String outBatchHtmlFileName = null;

		File outBatchHtmlFile = null;
		FileReader inBatchReader = null;
		LineNumberReader inBatchLineReader = null;

		String inputFileName = null;
		String inputLine = null;
		String addOnText = null;

		boolean goodImage = true;

		// Open and Read the Batch Input File
		// Open the output Html file
		// Prepare to read the input file list
		outBatchHtmlFileName = inputBatchFile.getPath().substring(0,
				inputBatchFile.getPath().length() - 4)
				+ "_out.htm";
		// The output name drops the last four characters of the batch path, which assumes a
		// three-letter extension: "list.txt" becomes "list_out.htm".
		outBatchHtmlFile = new File(outBatchHtmlFileName);
		// Opened before the try, so if opening fails there is nothing to close.
		outBatchHtmlWriter = new FileWriter(outBatchHtmlFile);
		try {
		outBatchHtmlWriter.write("<html>\n<head>\n");
		outBatchHtmlWriter.write("<title>" + outBatchHtmlFile.getName()
				+ "</title>\n");
		outBatchHtmlWriter.write("</head>\n<body>\n");

		inBatchReader = new FileReader(inputBatchFile);
		inBatchLineReader = new LineNumberReader(inBatchReader);

		batchObjCnt = 0;

		// Read all the file names from the batch input file

		inputLine = inBatchLineReader.readLine();
		// An empty scanner at end of file ends the loop
		Scanner sc = new Scanner(inputLine == null ? "" : inputLine).useDelimiter("\\s*;\\s*");
		// Each line holds five fields separated by semicolons: file name, RA, Dec, crop size and
		// an add-on text, for example "m51_$.fit; 202.47; 47.19; 200; _a". A blank line gives an
		// empty scanner, so it ends the batch even if more lines follow.
		while (sc.hasNext()) {

			inputFileName = sc.next();
			centerRa = sc.nextDouble();
			centerDec = sc.nextDouble();
			cropImageSize = sc.nextInt();
			// Any tokens after the fifth field are ignored.
			addOnText = sc.next();
			sc.close();
			batchObjCnt++;

			// setup files
			inputImageFitsFile[0] = new File(inputFileName);
			// In mono mode slots 0 and 3 name the same file; colour mode overwrites both below.
			inputImageFitsFile[3] = new File(inputFileName);

			int ifile = 0;
			// The output goes to the HTML file's directory as the input base name, minus four
			// characters, plus the add-on plus ".fit": "m51.fit" with "_a" gives "m51_a.fit".
			outputImageFitsFile[ifile] = new File(outBatchHtmlFile.getParent()
					+ delim
					+ inputImageFitsFile[ifile].getName().substring(
							0,
							inputImageFitsFile[ifile].getName().length() - 4)
					+ addOnText + ".fit");
			ifile = 3;
			outputImageFitsFile[ifile] = new File(outBatchHtmlFile.getParent()
					+ delim
					+ inputImageFitsFile[ifile].getName().substring(
							0,
							inputImageFitsFile[ifile].getName().length() - 4)
					+ addOnText + ".fit");

			if (colorBatchFile) {

				int colorCharIndex = PixieImage.findColorCharIndexInFileName(
						inputFileName, '$');
				// An index of 0 is treated as "no '$' found". The IOException aborts the whole
				// batch and is reported by run.
				if (colorCharIndex == 0)
					// No found substitution character in the fits file name
					throw new IOException();
				// The '$' is replaced by g, r and i to give the three channel files in slots 0 to
				// 2.
				inputImageFitsFile[0] = new File(
						PixieImage.writeColorCharIntoFileName(inputFileName,
								"g", colorCharIndex));

				inputImageFitsFile[1] = new File(
						PixieImage.writeColorCharIntoFileName(inputFileName,
								"r", colorCharIndex));

				inputImageFitsFile[2] = new File(
						PixieImage.writeColorCharIntoFileName(inputFileName,
								"i", colorCharIndex));

				inputImageFitsFile[3] = new File(inputFileName);

				for (ifile = 0; ifile < 4; ifile++) {
					outputImageFitsFile[ifile] = new File(
							outBatchHtmlFile.getParent()
									+ delim
									+ inputImageFitsFile[ifile].getName()
											.substring(
													0,
													inputImageFitsFile[ifile]
															.getName().length() - 4)
									+ addOnText + ".fit");
				}
			}

			// Generate the normalized or filtered or Sub images

			goodImage = true;
			// A read or filter failure skips only this object, and the loop goes on with the next
			// line.
			try {
				cropNormalizeFilterImages();
			} catch (PixieImageException e) {

				statusBar.setMessage("Problem Processing Batch Image "
						+ (Integer.toString(batchObjCnt)));
				System.out.println("Problem Processing Batch Image "
						+ (Integer.toString(batchObjCnt)));
				goodImage = false;
			}

			if (goodImage) {

				// An IOException from makePngImages is not caught here, so it ends the batch.
				try {
					if (batchWritePngImages) {
						makePngImages(outBatchHtmlFile, outBatchHtmlWriter);
					}

					if (batchWriteFitsFiles) {
						writeFilteredFitsFiles(outBatchHtmlFile);
					}

				} catch (PixieImageException e) {

					statusBar.setMessage("Problem Processing Batch Image "
							+ (Integer.toString(batchObjCnt)));
					System.out.println("Problem Processing Batch Image "
							+ (Integer.toString(batchObjCnt)));
					goodImage = false;
				}

			}

			inputLine = inBatchLineReader.readLine();

			sc = new Scanner(inputLine == null ? "" : inputLine).useDelimiter("\\s*;\\s*");
		}

		sc.close();

		// The closing tags are written only when the loop ends normally; on an exception the
		// finally block still closes both files.
		outBatchHtmlWriter.write("</body>\n</html>\n");

		} finally {
			// The nested finally closes the reader even if closing the writer throws.
			try {
				outBatchHtmlWriter.close();
			} finally {
				if (inBatchReader != null)
					inBatchReader.close();
			}
		}

		statusBar.setMessage("Finished Batch running");
	}

	/**
	 * Reads one image, or three in colour mode, and crops each around the RA/Dec centre. It
	 * records the sky noise and can normalize and wavelet filter each image. The results go into
	 * coloredImage, and the template plotters are scaled from the first image.
	 */
	private void cropNormalizeFilterImages() throws PixieImageException {

		int ifile;
		int maxFile = 1;
		// A fresh Wavelet is built from the shared settings for every object.
		Wavelet wavelet = new Wavelet(waveletSettings);
		if (colorBatchFile)
			maxFile = 3;
		PixieImage[] croppedImage = new PixieImage[maxFile];
		Date date = new Date();
		double[] noiseMeanSigma = null;
		double[] imageNoiseMean = new double[maxFile];
		double[] imageNoiseSigma = new double[maxFile];

		// Read in and crop the fits images as need
		for (ifile = 0; ifile < maxFile; ifile++) {

			statusBar.setMessage("Batch Cnt. " + Integer.toString(batchObjCnt)
					+ " Reading File " + Integer.toString(ifile + 1));

			// A crop size of zero or less keeps the whole image.
			if (cropImageSize > 0) {

				int[] rowCol = PixieImage
						.rADecToRowCol(inputImageFitsFile[ifile].getPath(),
								centerRa, centerDec);
				// The corner is the centre minus half the size: centre (500, 600) with size 200
				// gives corner (400, 500). Integer division means a size of 201 also uses an
				// offset of 100.
				croppedImage[ifile] = new PixieImage(inputImageFitsFile[ifile],
						rowCol[0] - cropImageSize / 2, rowCol[1] - cropImageSize / 2, cropImageSize, cropImageSize);
			} else {
				croppedImage[ifile] = new PixieImage(inputImageFitsFile[ifile]);
			}

			croppedImage[ifile].addCommentToHeaderEnd("Wavelet filtered "
					+ date.toString());
			// Noise is measured on the raw crop, before any normalizing, and saved as SKYAVG and
			// SKYSIG.
			noiseMeanSigma = croppedImage[ifile].findNoiseMeanSigma();
			imageNoiseMean[ifile] = noiseMeanSigma[0];
			imageNoiseSigma[ifile] = noiseMeanSigma[1];
			croppedImage[ifile].addHeadercard("SKYAVG", imageNoiseMean[ifile],
					"Pixel noise average before filtering");
			croppedImage[ifile].addHeadercard("SKYSIG", imageNoiseSigma[ifile],
					"Pixel noise sigma before filtering");
		}

		// Rescale the images if needed
		if (batchNormalize)
			for (ifile = 0; ifile < maxFile; ifile++) {

				statusBar.setMessage("Batch Cnt. "
						+ Integer.toString(batchObjCnt) + " Normalizing File "
						+ Integer.toString(ifile + 1));
				croppedImage[ifile].addHeadercard("DOFFS",
						(-imageNoiseMean[ifile]),
						"Pixel value Offset after normalizing");
				croppedImage[ifile].addHeadercard("DSCAL", 1.0
						/ imageNoiseSigma[ifile],
						"Pixel value Scale Change after normalizing");
				// Two passes give (p - mean) / sigma for each pixel: with mean 100, sigma 5 and p
				// 120, the first pass gives 20 and the second gives 4. DOFFS and DSCAL above
				// record these two steps.
				croppedImage[ifile].rescalePixels(1.0, (-imageNoiseMean[ifile]));
				croppedImage[ifile].rescalePixels(1.0 / imageNoiseSigma[ifile],
						0.0);
			}

		// Filter the images
		for (ifile = 0; ifile < maxFile; ifile++) {

			if (batchFilter) {

				statusBar.setMessage("Batch Cnt. "
						+ Integer.toString(batchObjCnt) + " Filtering File "
						+ Integer.toString(ifile + 1));
				coloredImage[ifile] = wavelet.waveFilter(croppedImage[ifile]);

			} else {
				coloredImage[ifile] = new PixieImage(croppedImage[ifile]);
			}
		}

		// Setup the plotters

		bwRGBplotter.setPixelValueLimits(coloredImage[0]);
		clrRGBplotter.setPixelValueLimits(coloredImage[0]);
		bwRGBplotter.setScaleTable(croppedImage[0]);
		clrRGBplotter.setScaleTable(croppedImage[0]);
		wavelet = null;
		croppedImage = null;

		System.gc();
	}

	/**
	 * Writes one PNG per channel and, in colour mode, a combined fourth PNG. Each image is shown
	 * in its GUI label and linked from the HTML page.
	 */
	private void makePngImages(File outBatchHtmlFile,
			FileWriter outBatchHtmlWriter) throws IOException {

		ImageIcon imageIcon = null;
		int ifile;
		int maxFile = 0;
		String htmlStuff;
		String quote = "\"";
		PixieImageRGBPlotter plotter = null;

		htmlStuff = "<p>File: " + inputImageFitsFile[3].getName() + "</p>\n";
		outBatchHtmlWriter.write(htmlStuff);

		if (colorBatchFile)
			maxFile = 3;

		// maxFile starts at 0 here, so mono mode writes only index 0, while colour mode loops 0 to
		// 3 and writes four PNGs.
		for (ifile = 0; ifile <= maxFile; ifile++) {

			statusBar.setMessage("Batch Cnt. " + Integer.toString(batchObjCnt)
					+ " Writing PNG File " + Integer.toString(ifile + 1));

			// The ".fit" ending of the output name becomes ".png".
			String plotFileName = outputImageFitsFile[ifile].getPath()
					.substring(0,
							outputImageFitsFile[ifile].getPath().length() - 4)
					+ ".png";
			String shortPlotFileName = outputImageFitsFile[ifile].getName()
					.substring(
							0,
							outputImageFitsFile[ifile].getName().length() - 4)
					+ ".png";

			// Indexes 0 to 2 are grey images, with the same channel in all three slots, scaled
			// like bwRGBplotter.
			if (ifile < 3) {
				plotter = new PixieImageRGBPlotter();
				plotter.setImages(coloredImage[ifile], coloredImage[ifile],
						coloredImage[ifile]);
				plotter.copyScaling(bwRGBplotter);

			}
			// The combined image passes the channels in the order i, r, g and uses the colour
			// template's scaling.
			if (ifile == 3) {// Make a color combined image
				plotter = new PixieImageRGBPlotter();
				plotter.setImages(coloredImage[2], coloredImage[1],
						coloredImage[0]);
				plotter.copyScaling(clrRGBplotter);
			}

			plotter.setScaleTable(null);
			plotter.toPNGFile(plotFileName);
			imageIcon = new ImageIcon(plotter.makeBufferedImage());
			// imageIconLabel needs at least maxFile + 1 entries: four in colour mode.
			imageIconLabel[ifile].setIcon(
					imageIcon);
			// The link and the image use the short name, which resolves because the PNG is written
			// next to the HTML file.
			htmlStuff = "<a href=" + quote + shortPlotFileName + quote + "><img border="
					+ quote + "1" + quote + " src=" + quote
					+ shortPlotFileName
					+ quote + " width=" + quote + Integer.toString(batchPngImageSize) + quote
					+ " height=" + quote + Integer.toString(batchPngImageSize)
					+ quote + "></a>\n";
			outBatchHtmlWriter.write(htmlStuff);
		}
		htmlStuff = "</p>\n<hr>\n";
		outBatchHtmlWriter.write(htmlStuff);

		plotter = null;
		imageIcon = null;
	}

	private void writeFilteredFitsFiles(File outBatchHtmlFile)
			throws PixieImageException {

		int ifile;
		int maxFile = 1;

		if (colorBatchFile)
			maxFile = 3;
		// Only channel files 0 to maxFile - 1 are written; the combined slot 3 never gets a FITS
		// file.
		for (ifile = 0; ifile < maxFile; ifile++) {

			statusBar.setMessage("Batch Cnt. " + Integer.toString(batchObjCnt)
					+ " Writing Fits File " + Integer.toString(ifile + 1));
			coloredImage[ifile].writeToFitsFile(
					outputImageFitsFile[ifile]
							.getPath(), shortFitsFormat);
		}
	}

	/**
	 * Filters one whole file without cropping or normalizing. The result is written beside the
	 * input, and before and after previews go to labels 0 and 1.
	 */
	private void singleFileWaveletFilter()
			throws PixieImageException {

		PixieImage inputImage = null;
		PixieImage outputImage = null;
		Wavelet wavelet = null;
		ImageIcon imageIcon = null;

		statusBar.setMessage("Wavelet Filtering");
		wavelet = new Wavelet(waveletSettings);
		inputImage = new PixieImage(singleInputFile);
		outputImage = wavelet.waveFilter(inputImage);
		// The last four characters are replaced: "ngc.fit" becomes "ngc-wv.fit".
		String plotFileName = singleInputFile.getPath().substring(0,
				singleInputFile.getPath().length() - 4)
				+ "-wv.fit";
		outputImage.writeToFitsFile(plotFileName, shortFitsFormat);

		// The scaling comes from the unfiltered input and is reused for the filtered preview, so
		// both previews use the same scaling.
		bwRGBplotter.setPixelValueLimits(inputImage);
		bwRGBplotter.setScaleTable(inputImage);

		PixieImageRGBPlotter plotter = new PixieImageRGBPlotter();
		plotter.setImages(inputImage, inputImage, inputImage);
		plotter.copyScaling(bwRGBplotter);
		plotter.setScaleTable(null);
		imageIcon = new ImageIcon(plotter.makeBufferedImage());
		imageIconLabel[0].setIcon(imageIcon);

		plotter.setImages(outputImage, outputImage, outputImage);
		plotter.copyScaling(bwRGBplotter);
		plotter.setScaleTable(null);

		imageIcon = new ImageIcon(plotter.makeBufferedImage());
		imageIconLabel[1].setIcon(imageIcon);

		plotter = null;
		imageIcon = null;
		wavelet = null;
		outputImage = null;
		inputImage = null;

		statusBar.setMessage("Wavelet Filtering Finished");

	}

	/**
	 * The package-private setters below configure one run and take effect only if called before
	 * run starts.
	 */
	void setWaveletSettings(Wavelet waveletSettings) {
		this.waveletSettings = waveletSettings;
	}

	void setStatusBar(StatusBar statusBar) {
		this.statusBar = statusBar;
	}

	void setInputBatchFile(File inputBatchFile) {
		this.inputBatchFile = inputBatchFile;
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

	void setBatchWriteFitsFiles(boolean batchWriteFitsFiles) {
		this.batchWriteFitsFiles = batchWriteFitsFiles;
	}

	void setBwRGBplotter(PixieImageRGBPlotter bwRGBplotter) {
		this.bwRGBplotter = bwRGBplotter;
	}

	void setClrRGBplotter(PixieImageRGBPlotter clrRGBplotter) {
		this.clrRGBplotter = clrRGBplotter;
	}

	/**
	 * Label order: 0 to 3 for batch previews, and 0 (input) and 1 (output) for single-file mode.
	 */
	void setImageIconLabel(JLabel[] imageIconLabel) {
		this.imageIconLabel = imageIconLabel;
	}

	/**
	 * Colour mode also requires a '$' in each listed file name, or the batch stops.
	 */
	void setColorBatchFile(boolean colorBatchFile) {
		this.colorBatchFile = colorBatchFile;
	}

	void setRunProcessBatchImages(boolean runProcessBatchImages) {
		this.runProcessBatchImages = runProcessBatchImages;
	}

	/**
	 * This flag is independent of the batch flag; with both set, the batch runs first.
	 */
	void setRunSingleFileWaveletFilter(boolean runSingleFileWaveletFilter) {
		this.runSingleFileWaveletFilter = runSingleFileWaveletFilter;
	}

	void setSingleInputFile(File singleInputFile) {
		this.singleInputFile = singleInputFile;
	}

	void setWaveletGui(WaveletGui waveletGui) {
		this.waveletGui = waveletGui;
	}

	/**
	 * Passed to writeToFitsFile both for batch channel files and for the single-file output.
	 */
	void setShortFitsFormat(boolean shortFitsFormat) {
		this.shortFitsFormat = shortFitsFormat;
	}

}
