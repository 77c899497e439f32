/*
 * Swing front end that collects wavelet-filter and batch-processing settings, builds batch list
 * files of FITS paths, and hands single-file or batch runs to an ArcSearchThread started on its
 * own thread. main puts the menu from addMenu, the tabbed panel from createComponents and the
 * shared static status bar into a separate frame; the ArcSearchGui instance itself is never shown
 * and serves as the state holder and the parent given to FileChooserWrapper. Menu items and
 * buttons carry ArcSearchGuiActions objects built with a command string and this instance. Before
 * each run the text fields are parsed into waveletSettings, the batch sizes and the plotter pixel
 * limits. The same progress bar, labels, scroll panes and plotters are then passed to the thread,
 * so the GUI and the worker share them.
 */
package gov.velvetro.eag.sim.pixel.wavelet;

import gov.velvetro.eag.sim.fileChooserWrapper.FileChooserWrapper;
import gov.velvetro.eag.sim.pixie.PixieImageRGBPlotter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class ArcSearchGui extends JFrame {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Full path of the most recently chosen file, given to each file chooser as its start
	 * location; null until the first successful selection.
	 */
	private String lastDirectoryPath = null;
	
	// All the displays/controls
	JProgressBar progressBar = null;
	/**
	 * Static so main can add it to the frame's south edge, and the same bar is handed to every
	 * thread started here.
	 */
	static StatusBar statusBar = new StatusBar();
	
	JTextField scaleMaxTextField = null;
	/**
	 * Both arrays hold one field per scale index 0 to 9; they are filled by
	 * setupWaveletSettingsPanel and parsed back by readWaveletSettingsTextFieldsFromGui.
	 */
	JTextField scaleCutTextField[] = new JTextField[10];
	JTextField avgRadiusTextField[] = new JTextField[10];
	
	/**
	 * One Wavelet instance for the whole session: its values seed the settings tab, the fields
	 * overwrite it before each run, and the same object goes to each thread.
	 */
	Wavelet waveletSettings = new Wavelet();
	
	/**
	 * Initial states of the batch radio buttons; each button's listener gets a command string such
	 * as "Batch Crop", and onRunBatchFile passes the current values to the thread.
	 */
	boolean batchCrop = true;
	boolean batchNormalize = true;
	boolean batchFilter = true;
	boolean batchWritePngImages = true;
	/**
	 * Defaults shown in the size fields; readBatchSettingsTextFieldsFromGui replaces them with the
	 * parsed field text before a run.
	 */
	int batchPngImageSize = 160;
	int initBatchCropImageSize = 400;
	JTextField batchPngImageSizeTextField = null;
	JTextField initBatchCropImageSizeTextField = null;
	
	boolean batchWriteFitsFiles = false;
	boolean batchArcSearch = false;
	
	/**
	 * Grey and colour plotters, configured in setupBatchSettingsPanel and passed by reference to
	 * the worker thread.
	 */
	PixieImageRGBPlotter bwRGBplotter = new PixieImageRGBPlotter();
	PixieImageRGBPlotter  clrRGBplotter = new PixieImageRGBPlotter();
	
	/**
	 * Index ii in these three arrays names the same display slot: label inside panel inside scroll
	 * pane, built by setupImageDisplayPanel.
	 */
	JLabel[] imageIconLabel = new JLabel[6];
	JPanel[] colorImagePanel = new JPanel[6];
	JScrollPane colorImageScrollPane[] = new JScrollPane[6];
	
	/**
	 * Sets up all the components to be displayed
	 * 
	 * @return Complete Panel.
	 */   
	private Component createComponents() {

		// Must run before any run handler, because building these tabs creates progressBar and
		// every text field the handlers later parse.
		JTabbedPane tabbedPane = new JTabbedPane(); 
		
		JPanel progressPanel = new JPanel();
		progressPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Progress"), 
				BorderFactory.createEmptyBorder(5,5,5,5)));
		progressPanel.setLayout(
				new BoxLayout(progressPanel, BoxLayout.Y_AXIS));

		progressBar = new JProgressBar();
		progressBar.setIndeterminate(false);	
		progressPanel.add(progressBar);
		
		tabbedPane.addTab("Images", setupImageDisplayPanel());
		
		tabbedPane.addTab("Progress", progressPanel);
		
		tabbedPane.addTab("Batch Settings", setupBatchSettingsPanel());
		
		tabbedPane.addTab("Wavelet Settings", setupWaveletSettingsPanel());		
	
		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(1,3,5,5));
		mainPanel.setLayout(new GridLayout(1, 4, 5, 5));
		
		mainPanel.add(tabbedPane);
		
		return mainPanel;
	}

	/**
	 * Builds a left column of independent toggles and size fields and a right column with the two
	 * plotters' control panels. The toggles are not in a ButtonGroup, so each can be on or off
	 * regardless of the others.
	 */
	JPanel setupBatchSettingsPanel() {
		
		JRadioButton batchCropButton = new JRadioButton("Crop");
		batchCropButton.setSelected(batchCrop);
		batchCropButton.addActionListener(new ArcSearchGuiActions(this,"Batch Crop"));

		JRadioButton batchNormalizeButton = new JRadioButton("Normalize");
		batchNormalizeButton.setSelected(batchNormalize);
		batchNormalizeButton.addActionListener(new ArcSearchGuiActions(this,"Batch Normalize"));
		
		JRadioButton batchFilterButton = new JRadioButton("Filter");
		batchFilterButton.setSelected(batchFilter);
		batchFilterButton.addActionListener(new ArcSearchGuiActions(this,"Batch Filter"));
		
		JRadioButton batchWritePngImagesButton = new JRadioButton("Write PNG Images");
		batchWritePngImagesButton.setSelected(batchWritePngImages);
	batchWritePngImagesButton.addActionListener(new ArcSearchGuiActions(this,"Batch Write PNG Images"));
		
		batchPngImageSizeTextField = new JTextField(8);
		batchPngImageSizeTextField.setText(Integer.toString(batchPngImageSize));
		
		JLabel batchPngImageSizeLabel = new JLabel("PNG Image Size");

		JPanel batchPngImageSizePanel = new JPanel();
		batchPngImageSizePanel.setLayout(new FlowLayout());
		batchPngImageSizePanel.add(batchPngImageSizeLabel);
		batchPngImageSizePanel.add(batchPngImageSizeTextField);
		
		initBatchCropImageSizeTextField = new JTextField(8);
		initBatchCropImageSizeTextField.setText(Integer.toString(initBatchCropImageSize));
		
		JLabel initBatchCropImageSizeLabel = new JLabel("Cropped Image Size");

		JPanel initBatchCropImageSizePanel = new JPanel();
		initBatchCropImageSizePanel.setLayout(new FlowLayout());
		initBatchCropImageSizePanel.add(initBatchCropImageSizeLabel);
		initBatchCropImageSizePanel.add(initBatchCropImageSizeTextField);
		
		JRadioButton batchWriteFitsFilesButton = new JRadioButton("Write Fits Files");
		batchWriteFitsFilesButton.setSelected(batchWriteFitsFiles);
		batchWriteFitsFilesButton.addActionListener(new ArcSearchGuiActions(this,"Batch Write Fits Files"));
		
		JRadioButton batchArcSearchButton = new JRadioButton("Arc Search");
		batchArcSearchButton.setSelected(batchArcSearch);
		batchArcSearchButton.addActionListener(new ArcSearchGuiActions(this,"Batch Arc Search"));
		
		JPanel batchSettingsPanel1 = new JPanel();
		batchSettingsPanel1.setLayout(new BoxLayout(batchSettingsPanel1, 
				BoxLayout.Y_AXIS));			
		batchSettingsPanel1.add(batchCropButton);
		batchSettingsPanel1.add(batchNormalizeButton);
		batchSettingsPanel1.add(batchFilterButton);
		batchSettingsPanel1.add(batchWriteFitsFilesButton);
		batchSettingsPanel1.add(batchArcSearchButton);
		batchSettingsPanel1.add(batchWritePngImagesButton);
		batchSettingsPanel1.add(batchPngImageSizePanel);
		batchSettingsPanel1.add(initBatchCropImageSizePanel);
		
		JPanel batchSettingsPanel2 = new JPanel();
		batchSettingsPanel2.setLayout(new BoxLayout(batchSettingsPanel2, 
				BoxLayout.Y_AXIS));			
		
		// Commands are prefixed "Grey" here and "Color" below, so the two plotters' controls send
		// distinct command strings.
		ArcSearchGuiActions bwGraphicsTypeAction[] = new ArcSearchGuiActions[6];
		bwGraphicsTypeAction[0] = new ArcSearchGuiActions(this,"Grey Linear");
		bwGraphicsTypeAction[1] = new ArcSearchGuiActions(this,"Grey Log");
		bwGraphicsTypeAction[2] =  new ArcSearchGuiActions(this,"Grey Hist Eq");
		bwGraphicsTypeAction[3] =  new ArcSearchGuiActions(this,"Grey Invert Image");
		bwGraphicsTypeAction[4] =  new ArcSearchGuiActions(this,"Grey Auto Scale");
		bwGraphicsTypeAction[5] =  new ArcSearchGuiActions(this,"Grey Color Spectrum");
		
		// Grey images default to log scale with the colour spectrum on; the colour plotter below
		// uses the same settings with the spectrum off. The 0 to 10 limits remain until
		// readBatchSettingsTextFieldsFromGui reads them from each plotter's min and max fields.
		bwRGBplotter.setScaleType("log");
		bwRGBplotter.setInvertImage(false);
		bwRGBplotter.setAutoScale(false);
		bwRGBplotter.setColorSpectrum(true);
		bwRGBplotter.setPixelValueLimits(0, 10); // default
		
		 JPanel bwGraphicsTypePanel = bwRGBplotter.pngGraphicsTypePanel(
				 "Grey Scale Images",
				 bwGraphicsTypeAction);
		
		batchSettingsPanel2.add(bwGraphicsTypePanel);
		
		ArcSearchGuiActions clrGraphicsTypeAction[] = new ArcSearchGuiActions[6];
		clrGraphicsTypeAction[0] = new ArcSearchGuiActions(this,"Color Linear");
		clrGraphicsTypeAction[1] = new ArcSearchGuiActions(this,"Color Log");
		clrGraphicsTypeAction[2] =  new ArcSearchGuiActions(this,"Color Hist Eq");
		clrGraphicsTypeAction[3] =  new ArcSearchGuiActions(this,"Color Invert Image");
		clrGraphicsTypeAction[4] =  new ArcSearchGuiActions(this,"Color Auto Scale");
		clrGraphicsTypeAction[5] =  new ArcSearchGuiActions(this,"Color Color Spectrum");
		
		clrRGBplotter.setScaleType("log");
		clrRGBplotter.setInvertImage(false);
		clrRGBplotter.setAutoScale(false);
		clrRGBplotter.setColorSpectrum(false);
		clrRGBplotter.setPixelValueLimits(0, 10); // default
		
		JPanel clrGraphicsTypePanel = clrRGBplotter.pngGraphicsTypePanel(
				 "Color Images",
				 clrGraphicsTypeAction);
		
		batchSettingsPanel2.add(clrGraphicsTypePanel);
		
		JPanel batchSettingsPanel = new JPanel();
		batchSettingsPanel.setLayout(new BoxLayout(batchSettingsPanel, 
				BoxLayout.X_AXIS));	
		
		batchSettingsPanel.add(batchSettingsPanel1);
		batchSettingsPanel.add(batchSettingsPanel2);
		 
		return batchSettingsPanel;
	}
	
	/**
	 * Integer.valueOf and Double.valueOf throw NumberFormatException on empty or non-numeric text
	 * (for example "160 " with a trailing space). Such an exception leaves the run handler before
	 * any thread is started.
	 */
	private void readBatchSettingsTextFieldsFromGui(){
		
		batchPngImageSize =Integer.valueOf(
				batchPngImageSizeTextField.getText());
		
		initBatchCropImageSize =Integer.valueOf(
				initBatchCropImageSizeTextField.getText());
		
		bwRGBplotter.setPixelValueLimits(
				Double.valueOf(bwRGBplotter.minPixelValueTextField.getText()),
				Double.valueOf(bwRGBplotter.maxPixelValueTextField.getText()));
		
				
		clrRGBplotter.setPixelValueLimits(
				Double.valueOf(clrRGBplotter.minPixelValueTextField.getText()),
				Double.valueOf(clrRGBplotter.maxPixelValueTextField.getText()));
				
	}
	
	/**
	 * Builds three side-by-side panels: maximum scale and hard edge, ten sigma cuts, and ten
	 * averaging radii. All are seeded from waveletSettings.
	 */
	private JPanel setupWaveletSettingsPanel() {
		
		JPanel settingsPanel = new JPanel();
		settingsPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Settings"), 
				BorderFactory.createEmptyBorder(5,5,5,5)));
		settingsPanel.setLayout(new BoxLayout(settingsPanel, BoxLayout.Y_AXIS));

		JLabel scaleMaxLabel = new JLabel("Max. Scale");
		scaleMaxTextField  = new JTextField(3);
		JPanel scaleMaxSubPanel = new JPanel();
		scaleMaxSubPanel.add(scaleMaxLabel);
		scaleMaxSubPanel.add(scaleMaxTextField);
		settingsPanel.add(scaleMaxSubPanel);
		
		scaleMaxTextField.setText(Integer.toString(waveletSettings.getScaleMax()));
		
		JPanel hardEdgeSubPanel = new JPanel();
		
		JRadioButton hardEdgeRadioButton[] = new JRadioButton[2];
		hardEdgeSubPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Hard Edge"), 
				BorderFactory.createEmptyBorder(5,5,5,5)));
		hardEdgeSubPanel.setLayout(new FlowLayout());

		hardEdgeRadioButton[0] = new JRadioButton("On"); 
		// This default is overridden just below by the value from waveletSettings.getHardEdge().
		hardEdgeRadioButton[0].setSelected(true);
		hardEdgeRadioButton[1] = new JRadioButton("Off");
				
		hardEdgeRadioButton[0].addActionListener(
				new ArcSearchGuiActions(this,"Hard Edge on"));
		
		hardEdgeRadioButton[1].addActionListener(
				new ArcSearchGuiActions(this,"Hard Edge off"));

		// The group keeps exactly one of On/Off selected. The choice reaches the code through the
		// "Hard Edge on"/"Hard Edge off" commands, not through
		// readWaveletSettingsTextFieldsFromGui.
		ButtonGroup hardEdgeButtonGroup = new ButtonGroup();
		hardEdgeButtonGroup.add(hardEdgeRadioButton[0]);
		hardEdgeButtonGroup.add(hardEdgeRadioButton[1]);
		hardEdgeSubPanel.add(hardEdgeRadioButton[0]);
		hardEdgeSubPanel.add(hardEdgeRadioButton[1]);		
						
		settingsPanel.add(hardEdgeSubPanel);
		
		if(waveletSettings.getHardEdge()){
			hardEdgeRadioButton[0].setSelected(true);
			hardEdgeRadioButton[1].setSelected(false);
		}
		else{
			hardEdgeRadioButton[0].setSelected(false);
			hardEdgeRadioButton[1].setSelected(true);
		}

		JPanel scaleCutPanel = new JPanel();
		scaleCutPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Scale Cuts"), 
				BorderFactory.createEmptyBorder(5,5,5,5)));
		scaleCutPanel.setLayout(new BoxLayout(scaleCutPanel, BoxLayout.Y_AXIS));


		JLabel scaleCutLabel[] = new JLabel[10];
		JPanel scaleCutSubPanel[] = new JPanel[10];

		// The bound of 10 matches the length of scaleCutTextField and avgRadiusTextField; the
		// labels run from "Scale 0" to "Scale 9".
		for(int ii=0; ii< 10; ii++){

			scaleCutTextField[ii] = new JTextField(8);
			scaleCutTextField[ii].setText(Double.toString(waveletSettings.getScaleSigmaCut(ii)));

			scaleCutLabel[ii]  = new JLabel("Scale " + ii);
			scaleCutSubPanel[ii] = new JPanel();
			scaleCutSubPanel[ii].add(scaleCutLabel[ii]);
			scaleCutSubPanel[ii].add(scaleCutTextField[ii]);
			scaleCutPanel.add(scaleCutSubPanel[ii]);
		}

		JPanel avgRadiusPanel = new JPanel();
		avgRadiusPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Averaging Radius"), 
				BorderFactory.createEmptyBorder(5,5,5,5)));
		avgRadiusPanel.setLayout(new BoxLayout(avgRadiusPanel, BoxLayout.Y_AXIS));


		JLabel avgRadiusLabel[] = new JLabel[10];
		JPanel avgRadiusSubPanel[] = new JPanel[10];

		for(int ii=0; ii< 10; ii++){

			avgRadiusTextField[ii] = new JTextField(8);
			avgRadiusTextField[ii].setText(Integer.toString(waveletSettings.getRadiusAvg(ii)));

			avgRadiusLabel[ii]  = new JLabel("Scale " + ii);
			avgRadiusSubPanel[ii] = new JPanel();
			avgRadiusSubPanel[ii].add(avgRadiusLabel[ii]);
			avgRadiusSubPanel[ii].add(avgRadiusTextField[ii]);
			avgRadiusPanel.add(avgRadiusSubPanel[ii]);
		}

		JPanel waveletSettingsPanel = new JPanel();
		waveletSettingsPanel.add(settingsPanel);
		waveletSettingsPanel.add(scaleCutPanel);
		waveletSettingsPanel.add(avgRadiusPanel);

		return waveletSettingsPanel;
	}

	/**
	 * Lays out six display slots in a 2 by 3 grid, each wrapped in a scroll pane so large images
	 * can be scrolled.
	 */
	private JPanel setupImageDisplayPanel(){
		
		JPanel imagePanel = new JPanel();
		imagePanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(""), 
				BorderFactory.createEmptyBorder(5,5,5,5)));
		imagePanel.setLayout(new GridLayout(2, 3, 5, 5));

		// One empty icon is shared by all six labels at first; the run handlers give each cleared
		// slot its own new empty icon.
		ImageIcon imageIcon = new ImageIcon();
		final int nColorImages = 6;
		 
		for(int ii=0; ii< nColorImages; ii++){

			colorImagePanel[ii] = new JPanel();
			colorImagePanel[ii].setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder(""), 
					BorderFactory.createEmptyBorder(5,5,5,5)));

			imageIconLabel[ii] = new JLabel(imageIcon);
			colorImagePanel[ii].add(imageIconLabel[ii]);
			colorImageScrollPane[ii] = 
				new JScrollPane(colorImagePanel[ii]);
			imagePanel.add(colorImageScrollPane[ii]);
		}
		
		return imagePanel;
	}
	
	/**
	 * Reads in the screen fields for the waveletfilter and sets 
	 * the arrays in the wavelet class to the screen inputs.
	 */   
	private void readWaveletSettingsTextFieldsFromGui(){
		
		double dvalue;
		int ivalue;
		
		ivalue = Integer.valueOf(scaleMaxTextField.getText());
		waveletSettings.setScaleMax(ivalue);
		
		for(int ii=0; ii<10; ii++){
			
			ivalue = Integer.valueOf(avgRadiusTextField[ii].getText());
			dvalue = Double.valueOf(scaleCutTextField[ii].getText());
			
			waveletSettings.setRadiusAvg(ii, ivalue);
			waveletSettings.setScaleSigmaCut(ii, dvalue);
		}
	}
	
	
	
	/**
	 * Two confirm dialogs and a txt chooser lead into a loop that reopens a multi-file FITS
	 * chooser until it returns null or no files. In grey mode every chosen path is written on its
	 * own line. In colour mode only a selection of exactly three files produces a line: one file,
	 * two files or five files write nothing, and the chooser opens again.
	 */
	void onFileCreateBatchFile(boolean colorBatchFile) {

		File[] fitsFile = null;
		FileWriter batchFileWriter = null;
		String fileName = null;
		// Used only for its file-name helpers; this thread object is never started.
		ArcSearchThread arcSearchThread = new ArcSearchThread();
		
		String dialogInstruction = "";
		
		if(colorBatchFile){
			dialogInstruction = "Choose Color Batch File";
		}
		else{
			dialogInstruction = "Choose Grey Batch File";
		}
		
		if(! okayCancelDialog( dialogInstruction, dialogInstruction))
		{
			return;
		}
		
		final FileChooserWrapper fc = new FileChooserWrapper(this);
		final File batchFile =  fc.fOpenFile("txt",false,lastDirectoryPath);
		
		if( batchFile == null)
		{
			return;
		}
		
		lastDirectoryPath = batchFile.getPath();
		
		
		if(colorBatchFile){
			dialogInstruction = "Choose Fits Files Sets";
		}
		else{
			dialogInstruction = "Choose Fits Files";
		}
		
		if(! okayCancelDialog( dialogInstruction, dialogInstruction))
		{
			return;
		}

		// Starting at 1 makes the loop open the chooser at least once.
		int numOfFiles = 1;
		
		try {
			batchFileWriter = new FileWriter(batchFile);

			// keep asking for files until the chooser returns none
			while (numOfFiles > 0) {

				fitsFile = null;
				fitsFile = fc.fOpenMultipleFiles("fit", lastDirectoryPath);

				if (fitsFile != null) {
					numOfFiles = fitsFile.length;
				} else {
					numOfFiles = 0;
				}

				if (numOfFiles == 3 && colorBatchFile) {

					lastDirectoryPath = fitsFile[0].getPath();

					// The index comes from comparing the first two chosen paths; the third path is
					// not consulted. The first path, with "$" written at that index, becomes the
					// single batch line for the set.
					int colorCharIndex = arcSearchThread
							.findColorCharIndexInFileName(fitsFile[0].getPath(),
									fitsFile[1].getPath());

					// A zero index leaves the loop through the catch below, which reports it and
					// removes the unfinished batch file.
					if (colorCharIndex == 0)
						throw new IOException();

					fileName = arcSearchThread.writeColorCharIntoFileName(
							fitsFile[0].getPath(), "$", colorCharIndex);

					batchFileWriter.write(fileName + "\n");
				}

				if (numOfFiles > 0 && !colorBatchFile) {

					lastDirectoryPath = fitsFile[0].getPath();

					// write file into batch file
					for (int ifile = 0; ifile < numOfFiles; ifile++)
						batchFileWriter.write(fitsFile[ifile].getPath() + "\n");

				}
			}
			
			// Two blank lines follow the list of paths.
			batchFileWriter.write("\n\n");

			batchFileWriter.close();

		} catch (Exception e) {
			// Any failure, including the zero colour index, reports to the console and status bar
			// and deletes the partly written batch file.
			System.out.println("Problem Creating Batch file");
			statusBar.setMessage("Problem Creating Batch file");
			try { if (batchFileWriter != null) batchFileWriter.close(); } catch (IOException ce) { }
			batchFile.delete();
		} finally {
			if (batchFileWriter != null) {
				try {
					batchFileWriter.close();
				} catch (IOException e) {
					System.out.println("Problem Creating Batch file");
				}
			}
		}

	}
	
	/**
	 * Asks for one FITS file, retitles the first two display slots "Input" and "Output", clears
	 * all six icons, and parses the settings. It then starts a thread in single-file mode. Only
	 * the grey plotter is passed on.
	 */
	void onRunSingleWaveletFile(){
		
		String dialogInstruction = "Choose Fits File";
		
		if(! okayCancelDialog( dialogInstruction, dialogInstruction))
		{
			return;
		}
		
		final FileChooserWrapper fc = new FileChooserWrapper(this);
		final File inputFile =  fc.fOpenFile("fit",false,lastDirectoryPath);
		
		if( inputFile == null)
		{
			return;
		}
		
		lastDirectoryPath = inputFile.getPath();
		
		String[] colorImagePanelTitle = {"Input", "Output",  "   ", "   "
				, "   ", "   "};
		
		for(int ii=0; ii< 6; ii++){
			
			imageIconLabel[ii].setIcon(new ImageIcon());		
			colorImagePanel[ii].setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(colorImagePanelTitle[ii]), 
				BorderFactory.createEmptyBorder(5,5,5,5)));
		}
		
		// Both reads can throw on bad field text, which stops this method before the thread is
		// created.
		readWaveletSettingsTextFieldsFromGui();
		
		readBatchSettingsTextFieldsFromGui();
		
		ArcSearchThread arcSearchThread = new ArcSearchThread();
		arcSearchThread.setWaveletSettings(waveletSettings);
		arcSearchThread.setProgressBar(progressBar);
		arcSearchThread.setStatusBar(statusBar);
		arcSearchThread.setBwRGBplotter(bwRGBplotter);
		arcSearchThread.setImageIconLabel(imageIconLabel);
		arcSearchThread.setColorImageScrollPane(colorImageScrollPane);
		arcSearchThread.setRunSingleFileWaveletFilter(true);
		arcSearchThread.setRunProcessBatchImages(false);
		arcSearchThread.setSingleInputFile(inputFile);		
		arcSearchThread.setArcSearchGui(this);
		
		// The filtering runs on a new Thread so the Swing event thread stays responsive; the
		// thread receives the Swing components directly.
		new Thread(arcSearchThread).start();
	}
	
	/**
	 * Asks for a grey or colour batch list, resets the first four display slots, parses the
	 * settings, and starts a thread in batch mode with every batch flag, both size values and both
	 * plotters.
	 */
	void onRunBatchFile(boolean colorBatchFile)
	{
		String dialogInstruction = "";
		
		if(colorBatchFile){
			dialogInstruction = "Choose Color Batch File";
		}
		else{
			dialogInstruction = "Choose Grey Batch File";
		}
		
		if(! okayCancelDialog( dialogInstruction, dialogInstruction))
		{
			return;
		}
			
		
		final FileChooserWrapper fc = new FileChooserWrapper(this);
		final File inputBatchFile =  fc.fOpenFile("txt",false,lastDirectoryPath);
		
		if( inputBatchFile == null)
		{
			return;
		}
		
		lastDirectoryPath = inputBatchFile.getPath();
		
		// Both branches below overwrite all four titles, so these initial values are never
		// displayed. Colour runs label the slots g, r, i and gri, and grey runs leave them blank.
		String[] colorImagePanelTitle = {"g  ", "r  ",  "i  ", "gri"};
		
		if(colorBatchFile){
			
			colorImagePanelTitle[0] = "g";
			colorImagePanelTitle[1] = "r";
			colorImagePanelTitle[2] = "i";
			colorImagePanelTitle[3] = "gri";
		}
		else{
			colorImagePanelTitle[0] = "   ";
			colorImagePanelTitle[1] = "   ";
			colorImagePanelTitle[2] = "   ";
			colorImagePanelTitle[3] = "   ";
		}
		
		// Only slots 0 to 3 are cleared and retitled; slots 4 and 5 keep whatever icon and title
		// they had.
		for(int ii=0; ii< 4; ii++){
			
			imageIconLabel[ii].setIcon(new ImageIcon());		
			colorImagePanel[ii].setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(colorImagePanelTitle[ii]), 
				BorderFactory.createEmptyBorder(5,5,5,5)));
		}
		
		readWaveletSettingsTextFieldsFromGui();
		
		readBatchSettingsTextFieldsFromGui();
				
		ArcSearchThread arcSearchThread = new ArcSearchThread();
		arcSearchThread.setWaveletSettings(waveletSettings);
				
		arcSearchThread.setProgressBar(progressBar);
		arcSearchThread.setStatusBar(statusBar);
		arcSearchThread.setInputBatchFile(inputBatchFile);
		
		arcSearchThread.setBatchCrop(batchCrop);
		arcSearchThread.setBatchNormalize(batchNormalize);
		arcSearchThread.setBatchFilter(batchFilter);
		arcSearchThread.setBatchWritePngImages(batchWritePngImages);
		arcSearchThread.setBatchPngImageSize(batchPngImageSize);
		arcSearchThread.setInitBatchCropImageSize(initBatchCropImageSize);
		arcSearchThread.setBatchWriteFitsFiles(batchWriteFitsFiles);
		arcSearchThread.setBatchArcSearch(batchArcSearch);
		
		arcSearchThread.setBwRGBplotter(bwRGBplotter);
		arcSearchThread.setClrRGBplotter(clrRGBplotter);
		arcSearchThread.setImageIconLabel(imageIconLabel);
		arcSearchThread.setColorImageScrollPane(colorImageScrollPane);
		arcSearchThread.setColorBatchFile(colorBatchFile);
		arcSearchThread.setRunSingleFileWaveletFilter(false);
		arcSearchThread.setRunProcessBatchImages(true);
		arcSearchThread.setArcSearchGui(this);
		
		new Thread(arcSearchThread).start();

	};
	
	/**
	 * JOptionPane takes the message before the title, so dialogTitle is shown as the body and
	 * message as the window title; callers here pass the same string for both. Returns true only
	 * for "OK" (index 0). "CANCEL" (1) and closing the window (CLOSED_OPTION, -1) give false.
	 */
	public boolean okayCancelDialog(String dialogTitle, String message)
	{
	    Object[] options = {"OK",
	                        "CANCEL"};
	    int choice = JOptionPane.showOptionDialog(null,
	    		dialogTitle,
	    		message,
	        JOptionPane.DEFAULT_OPTION,
	        JOptionPane.WARNING_MESSAGE,
	        null,
	        options,
	        options[0]);

	    if (choice == 0)  return true;
	    
	    return false;
	}
	
	/**
	 * Behaves like okayCancelDialog with Yes/No buttons; closing the window counts as No.
	 */
	public boolean yesNoDialog(String dialogTitle, String message)
	{
	    Object[] options = {"Yes",
	                        "No"};
	    int choice = JOptionPane.showOptionDialog(null,
	    		dialogTitle,
	    		message,
	        JOptionPane.DEFAULT_OPTION,
	        JOptionPane.WARNING_MESSAGE,
	        null,
	        options,
	        options[0]);

	    if (choice == 0)  return true;
	    
	    return false;
	}
	
	/**
	 * Creates the menu
	 */
	private JMenuBar addMenu()  {
		
		// Row i of itemText holds the items for menuText[i], so both arrays must stay aligned.
		// Each item's command is the menu and item joined by a dot, for example "Run.Single
		// Wavelet Filter" or "File.New Color Batch".
		JMenuBar menuBar = new JMenuBar();
		String[] menuText = {"File","Run","Help"};
		JMenu menu;
		JMenuItem item;
		
		String[][] itemText = {
				{"New Color Batch","New Grey Batch","Exit"}, 
				{"Color Batch File","Grey Batch File",
					"Single Wavelet Filter"},
				{"Help","About"} };
		
		for (int i=0; i < menuText.length; i++) {
			menu = new JMenu(menuText[i]);
			menuBar.add(menu);
			
			for (int j=0; j< itemText[i].length; j++) {
				item = new JMenuItem(itemText[i][j]);
				menu.add(item);
				item.addActionListener(new ArcSearchGuiActions(this,menuText[i]+"."+itemText[i][j]));
			}
		}
		return menuBar;
	}
	
	public static void main(String[] args) {
		
		// If the look-and-feel cannot be set, the exception is ignored and the default
		// look-and-feel stays.
		try {
			// Use the cross-platform look-and-feel
			UIManager.setLookAndFeel(
					UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
		}
		
		// This frame is the visible window; app only supplies its menu and content.
		JFrame frame = new JFrame("Noah III");
		ArcSearchGui app = new ArcSearchGui();
		
		frame.setJMenuBar(app.addMenu());
		
		Component contents = app.createComponents();
		frame.getContentPane().add(contents, BorderLayout.CENTER);
		frame.getContentPane().add(statusBar,BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// pack sizes the window to its components' preferred sizes, so the menu and all content
		// must be added before it.
		frame.pack();
		frame.setVisible(true);
	}
}
