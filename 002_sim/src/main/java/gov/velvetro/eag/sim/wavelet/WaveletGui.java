package gov.velvetro.eag.sim.wavelet;

import gov.velvetro.eag.sim.pixel.wavelet.StatusBar;
import gov.velvetro.eag.sim.fileChooserWrapper.FileChooserWrapper;
import gov.velvetro.eag.sim.pixie.PixieImage;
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
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 *
 * WaveletGui              Application class for the top level GUI window. This
 *                         class displays the panels for the top level GUI 
 *                         window.
 *
 *      methods:
 *      --------
 *       main                     - creates the GUI
 *       createComponents         - display the panels in the GUI, top level,
 *                                  class
 *       setupBatchSettingsPanel  - display the panels for the batch settings
 *                                  panel
 *       setupWaveletSettingsPanel- display the panels for the wavelet settings
 *                                  panel
 *       setupImageDisplayPanel   - display the panels for the Images panel
 *                                  in the GUI, top level, class
 *       addMenu                  - for the top level GUI, this adds the 
 *                                  menu bar and menu items
 *
 *      description and method calls:
 *      -----------------------------
 *      This is the top level class for the Wavelet application.  When 
 *      running this as a command line stand-alone application ...
 *
 *              >java gov.velvetro.eag.sim.wavelet.WaveletGui
 *
 *      ... the main method creates the GUI from this class.  The GUI is
 *      based on panels in this class and in WaveletGuiActions.
 *
 *      The main method
 *
 *          > creates a JFrame object
 *          > creates an object instance of this class
 *          > calls the method addMenu that creates the File, Run and
 *              Help menus accessable from the Window.  When
 *              created the addMenu method adds action listeners to the 
 *              menu items.
 *          > calls the method createComponents which creates each 
 *              panel.
 *          > shows the frame; the events are then handled by Swing.
 *
 *      The createComponents method generates the tabbed pane with the
 *      "Images", "Batch Settings" and "Wavelet Settings" tabs.
 *
 *      The createComponents method calls the methods
 *
 *          > setupImageDisplayPanel   - generate the display zone panels.
 *          > setupBatchSettingsPanel  - generate the Batch Settings
 *                                       panel.
 *          > setupWaveletSettingsPanel- generate the wavelet
 *                                       settings panel.  This includes the
 *                                       max. scale, hard edge, scale cut
 *                                       and averaging radius parameters.
 *
 *      As the user interacts with the input fields and buttons the
 *      action listeners in the class WaveletGuiActions perform most
 *      user interactions.
 *
 *      The data used for the Wavelet calculations coming from
 *      the various GUI panels is read into this class (i.e. interpreted
 *      as a number instead of reading the characters that the user sees
 *      in the GUI) by the methods
 *
 *           > readWaveletSettingsTextFieldsFromGui
 *           > readBatchSettingsTextFieldsFromGui
 *
 *      When the "Single Wavelet Filter" item of the "Run" menu
 *      is activated the methods readWavelet/BatchSettingTextFieldsFromGui
 *      are executed, then an object of the class WaveletBatchThread is
 *      instantaited, the process variables defined in WaveletBatchThread,
 *      and finally the computation of the wavelet and display of the
 *      wavelet is controlled by the run() method inside WaveletBatchThread
 *
 *      When the "Color/Grey Batch File" items are selected by the user
 *      from the "Run" menu, the same steps as detailed in the previous
 *      paragraph are executed, with the batch settings also passed to
 *      the WaveletBatchThread object.
 */

public class WaveletGui extends JFrame  {
    private static final long serialVersionUID = 1L;
    
    /**
     * Starts as null, so the first file chooser gets no start location.
     */
    private String lastDirectoryPath = null;
    /**
     * One shared status bar, placed in the main window and passed to each worker thread.
     */
    static StatusBar statusBar = new StatusBar();
    
//-----------------------------------------------------------------------------------
// Wavelet settings (set defaults) ...

    JTextField scaleMaxTextField = null;
    /**
     * Ten entries, one per scale 0 to 9. The setup loops and readWaveletSettingsTextFieldsFromGui
     * both assume exactly ten.
     */
    JTextField[] scaleCutTextField = new JTextField[10];
    JTextField[] avgRadiusTextField = new JTextField[10];
    
    Wavelet waveletSettings = new Wavelet();

//-----------------------------------------------------------------------------------
// Batch settings (set defaults) ...

