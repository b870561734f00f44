/*
 * Workbench action that follows the selection and, when run, opens each selected file node of the
 * FS tree in the editor found for that file, through a local file-store input. updateSelection
 * enables it only when there is at least one non-resource element and each such element is a
 * WRLinuxFSTreeNode that is not a folder, which is what lets run cast without checks. If one file
 * fails to open, an error dialog shows and the loop goes on with the next file.
 */
package com.belretec.wrlinux.ui.fstree;

import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;

/**
 * Opens the selected files of the FS tree in editors, on the file-store input the link helper
 * recognises. Enabled only when every non-resource element selected is a file node.
 */
public class WRLinuxFSTreeOpenFileAction extends SelectionListenerAction {

	private Shell fShell;
	private IWorkbenchPage fPage;

	public WRLinuxFSTreeOpenFileAction(Shell shell, IWorkbenchPage page) {
		super(WRLinuxUIMessages.getString("WRLinuxFSTreeOpenFileAction.0")); //$NON-NLS-1$
		fShell = shell;
		fPage = page;
	}

	protected boolean updateSelection(IStructuredSelection selection) {
		// A selection without non-resource elements, for instance one of workspace resources only,
		// disables the action.
		if (getSelectedNonResources().isEmpty()) {
			return false;
		}
		for (Object o : getSelectedNonResources()) {
			if (!(o instanceof WRLinuxFSTreeNode) || ((WRLinuxFSTreeNode) o).isFolder()) {
				return false;
			}
		}
		return true;
	}

	public void run() {
		for (Object o : getSelectedNonResources()) {
			// The node's location becomes a local IFileStore, so files outside the workspace open
			// as well.
			IFileStore store = EFS.getLocalFileSystem().fromLocalFile(
					((WRLinuxFSTreeNode) o).getFileLocation().toFile());
			try {
				// The true flag lets the editor lookup ask the user when it needs to.
				fPage.openEditor(new FileStoreEditorInput(store),
						IDE.getEditorDescriptorForFileStore(store, true).getId());
			} catch (PartInitException e) {
				// Mnemonic ampersands are stripped from the action text to give a plain dialog
				// title; the message comes from the PartInitException.
				MessageDialog.openError(fShell, getText().replace("&", ""), e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
}
