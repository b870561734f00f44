/*
 * Stand-in for the host IDE's Kconfig library: the base of the form page showing a Kconfig tree,
 * keeping its show-all state in the editor's settings.
 */
package com.belretec.kcl.ui.editor;

import com.belretec.kcl.ui.KclTreeComponent;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;

public abstract class AbstractKclTreePage extends FormPage {

	private static final String SHOW_ALL = "showAll"; //$NON-NLS-1$

	protected boolean fInitDataDone;
	private KclTreeComponent fTree;

	public AbstractKclTreePage(FormEditor editor, String id, String title) {
		super(editor, id, title);
	}

	public void setTree(KclTreeComponent tree) {
		fTree = tree;
	}

	public KclTreeComponent getTree() {
		return fTree;
	}

	protected void restoreState() {
		if (fTree != null)
			fTree.setHideUnavailableMenuAction(!settings().getBoolean(SHOW_ALL));
	}

	public void saveState() {
		if (fTree != null)
			settings().put(SHOW_ALL, fTree.getShowAllValue());
	}

	private IDialogSettings settings() {
		return ((AbstractKclConfigEditor) getEditor()).getSettingsSection();
	}
}