    boolean batchNormalize = true;
    boolean batchFilter = true;
    boolean batchWritePngImages = true;
    /**
     * Default shown in batchPngImageSizeTextField. It is replaced by the parsed text at each batch
     * run.
     */
    int batchPngImageSize = 160;
    JTextField batchPngImageSizeTextField = null;
    JTextField initBatchCropImageSizeTextField = null;
    boolean batchWriteFitsFiles = true;
    boolean shortFitsFormat = false;

//-----------------------------------------------------------------------------------
//  image displays and image display controls ...

    PixieImageRGBPlotter bwRGBplotter = new PixieImageRGBPlotter();
    PixieImageRGBPlotter clrRGBplotter = new PixieImageRGBPlotter();

    // gri color, grey images
    JLabel[] imageIconLabel = new JLabel[4];
    JPanel[] colorImagePanel = new JPanel[4];
    JScrollPane[] colorImageScrollPane = new JScrollPane[4];   

//-----------------------------------------------------------------------------------
//  createComponents -- GUI frame and tabbed panel structure.
//
//  The tabbed pane holds the tabbed forms (panels) and is placed
//  into the main panel.

    private Component createComponents() {
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Images", setupImageDisplayPanel());
        tabbedPane.addTab("Batch Settings", setupBatchSettingsPanel());
        tabbedPane.addTab("Wavelet Settings", setupWaveletSettingsPanel());
        
        JPanel mainPanel = new JPanel();
        mainPanel.setBorder(BorderFactory.createEmptyBorder(1, 3, 5, 5));
        // The grid is sized for four cells, but only the tabbed pane is added.
        mainPanel.setLayout(new GridLayout(1, 4, 5, 5));
        mainPanel.add(tabbedPane);
        return mainPanel;
    }

//-----------------------------------------------------------------------------------
//  setupBatchSettingsPanel -- this methods generates the tab for the
//  batch settings.  The general approach to displaying the buttons and
//  text boxes is ...
//
//   method create sub- panels by
//       1)  creating a set (array) of various objects (setup-up
//           buttons, labels, of input fields)
//
//       2)  next creating sub-panel (or sub-sub-panels)
//
//       3)  place the objects into the sub-(sub-)panel
//
//       4)  place the sub-panel(s) side-by-side into the super-
//           panel
//
//  The box layout can be either X_AXIS or Y_AXIS. X_AXIS places objects
//  in a row and places panels side-by-side.  Y_AXIS places object in a
//  column or places panels vertically on top of each other.
//

