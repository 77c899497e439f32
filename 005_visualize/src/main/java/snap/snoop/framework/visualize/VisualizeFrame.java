/*
 * Shows a SubPlot's plotter in a modal dialog with a row of named buttons, and reports which
 * button ended it. display builds the dialog, places the plot component across the top row and one
 * button per name in the row below, then blocks until the dialog closes. A button click stores its
 * name and disposes both the dialog and this frame. Closing the window disposes them without
 * changing the stored name, so getButtonName then returns the default, which starts as the first
 * name and can be changed with setButtonDefault.
 */
package snap.snoop.framework.visualize;

import hep.aida.ref.plotter.PlotterUtilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class VisualizeFrame
    extends JFrame {

    JDialog dialog = null;
    private SubPlot subPlot = null;
    private String[] buttons = null;
    private String buttonName = null;

    /**
     * Class constructor
     * @param subPlot subPlot object
     * @param buttonNames String[] 
     */
    public VisualizeFrame(SubPlot subPlot, String[] buttonNames) {
            super(subPlot.getWindowTitle());
            
            this.subPlot = subPlot;
            this.buttons = buttonNames;
            // The first name is the default result, so buttonNames must hold at least one entry or
            // this line throws.
            this.buttonName = buttons[0];
    }

    /**
     * set default return button
     *
     * @param i button index
     */
    public void setButtonDefault(int i) {
            // There is no bounds check, so an index outside buttons throws
            // ArrayIndexOutOfBoundsException.
            buttonName = buttons[i];
    }

    public void display() {
            // The dialog is modal, so show below does not return until a button or the close box
            // disposes it.
            dialog = new JDialog(JOptionPane.getRootFrame(),
                            subPlot.getWindowTitle(), true);
            frameLayout(dialog.getContentPane());

            //enable closewindow adapter
            dialog.addWindowListener(new CloseWindowAdapter(this, dialog));
            dialog.pack();
            dialog.show();
    }

    private void frameLayout(java.awt.Container container)
                    throws java.lang.IllegalArgumentException {
            container.setLayout(new GridBagLayout());
            GridBagConstraints gridBagConstraints = new GridBagConstraints();

            gridBagConstraints.anchor = GridBagConstraints.LAST_LINE_START;

            for (int i = 0; i < buttons.length; i++) {
                    gridBagConstraints.gridx = i;
                    gridBagConstraints.gridy = 1;
                    container.add(createButton(buttons[i]), gridBagConstraints);
            }

            //passing plot region
            gridBagConstraints.gridwidth = 8;
            // The plot takes row 0 and spans eight grid columns above the buttons, which sit at
            // gridx 0 to n-1 on row 1.
            gridBagConstraints.gridheight = 1;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;

            container.add(PlotterUtilities.componentForPlotter(subPlot.getPlotter()),
                            gridBagConstraints);
            pack();
    }

    private JButton createButton(final String name) {
            JButton button = new JButton();
            button.setText(name);
            button.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                           // Each listener captures its own final name, so a click reports the
                           // button that was pressed.
                           setReturnButtonName(name);
                    }
            });
    return button;
    }

    /**
     * passing return button name
     *
     * @param name return button name
     */
    private void setReturnButtonName(String name) {
            this.buttonName = name;
            dialog.hide();
            dialog.dispose();
            dispose();
    }

	public String getButtonName() {
	
	    return buttonName;
	}

    private static class CloseWindowAdapter
            extends WindowAdapter {

        JDialog dialog = null;
        JFrame frame = null;

        public CloseWindowAdapter(JFrame ownerFrame, JDialog ownerDialog) {
            super();
            this.dialog = ownerDialog;
            this.frame = ownerFrame;
        }

        @Override
        public void windowClosing(WindowEvent e) {
            // Unlike a button click, closing the window leaves buttonName unchanged, so the
            // current default is what gets returned.
            dialog.hide();
            dialog.dispose();
            frame.dispose();
        }
    }

}
