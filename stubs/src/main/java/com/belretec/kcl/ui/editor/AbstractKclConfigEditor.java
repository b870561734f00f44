/*
 * Stand-in for the host IDE's Kconfig library: the base of a form editor of a Kconfig
 * configuration; the subclass adds the tree page and says what its project and settings are.
 */
package com.belretec.kcl.ui.editor;

import com.belretec.kcl.ui.KclTreeComponent;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;

public abstract class AbstractKclConfigEditor extends FormEditor {

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		setPartName(input.getName());
	}

	protected void addPages() {
	}

	/** Commits what the pages hold before the configuration is written. */
	public void doSavePre(IProgressMonitor monitor) {
		commitPages(true);
	}

	/** Called after the pages saved. */
	public void doSave(IProgressMonitor monitor) {
		updateDirtyState();
	}

	public void updateDirtyState() {
		editorDirtyStateChanged();
	}

	/** The path of a Kconfig file as the status line shows it. */
	public IPath findFile(String file) {
		return new Path(file);
	}

	public void setStatusLine(Image image, String msg) {
		getEditorSite().getActionBars().getStatusLineManager().setMessage(image, msg);
	}

	public void clearStatusLine() {
		setStatusLine(null, null);
	}

	public void dispose() {
		saveState();
		super.dispose();
	}

	public abstract IProject getProject();

	protected abstract void saveState();

	public abstract IDialogSettings getSettingsSection();

	public abstract KclConfigRevertAction getRevertAction();

	public abstract void registerMenuAction(IAction action);

	public abstract void revert(boolean save);

	public abstract void findOption();

	public abstract boolean getShowAllCheckState();

	public abstract boolean isKConfigPageVisible();

	public abstract KclTreeComponent getKclTreeComponent();
}
