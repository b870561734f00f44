/*
 * Reverts a WRLinuxUSE editor to its saved state, registered under the REVERT_TO_SAVED id so the
 * editor contributor can bind it. run disables itself after reverting, and update re-enables it
 * while the editor is dirty.
 */
package com.belretec.wrlinux.ui.editor.use;

import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

public class WRLinuxUSERevertAction extends Action {
	
	private WRLinuxUSE fEditor;
		
	public WRLinuxUSERevertAction(WRLinuxUSE editor) {
		fEditor= editor;
		setId(ITextEditorActionConstants.REVERT_TO_SAVED);
		setText(WRLinuxUIMessages.getString("WRLinuxUSERevertAction.0")); //$NON-NLS-1$
		setToolTipText(WRLinuxUIMessages.getString("WRLinuxUSERevertAction.1")); //$NON-NLS-1$
	}

	public void run() {
		fEditor.revert();
		setEnabled(false);
	}

	public void update() {
		setEnabled(fEditor.isDirty());
	}
}
