/*
 * A form editor holding a single filesystem layout page. Save, revert, reload and state saving are
 * all passed on to that page once it exists. It also keeps a revert action and a dialog-settings
 * section per project, refreshes dirty state on the UI thread, and sets or clears the editor's
 * status-line message.
 */
package com.belretec.wrlinux.ui.editor.use;

import com.belretec.wrlinux.ui.WRLinuxUIPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormEditor;

public class WRLinuxUSE extends FormEditor {
    private FSLayoutPage fLayoutPage;

	/**
	 * Created together with the editor. updateDirtyState refreshes it whenever the dirty state
	 * changes.
	 */
	private WRLinuxUSERevertAction revertAction = new WRLinuxUSERevertAction(
			this);

	public final static String EDITOR_ID = "com.belretec.wrlinux.ui.editor.use.WRLinuxUSE"; //$NON-NLS-1$


	/*
	 *
	 * @see org.eclipse.ui.IEditorPart#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void doSave(IProgressMonitor monitor) {
        // Nothing is saved if addPages failed to create the page.
        if (fLayoutPage != null)
        	// delegate to filesystem layout page save action.
        	fLayoutPage.doSave(monitor);
	}

	/*
	 * Saving the contents of an editor 'as' another resource is not supported.
	 *
	 * @see org.eclipse.ui.ISaveablePart#doSaveAs()
	 */
	public void doSaveAs() {
		// Not allowed or supported
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.part.EditorPart#init(org.eclipse.ui.IEditorSite,
	 *      org.eclipse.ui.IEditorInput)
	 */
	public void init(IEditorSite site, IEditorInput editorInput)
			throws PartInitException {
		super.init(site, editorInput);
		setPartName(editorInput.getName());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.part.EditorPart#isSaveAsAllowed()
	 */
	public boolean isSaveAsAllowed() {
		return false;
	}

	public void updateDirtyState() {
		// syncExec lets callers on any thread trigger this, and it blocks until the UI thread has
		// fired the dirty-state event and updated the revert action.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				editorDirtyStateChanged();
				getRevertAction().update();
			}
		});
	}

    /**
     * Get the project associated with this editor.
     *
     * @return IProject object associated with this editor.
     */
    public IProject getProject() {
        // Returns null when the input is not a WRLinuxUSEEditorInput. The assert stops this only
        // when assertions are enabled.
        IEditorInput ei = getEditorInput();
        if (ei instanceof WRLinuxUSEEditorInput) {
            return ((WRLinuxUSEEditorInput) ei).getProject();
        }
        assert(false);
        return null;
    }

    protected void saveState() {
    	if(fLayoutPage != null)
    		fLayoutPage.saveState();
    }

    protected void addPages() {
        try {
        	// The page is built only once, so if addPages runs again it reuses the existing page.
        	if (fLayoutPage == null)
	            fLayoutPage = new FSLayoutPage(this);
            addPage(fLayoutPage);
        } catch (PartInitException e){
            // do nothing
        }
    }

    public void revert(){
    	if(fLayoutPage != null){
    		fLayoutPage.revert();
    	}
    }

	public void reload(boolean runMakeTarget){
    	if (fLayoutPage != null)
    		fLayoutPage.reload();
    }


    protected String getSectionId() {
        return "WRLinuxUSE-" + getProject().getName(); //$NON-NLS-1$
    }

	public WRLinuxUSERevertAction getRevertAction() {
		return revertAction;
	}

    protected void pageChange(int pageIndex) {
        clearStatusLine();
        super.pageChange(pageIndex);

		// The page's packages-changed handler runs only when the page index is 1 after the switch.
		int newIndex = this.getCurrentPage();
		if (newIndex == 1) {
			if (fLayoutPage != null) {
				fLayoutPage.handlePackagesChanged();
			}
		}
    }

    /**
     * The section is named after the project and created on first use, so each project keeps its
     * own settings across editor sessions.
     */
    public IDialogSettings getSettingsSection() {
    	IDialogSettings root = WRLinuxUIPlugin.getDefault().getDialogSettings();
    	IDialogSettings section = root.getSection(getSectionId());
    	if (section == null) {
    	    section = root.addNewSection(getSectionId());
    	}
    	return section;
    }

    public void dispose() {
    	// State is saved before super.dispose so that the page still exists when it writes its
    	// settings.
    	saveState();
    	super.dispose();
    }

    public void setStatusLine(Image image, String msg) {
    	IStatusLineManager manager =
    		getEditorSite().getActionBars().getStatusLineManager();
    	if (manager != null)
    		manager.setMessage(image, msg);
    }

    public void clearStatusLine() {
    	IStatusLineManager manager =
    		getEditorSite().getActionBars().getStatusLineManager();
    	if (manager != null)
    		manager.setMessage(null);
    }
}
