/*
 * Stand-in for the host IDE's Kconfig library: reverts a configuration editor to its last saved
 * configuration; enabled while the editor is dirty.
 */
package com.belretec.kcl.ui.editor;

import org.eclipse.jface.action.Action;

public class KclConfigRevertAction extends Action {

	private final AbstractKclConfigEditor fEditor;

	public KclConfigRevertAction(AbstractKclConfigEditor editor) {
		super("Revert"); //$NON-NLS-1$
		fEditor = editor;
		setEnabled(false);
	}

	public void update() {
		setEnabled(fEditor.isDirty());
	}

	public void run() {
		fEditor.revert(true);
	}
}