    JPanel setupBatchSettingsPanel() {
	
//-----------------------------------------------------------------------------------
// orient sub-panel #1

        JRadioButton batchNormalizeButton = new JRadioButton("Normalize");
        // These buttons are not in a ButtonGroup, so each toggles on its own. setSelected only
        // shows the field's starting value.
        batchNormalizeButton.setSelected(batchNormalize);
        batchNormalizeButton.addActionListener(new WaveletGuiActions(this, "Batch Normalize"));
        JRadioButton batchFilterButton = new JRadioButton("Filter");
        batchFilterButton.setSelected(batchFilter);
        batchFilterButton.addActionListener(new WaveletGuiActions(this, "Batch Filter"));
        JRadioButton batchWritePngImagesButton = new JRadioButton("Write PNG Images");
        batchWritePngImagesButton.setSelected(batchWritePngImages);
        batchWritePngImagesButton.addActionListener(new WaveletGuiActions(this, "Batch Write PNG Images"));
        batchPngImageSizeTextField = new JTextField(8);
        batchPngImageSizeTextField.setText(Integer.toString(batchPngImageSize));
        JLabel batchPngImageSizeLabel = new JLabel("PNG Image Size");
        
//  pack the PNG image size label into a panel
         JPanel batchPngImageSizePanel = new JPanel();
         batchPngImageSizePanel.setLayout(new FlowLayout());
         batchPngImageSizePanel.add(batchPngImageSizeLabel);
         batchPngImageSizePanel.add(batchPngImageSizeTextField);
        
        JRadioButton batchWriteFitsFilesButton = new JRadioButton("Write Fits Files");
        batchWriteFitsFilesButton.setSelected(batchWriteFitsFiles);
        batchWriteFitsFilesButton.addActionListener(new WaveletGuiActions(this, "Batch Write Fits Files"));
        JRadioButton shortFitsFormatButton = new JRadioButton("Short Fits Format");
        shortFitsFormatButton.setSelected(shortFitsFormat);
        shortFitsFormatButton.addActionListener(new WaveletGuiActions(this, "Short Fits Format"));
        
//  pack the first set of objects into sub-panel #1
        JPanel batchSettingsPanel1 = new JPanel();
        batchSettingsPanel1.setLayout(new BoxLayout(batchSettingsPanel1, BoxLayout.Y_AXIS));
        batchSettingsPanel1.add(batchNormalizeButton);
        batchSettingsPanel1.add(batchFilterButton);
        batchSettingsPanel1.add(batchWriteFitsFilesButton);
        batchSettingsPanel1.add(shortFitsFormatButton);
        batchSettingsPanel1.add(batchWritePngImagesButton);
        batchSettingsPanel1.add(batchPngImageSizePanel);

//-----------------------------------------------------------------------------------
// orient sub-panel #2

        JPanel batchSettingsPanel2 = new JPanel();
        batchSettingsPanel2.setLayout(new BoxLayout(batchSettingsPanel2, BoxLayout.Y_AXIS));
        // Six actions, one per display control, handed in this order to pngGraphicsTypePanel.
        WaveletGuiActions[] bwGraphicsTypeAction = new WaveletGuiActions[6];
        bwGraphicsTypeAction[0] = new WaveletGuiActions(this, "Grey Linear");
        bwGraphicsTypeAction[1] = new WaveletGuiActions(this, "Grey Log");
        bwGraphicsTypeAction[2] = new WaveletGuiActions(this, "Grey Hist Eq");
        bwGraphicsTypeAction[3] = new WaveletGuiActions(this, "Grey Invert Image");
        bwGraphicsTypeAction[4] = new WaveletGuiActions(this, "Grey Auto Scale");
        bwGraphicsTypeAction[5] = new WaveletGuiActions(this, "Grey Color Spectrum");
        
         // set defaults for the BW images
         //     (the button styles & layout is handled in PixieImageRGBPlotter)
         //
        bwRGBplotter.setScaleType("log");
        bwRGBplotter.setInvertImage(false);
        bwRGBplotter.setAutoScale(false);
        bwRGBplotter.setColorSpectrum(true);
        
         // set initial display min/max values
        bwRGBplotter.setPixelValueLimits(0.0, 10.0);
        
         //  generates entire panel with buttons etc inside ...
        JPanel bwGraphicsTypePanel = bwRGBplotter.pngGraphicsTypePanel
                     ("Grey Scale Images", bwGraphicsTypeAction);
        batchSettingsPanel2.add( bwGraphicsTypePanel );
        
        WaveletGuiActions[] clrGraphicsTypeAction = new WaveletGuiActions[6];
        clrGraphicsTypeAction[0] = new WaveletGuiActions(this, "Color Linear");
        clrGraphicsTypeAction[1] = new WaveletGuiActions(this, "Color Log");
        clrGraphicsTypeAction[2] = new WaveletGuiActions(this, "Color Hist Eq");
        clrGraphicsTypeAction[3] = new WaveletGuiActions(this, "Color Invert Image");
        clrGraphicsTypeAction[4] = new WaveletGuiActions(this, "Color Auto Scale");
        clrGraphicsTypeAction[5] = new WaveletGuiActions(this, "Color Color Spectrum");
        
        
         // set defaults for the COLOR images
         //     (the button styles & layout is handled in PixieImageRGBPlotter)
         //
        clrRGBplotter.setScaleType("log");
        clrRGBplotter.setInvertImage(false);
        clrRGBplotter.setAutoScale(false);
        clrRGBplotter.setColorSpectrum(false);
        
         // set initial display min/max values
        clrRGBplotter.setPixelValueLimits(0.0, 10.0);
        
         //  generates entire panel with buttons etc inside ...
        JPanel clrGraphicsTypePanel = clrRGBplotter.pngGraphicsTypePanel
                     ("Color Images", clrGraphicsTypeAction);
        batchSettingsPanel2.add( clrGraphicsTypePanel );
    
//-----------------------------------------------------------------------------------
// merge sub-panels #1 and #2 to make the super-panel

         JPanel batchSettingsPanel = new JPanel();
         batchSettingsPanel.setLayout(new BoxLayout(batchSettingsPanel, BoxLayout.X_AXIS));
         batchSettingsPanel.add( batchSettingsPanel1 );
         batchSettingsPanel.add( batchSettingsPanel2 );
        
         return batchSettingsPanel;
    }
    
//-----------------------------------------------------------------------------------
// read in (convert characters to numbers) the text field variables for
// the Batch GUI ...

