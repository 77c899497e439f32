package gov.velvetro.eag.sim.fileChooserWrapper;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File dialogs for the GUIs: files with one extension, starting where the last choice was made.
 * Each method returns null when the dialog is cancelled.
 */
public class FileChooserWrapper {

	private final Component parent;

	public FileChooserWrapper(Component parent) {
		this.parent = parent;
	}

	private JFileChooser chooser(String extension, String lastPath) {
		// A file's path starts the dialog in that file's folder.
		JFileChooser fileChooser = new JFileChooser(lastPath);
		fileChooser.setFileFilter(new FileNameExtensionFilter("*." + extension, extension));
		return fileChooser;
	}

	/**
	 * One file, chosen in an open dialog or, with saveDialog, a save dialog; a name that is typed
	 * in need not exist yet.
	 */
	public File fOpenFile(String extension, boolean saveDialog, String lastPath) {
		JFileChooser fileChooser = chooser(extension, lastPath);
		int choice = saveDialog ? fileChooser.showSaveDialog(parent) : fileChooser.showOpenDialog(parent);
		return choice == JFileChooser.APPROVE_OPTION ? fileChooser.getSelectedFile() : null;
	}

	/** One or more files, chosen in an open dialog. */
	public File[] fOpenMultipleFiles(String extension, String lastPath) {
		JFileChooser fileChooser = chooser(extension, lastPath);
		fileChooser.setMultiSelectionEnabled(true);
		if (fileChooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File[] files = fileChooser.getSelectedFiles();
		return files.length > 0 ? files : new File[] { fileChooser.getSelectedFile() };
	}
}
