package com.belretec.wrlinux.app;

import com.belretec.ui.jface.TextDialogCellEditor;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;

/**
 * 
 * A cell editor that presents a directory chooser dialog to select the
 * cell value.
 * 
 */
public class DirectoryDialogCellEditor extends TextDialogCellEditor {

	/**
	 * Creates a new directory dialog cell editor parented under the given
	 * control.
	 * 
	 * @param parent
	 *            the parent control
	 */
	public DirectoryDialogCellEditor(Composite parent) {
		super(parent);
	}

	/**
	 * Creates a new directory dialog cell editor parented under the given
	 * control.
	 * 
	 * @param parent
	 *            the parent control
	 * @param readOnly
	 *            the flag as to whether the dialog cell is read only or not
	 */
	public DirectoryDialogCellEditor(Composite parent, boolean readOnly) {
		super(parent, readOnly);
	}



	/**
	 * Creates a DirectoryDialog for choosing a directory.
	 * 
	 * If the current cell value is an existing directory path, the dialog
	 * starts at that directory.
	 * 
	 * @param cellEditorWindow
	 * @return the configured DirectoryDialog
	 */
	protected DirectoryDialog doOpenFileDialog(Control cellEditorWindow) {

		Object value = doGetValue();
		String dir = null;
		// Only a String value seeds the start directory; null or any other value type leaves the
		// dialog at its own default location.
		if ((value != null) && (value instanceof String)) {
			dir = (String) value;
		}

		DirectoryDialog dialog = new DirectoryDialog(cellEditorWindow.getShell(), SWT.OPEN);
		if (dir != null) {
			// Check if the directory exists or not
			File file = new File(dir);
			// The start path is applied only when something exists at it on disk, so a stale cell
			// value still opens the dialog.
			if (file.exists()) {
				dialog.setFilterPath(dir);
			}
		}
		dialog.setText(WRLinuxAppMessages.getString("DirectoryDialogCellEditor_0"));

		return dialog;
	}

	

	/**
	 * Opens a directory dialog and returns the selected directory.
	 * 
	 * @param cellEditorWindow
	 * @return The path to the selected directory
	 */
	protected Object openDialogBox(Control cellEditorWindow) {
		
		String selectedPath = null;

		DirectoryDialog dialog = doOpenFileDialog(cellEditorWindow);
		if (dialog != null) {
			// open() blocks until the dialog closes and gives null on cancel, which is passed back
			// unchanged as the cell value.
			selectedPath = dialog.open();
		}

		return selectedPath;
	}
}