    private void readBatchSettingsTextFieldsFromGui() {
         // Non-numeric or empty text makes Integer.valueOf or Double.valueOf throw
         // NumberFormatException. The callers run this before a thread is created, so a bad field
         // stops the run there. Fields parsed before the failing one keep their new values, so the
         // PNG size can change even when a min/max field fails.
         batchPngImageSize = (Integer.valueOf(batchPngImageSizeTextField.getText())).intValue();

        bwRGBplotter.setPixelValueLimits( 
              (Double.valueOf(bwRGBplotter.minPixelValueTextField.getText())).doubleValue(),
              (Double.valueOf(bwRGBplotter.maxPixelValueTextField.getText())).doubleValue()
         );

        clrRGBplotter.setPixelValueLimits(
              (Double.valueOf(clrRGBplotter.minPixelValueTextField.getText())).doubleValue(),
              (Double.valueOf(clrRGBplotter.maxPixelValueTextField.getText())).doubleValue()
         );
    }
    
//-----------------------------------------------------------------------------------
// wavelet parameter panel, see heading for methods

    private JPanel setupWaveletSettingsPanel() {

//------------------------------------------------
//  orient sub-panel #1

        JPanel settingsPanel = new JPanel();
        settingsPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Settings"),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        settingsPanel.setLayout(new BoxLayout(settingsPanel, BoxLayout.Y_AXIS));
        JLabel scaleMaxLabel = new JLabel("Max. Scale");
        scaleMaxTextField = new JTextField(3);
         
         // put the scale Max stuff into a panel all its own ...
         JPanel scaleMaxSubPanel = new JPanel();
         scaleMaxSubPanel.add( scaleMaxLabel);
         scaleMaxSubPanel.add( scaleMaxTextField);
         settingsPanel.add(scaleMaxSubPanel);
         
         // The field starts at the Wavelet default. readWaveletSettingsTextFieldsFromGui writes
         // the edited value back.
         scaleMaxTextField.setText( Integer.toString(waveletSettings.getScaleMax()));

         JPanel hardEdgeSubPanel = new JPanel();
         JRadioButton[] hardEdgeRadioButton = new JRadioButton[2];
         hardEdgeSubPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Hard Edge"),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
         hardEdgeSubPanel.setLayout(new FlowLayout());

         hardEdgeRadioButton[0] = new JRadioButton("On");
         hardEdgeRadioButton[0].setSelected(true);
         hardEdgeRadioButton[1] = new JRadioButton("Off");
         hardEdgeRadioButton[0].addActionListener(new WaveletGuiActions(this, "Hard Edge on"));
         hardEdgeRadioButton[1].addActionListener(new WaveletGuiActions(this, "Hard Edge off"));
         // The group makes On and Off mutually exclusive.
         ButtonGroup hardEdgeButtonGroup = new ButtonGroup();
         hardEdgeButtonGroup.add(hardEdgeRadioButton[0]);
         hardEdgeButtonGroup.add(hardEdgeRadioButton[1]);
         hardEdgeSubPanel.add( hardEdgeRadioButton[0] );
         hardEdgeSubPanel.add( hardEdgeRadioButton[1] );
         settingsPanel.add(hardEdgeSubPanel);

         // The starting selection follows the Wavelet object's hard-edge setting.
         if (waveletSettings.getHardEdge()) {
             hardEdgeRadioButton[0].setSelected(true);
             hardEdgeRadioButton[1].setSelected(false);
        } else {
             hardEdgeRadioButton[0].setSelected(false);
             hardEdgeRadioButton[1].setSelected(true);
        }
         
//------------------------------------------------
//  orient sub-panel #2
        
        JPanel scaleCutPanel = new JPanel();
        scaleCutPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Scale Cuts"),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        scaleCutPanel.setLayout(new BoxLayout(scaleCutPanel, BoxLayout.Y_AXIS));
        JLabel[] scaleCutLabel = new JLabel[10];
        JPanel[] scaleCutSubPanel = new JPanel[10];
        
        // ii is shared by both loops below, and each loop resets it to 0.
        int ii = 0;
        
        for (ii=0; ii<10; ii++) {
             scaleCutTextField[ii] = new JTextField(8);
             // Scale cuts are shown as doubles and radii (in the loop below) as integers. The read
             // method parses them as the same types.
             scaleCutTextField[ii].setText(Double.toString(waveletSettings.getScaleSigmaCut(ii)));
             scaleCutLabel[ii] = new JLabel("Scale " + ii);
             
             // put the scale cut stuff into a panel all its own
             scaleCutSubPanel[ii] = new JPanel();
             scaleCutSubPanel[ii].add( scaleCutLabel[ii]);
             scaleCutSubPanel[ii].add( scaleCutTextField[ii]);
             scaleCutPanel.add(scaleCutSubPanel[ii]);
        }
        
//------------------------------------------------
//  orient sub-panel #3

        JPanel avgRadiusPanel = new JPanel();
        avgRadiusPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Averaging Radius"),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        avgRadiusPanel.setLayout(new BoxLayout(avgRadiusPanel, BoxLayout.Y_AXIS));
        JLabel[] avgRadiusLabel = new JLabel[10];
        JPanel[] avgRadiusSubPanel = new JPanel[10];
        
        for (ii=0; ii<10; ii++) {
            avgRadiusTextField[ii] = new JTextField(8);
            avgRadiusTextField[ii].setText(Integer.toString(waveletSettings.getRadiusAvg(ii)));
            avgRadiusLabel[ii] = new JLabel("Scale " + ii);
            
             // put the avg radius stuff into a panel all its own
             avgRadiusSubPanel[ii] = new JPanel();
             avgRadiusSubPanel[ii].add( avgRadiusLabel[ii]);
             avgRadiusSubPanel[ii].add( avgRadiusTextField[ii]);
             
             avgRadiusPanel.add(avgRadiusSubPanel[ii]);
        }
        
 // now put all three sub-panels into one "big" panel ...
   
        JPanel waveletSettingsPanel = new JPanel();
        waveletSettingsPanel.add( settingsPanel );
        waveletSettingsPanel.add( scaleCutPanel );
        waveletSettingsPanel.add( avgRadiusPanel );    
    return waveletSettingsPanel;
    }

//-----------------------------------------------------------------------------------
// display image panel, see heading for methods

    private JPanel setupImageDisplayPanel() {
    
//  orient panels
        JPanel imagePanel = new JPanel();
        imagePanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(""),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        
        imagePanel.setLayout(new GridLayout(2, 2, 5, 5));
        
         //  fill imagePanel = 2 by 2 grid with colorImagePanel
         //
        ImageIcon imageIcon = new ImageIcon();
        
        for (int ii=0; ii<4; ii++){
             colorImagePanel[ii] = new JPanel();
             colorImagePanel[ii].setBorder(BorderFactory.createCompoundBorder(
                           BorderFactory.createTitledBorder(""),
                           BorderFactory.createEmptyBorder(5, 5, 5, 5)));
             imageIconLabel[ii] = new JLabel(imageIcon);
             colorImagePanel[ii].add( imageIconLabel[ii] );
             // Each image panel sits in its own scroll pane, so an image larger than its cell can
             // be scrolled.
             colorImageScrollPane[ii] = new JScrollPane( colorImagePanel[ii] );
             imagePanel.add( colorImageScrollPane[ii] );
        }
        
    return imagePanel;
    }
    
//-----------------------------------------------------------------------------------
// read in (convert characters to numbers) the text field variables for
// the Wavelet Settings GUI ...

    private void readWaveletSettingsTextFieldsFromGui() {

         // Same parse rule as the batch fields: bad text throws NumberFormatException and no
         // thread is started. A failure at scale k leaves scales 0 to k-1 already updated in
         // waveletSettings.
         int ivalue = (Integer.valueOf( scaleMaxTextField.getText())).intValue();
         waveletSettings.setScaleMax( ivalue );

         for (int ii = 0; ii < 10; ii++) {
             ivalue = (Integer.valueOf( avgRadiusTextField[ii].getText())).intValue();
             // Both fields of a scale are parsed before either setter runs, so one scale never
             // gets just one of its two values. The radius must be an integer: text like "2.5"
             // throws, while the scale cut accepts decimals.
             double dvalue = (Double.valueOf(scaleCutTextField[ii].getText())).doubleValue();
             waveletSettings.setRadiusAvg(ii, ivalue);
             waveletSettings.setScaleSigmaCut(ii, dvalue);
        }
    }

//-----------------------------------------------------------------------------------
    void onFileCreateBatchFile( boolean colorBatchFile) {
        File[] fitsFile = null;
        FileWriter batchFileWriter = null;
        String fileName = null;
        String dialogInstruction = "";
        
//-----------------------------------
//-----------------------------------
// choose the name of the batch file
        
        if(colorBatchFile) {
            dialogInstruction = "Choose Color Batch File";
        }
        else {
            dialogInstruction = "Choose Grey Batch File";
        }
        
        // Cancelling either dialog, or the chooser, returns before any file is created.
        if( okayCancelDialog(dialogInstruction, dialogInstruction) == false ) {
            return;
        }
        
        FileChooserWrapper fc = new FileChooserWrapper(this);
        File batchFile = fc.fOpenFile("txt", false, lastDirectoryPath);
        if(  batchFile == null  ) {
            return;
        }
        // This holds the chosen file's full path, not its directory. It is passed back to the
        // chooser as the start location for the next dialog.
        lastDirectoryPath = batchFile.getPath();
        
//------------------------------------------
//------------------------------------------
//  choose the g, r, and i image files

         if(colorBatchFile) {
            dialogInstruction = "Choose Fits Files Sets";
        }
        else {
            dialogInstruction = "Choose Fits Files";
        }
        
        if( okayCancelDialog(dialogInstruction, dialogInstruction) == false ) {
            return;
        }
        int colorCharIndex;
        int numOfFiles = 1;
        try {
            // The file is opened only after both dialogs are confirmed and a file is chosen.
            // FileWriter truncates an existing file, so reusing a batch file name replaces its
            // contents.
            batchFileWriter = new FileWriter(batchFile);

            // keep asking for files until the chooser returns none
            while( numOfFiles > 0 ) {
                fitsFile = null;
                fitsFile = fc.fOpenMultipleFiles("fit", lastDirectoryPath);
                if(  fitsFile != null ) {
                    numOfFiles = fitsFile.length;
                }
                else {
                    numOfFiles = 0;
                }

                // A color set must be exactly three files. Any other count in color mode writes
                // nothing and asks again. In grey mode any positive count is written, one path per
                // line.
                if(  (numOfFiles == 3) && (colorBatchFile )  ) {
                    // The next chooser opens at the first file of the set just chosen.
                    lastDirectoryPath = fitsFile[0].getPath();
                    
                    // figure out where, in the file name, to put the wild card
                    colorCharIndex = PixieImage.findColorCharIndexInFileName(fitsFile[0].getPath(),
                                                                    fitsFile[1].getPath());
                                                                    
                   if(colorCharIndex != 0) {
                       // One line per g, r, i set: the first file's path with "$" at the color
                       // position.
                       fileName = PixieImage.writeColorCharIntoFileName(fitsFile[0].getPath(),
                                                    "$", colorCharIndex);
                       batchFileWriter.write( fileName +"\n");
                   }
                   else {
                       throw new IOException();
                   }
                }
                else {
                   if( (numOfFiles > 0) && ( !colorBatchFile )) {
                        lastDirectoryPath = fitsFile[0].getPath();
                        for(int ifile = 0; ifile < numOfFiles; ifile++) {
                            batchFileWriter.write( fitsFile[ifile].getPath() +"\n");
                        }
                    }
                }
            }
            // Every completed batch file ends with two newline characters after the last entry.
            batchFileWriter.write( "\n\n" );
            batchFileWriter.close();
        }
        catch (Exception e) {
            System.out.println("Problem Creating Batch file");
            statusBar.setMessage("Problem Creating Batch file");
            try { if (batchFileWriter != null) batchFileWriter.close(); } catch (IOException ce) { }
            batchFile.delete();
        }
    }
    
//-----------------------------------------------------------------------------------
// method -- onRunSingleWaveletFile
// This method wave filters one image file and displays the results.
//

    void onRunSingleWaveletFile() {
        String dialogInstruction = "Choose Fits File";

      if( okayCancelDialog(dialogInstruction, dialogInstruction) == false ) {
          return;
        }
        FileChooserWrapper fc = new FileChooserWrapper(this);
        File inputFile = fc.fOpenFile("fit", false, lastDirectoryPath);
        if(  inputFile == null  ) {
           return;
        }
        lastDirectoryPath = inputFile.getPath();

        //  set the titles for the image panels
    
         String[] colorImagePanelTitle = new String[4];
    
        colorImagePanelTitle[0] = "Input";
        colorImagePanelTitle[1] = "Output";
        colorImagePanelTitle[2] = "   ";
        colorImagePanelTitle[3] = "   ";

        //  set the title bar for each image panel
    
        for (int ii=0; ii<4; ii++){
             // Clears the icons from any previous run before the new titles are set.
             imageIconLabel[ii].setIcon( new ImageIcon() );
             colorImagePanel[ii].setBorder(BorderFactory.createCompoundBorder(
                             BorderFactory.createTitledBorder(colorImagePanelTitle[ii]),
                             BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        }
        // Parsing must come before the setters below, so the thread is handed the values now in
        // the fields rather than the ones from the previous run.
        readWaveletSettingsTextFieldsFromGui();
        readBatchSettingsTextFieldsFromGui();
         
//  run the wavelet filter in a separate thread

        WaveletBatchThread waveletBatchThread = new WaveletBatchThread();
        waveletBatchThread.setWaveletSettings( waveletSettings );
        waveletBatchThread.setStatusBar( statusBar );
        waveletBatchThread.setBwRGBplotter( bwRGBplotter );
        waveletBatchThread.setImageIconLabel( imageIconLabel );
        // These two flags choose the mode: single-file filtering here, batch processing in
        // onRunBatchFile.
        waveletBatchThread.setRunSingleFileWaveletFilter( true );
        waveletBatchThread.setShortFitsFormat( shortFitsFormat );
        waveletBatchThread.setRunProcessBatchImages( false );
        waveletBatchThread.setSingleInputFile( inputFile );
        waveletBatchThread.setWaveletGui( this );
        
        // note: calculations are done in the background thread
        new Thread( waveletBatchThread ).start();

    }

//=======================================================================================
//   onRunBatchFile
//
//=======================================================================================

    void onRunBatchFile(boolean colorBatchFile) {

        String dialogInstruction = "";
        
//-----------------------------------
//-----------------------------------
// choose the name of the batch file
        
        if(colorBatchFile) {
            dialogInstruction = "Choose Color Batch File";
        }
        else {
            dialogInstruction = "Choose Grey Batch File";
        }
        
        if( okayCancelDialog(dialogInstruction, dialogInstruction) == false ) {
            return;
        }
        
        FileChooserWrapper fc = new FileChooserWrapper(this);
        File inputBatchFile = fc.fOpenFile("txt", false, lastDirectoryPath);
        if (  inputBatchFile == null  )  {
            return;
        }
        lastDirectoryPath = inputBatchFile.getPath();

        //  set the titles for the image panels (blank for grey batches)
    
         String[] colorImagePanelTitle = new String[4];
    
        colorImagePanelTitle[0] = "g  ";
        colorImagePanelTitle[1] = "r  ";
        colorImagePanelTitle[2] = "i  ";
        colorImagePanelTitle[3] = "gri";
        // A color batch titles the panels g, r, i and the combined gri image. A grey batch leaves
        // all four titles blank.
        if(colorBatchFile) {
            colorImagePanelTitle[0] = "g";
            colorImagePanelTitle[1] = "r";
            colorImagePanelTitle[2] = "i";
            colorImagePanelTitle[3] = "gri";
        }
        else {
            colorImagePanelTitle[0] = "   ";
            colorImagePanelTitle[1] = "   ";
            colorImagePanelTitle[2] = "   ";
            colorImagePanelTitle[3] = "   ";
        }

         //  set the title bar for each image panel
    
        for (int ii=0; ii<4; ii++){
            imageIconLabel[ii].setIcon( new ImageIcon() );
            colorImagePanel[ii].setBorder(BorderFactory.createCompoundBorder(
                             BorderFactory.createTitledBorder(colorImagePanelTitle[ii]),
                             BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        }
        // Same ordering as the single-file run: read the fields before building the thread.
        readWaveletSettingsTextFieldsFromGui();
        readBatchSettingsTextFieldsFromGui();


//       run the batch in a separate thread ...

         WaveletBatchThread waveletBatchThread = new WaveletBatchThread();
         waveletBatchThread.setWaveletSettings( waveletSettings );
         waveletBatchThread.setStatusBar( statusBar );
         waveletBatchThread.setInputBatchFile( inputBatchFile );
         waveletBatchThread.setBatchNormalize( batchNormalize );
         waveletBatchThread.setBatchFilter( batchFilter );
         waveletBatchThread.setBatchWritePngImages( batchWritePngImages );
         waveletBatchThread.setBatchPngImageSize( batchPngImageSize );
         waveletBatchThread.setBatchWriteFitsFiles( batchWriteFitsFiles );
         waveletBatchThread.setShortFitsFormat( shortFitsFormat );
         waveletBatchThread.setBwRGBplotter( bwRGBplotter );
         waveletBatchThread.setClrRGBplotter( clrRGBplotter );
         waveletBatchThread.setImageIconLabel( imageIconLabel );
         // Passed through so the thread knows whether the batch lines are "$" color patterns or
         // plain file paths.
         waveletBatchThread.setColorBatchFile( colorBatchFile );
         waveletBatchThread.setRunSingleFileWaveletFilter( false );
         waveletBatchThread.setRunProcessBatchImages( true );
         waveletBatchThread.setWaveletGui( this );
        
         // note: calculations are done in the background thread
         new Thread( waveletBatchThread ).start();
     }
//=======================================================================================
//-----------------------------------------------------------------------------------
// popup OK/Cancel dialog box

     public boolean okayCancelDialog( String dialogTitle, String message) {
        Object[] options = {"OK", "CANCEL"};
        // The first string is shown as the dialog body and the second as its title. Callers in
        // this class pass the same text for both, so the order does not show.
        int choice = JOptionPane.showOptionDialog(null, dialogTitle, message,
            JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        // YES_OPTION is 0, the index of the first option ("OK"). CANCEL returns 1, and closing the
        // window returns CLOSED_OPTION (-1), so both give false.
        if (choice == JOptionPane.YES_OPTION) {
            return true;
        }
        return false;
    }
//-----------------------------------------------------------------------------------
// popup Yes/No dialog box

     public boolean yesNoDialog( String dialogTitle, String message) {
        Object[] options = {"Yes", "No"};
        int choice = JOptionPane.showOptionDialog(null, dialogTitle, message,
            JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        if (choice == JOptionPane.YES_OPTION) {
            return true;
        }
        return false;
    }
//----------------------------------------------------------------------------------
// display menu bar, see heading for method
//
// addMenu  -- this method generates the menus and menu items ...
//        1)  create a menu item
//        2)  add the item to its menu
//        3)  add an action listener named "Menu.Item" so that
//              the item can be selected
//
    private  JMenuBar addMenu() {
        JMenuBar menuBar = new JMenuBar();
        String[]  menuText = {"File", "Run", "Help"};
        String[][] itemText = { {"New Color Batch","New Grey Batch", "Exit"},
                           {"Color Batch File","Grey Batch File","Single Wavelet Filter"},
                           {"Help","About"}};
        for (int i=0; i<menuText.length; i++) {
            JMenu menu = new JMenu(menuText[i]);
            menuBar.add(menu);
            for (int j=0; j<itemText[i].length; j++) {
                JMenuItem item = new JMenuItem(itemText[i][j]);
                menu.add(item);
                // The action command is "Menu.Item", for example "Run.Single Wavelet Filter" or
                // "File.Exit". Renaming a menu or item changes the command string the listener
                // receives.
                item.addActionListener(new WaveletGuiActions(this, menuText[i]+"."+itemText[i][j]));
            }
        }
        return menuBar;
    }

//-----------------------------------------------------------------------------------------------------------------------------------------------
//  MAIN ROUTINE ...

    public static void main(String[] args) {
        try {
            // If the cross-platform look and feel cannot be set, the exception is ignored and the
            // default look and feel stays in use.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        }
        catch (Exception e) {
        }
        
        JFrame frame = new JFrame("Wavelet III");
        // app is itself a JFrame, but main never shows it. It holds the settings and is passed as
        // the parent to the file choosers. The visible window is frame.
        WaveletGui app = new WaveletGui();
        frame.setJMenuBar(app.addMenu());
        Component contents = app.createComponents();
        frame.getContentPane().add(contents, BorderLayout.CENTER);
        // statusBar is static, so this frame and every worker thread share the same bar.
        frame.getContentPane().add(statusBar, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }
}
