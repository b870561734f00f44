/*
 * Form editor for kernel configuration that holds a single WRLinuxKernelPage and forwards save,
 * revert, find, state and query calls to it, returning defaults such as null, false or 0 when the
 * page is absent. Dirty-state changes refresh the revert action and the registered submenu action
 * on the UI thread. Saving runs the base pre-save step, the page save and the base save in that
 * order, then runs a finalize make rule for platform projects. The project comes from either its
 * own kernel editor input or a plain file input.
 */
package com.belretec.wrlinux.ui.editor.kce;

import com.belretec.kcl.ui.KclTreeComponent;
import com.belretec.kcl.ui.editor.AbstractKclConfigEditor;
import com.belretec.kcl.ui.editor.KclConfigRevertAction;
import com.belretec.kcl.ui.editor.KclConfigSubmenuAction;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;
import com.belretec.wrlinux.ui.WRLinuxProjectUtilsUIManager;
import com.belretec.wrlinux.ui.WRLinuxUIPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.IFormPage;

/**
 * This is a wrapper for the Kernel config editor
 * 
 * 
 */
public class WRLinuxKernelEditor extends AbstractKclConfigEditor {

	public static final String EDITOR_ID= "com.belretec.wrlinux.ui.editor.kce.WRLinuxKernelEditor"; //$NON-NLS-1$
	private IAction fMenuAction;
	/**
	 * Created along with the editor; getRevertAction exposes it so that updateDirtyState can
	 * refresh it.
	 */
	private KclConfigRevertAction revertAction = new KclConfigRevertAction( this );
    private WRLinuxKernelPage fKernelPage;
	/**
	 * Make rule run after each save that finds the editor dirty in a PlatformProject.
	 */
	private final static String KERNEL_POST_SAVE_RULE="kernel_config_finalize";
	
   /**
    * The base class updates the dirty flag first; syncExec then runs the action refresh on the
    * display thread and waits for it to finish, so this method can also be called off the UI
    * thread.
    */
   public void updateDirtyState(){
	   super.updateDirtyState();
	   PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
		   public void run() {
			   getRevertAction().update();
			   fireMenuUpdate();
		   }
	   });
	   
   }

   public void doSave(IProgressMonitor monitor) {
		// A clean editor returns at once, so a hook that calls doSave on an unchanged tree does
		// not trigger the finalize rule.
		if (!isDirty())
			return;
		super.doSavePre(monitor);
		if ( fKernelPage != null ) {
			fKernelPage.doSave( monitor );
		}
		super.doSave(monitor);
		// The project type is compared as an exact string, and any other type skips the make rule;
		// the null callback means nothing runs after the rule here.
		if (WRProjectPropertyManager.getInstance()
		.getProjectType(getProject()).equals("PlatformProject")){
			WRLinuxProjectUtilsUIManager.runWithMake(getProject(),
					KERNEL_POST_SAVE_RULE, null);
		}
	}

	public void doSaveAs() {
		if ( fKernelPage != null )
			fKernelPage.doSaveAs();
	}

	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
		super.init(site, editorInput);
	}

	public boolean isSaveAsAllowed() {
		return true;
	}
	
	public KclConfigRevertAction getRevertAction(){
		return revertAction;
	}

	protected void addPages() {
		try {
			// The field is assigned before addPage runs, so it stays set even if addPage throws
			// PartInitException, which is silently dropped along with the initDataPre call.
			addPage(fKernelPage = new WRLinuxKernelPage(this));
		    // need to do this now, so that getKclTreeComponent()
		    // will succeed once we return
			fKernelPage.initDataPre();
		} 
		catch ( PartInitException e ) {
		}

		super.addPages();
	}

	public boolean getShowAllCheckState() {
		if ( fKernelPage != null )
			return fKernelPage.getShowAllCheckState();
		else
			return false;
	}

	public void revert(boolean save) {
		if ( fKernelPage != null )
			fKernelPage.revert(save);
	}

	public void findOption() {
		if ( fKernelPage != null )
			fKernelPage.findOption();
	}

	protected void saveState() {
		if ( fKernelPage != null )
			fKernelPage.saveState();
	}

	protected String getSectionId() {
		// Gives one dialog settings key per project; for example, a project named kern gives
		// WRLinuxKCE-kern.
		return "WRLinuxKCE-" + getProject().getName(); //$NON-NLS-1$
	}

	/**
	 * Any other input type returns null, after failing the assertion when assertions are enabled.
	 */
	public IProject getProject() {
		IEditorInput ei = getEditorInput();
		if ( ei instanceof WRLinuxKernelEditorInput ) {
			return ((WRLinuxKernelEditorInput)ei).getProject();
		}
		else if (ei instanceof IFileEditorInput){
			return ((IFileEditorInput)ei).getFile().getProject();
		}
		else {
			assert false;
			return null;
		}
	}

	public String getConfigFile() {
		if ( fKernelPage != null )
			return fKernelPage.getConfigFile();
		else
			return null;
	}

	public long getLastSavedDate() {
		if ( fKernelPage != null )
			return fKernelPage.getLastSavedDate();
		else
			return 0;
	}

	public KclTreeComponent getKclTreeComponent() {
		if ( fKernelPage != null )
			return fKernelPage.getTree();
		else
			return null;
	}


	public void registerMenuAction(IAction action) {
		// The action must be a WRLinuxKernelSubmenuAction, because fireMenuUpdate casts it to that
		// type.
		this.fMenuAction = action;
	}

	protected void fireMenuUpdate() {
		if ( fMenuAction != null ) {
			((WRLinuxKernelSubmenuAction)fMenuAction).update(this);
		}
	}

	/**
	 * Creates the per-project section on first use, so later calls get the same section.
	 */
	public IDialogSettings getSettingsSection() {
		IDialogSettings root= WRLinuxUIPlugin.getDefault().getDialogSettings();
		IDialogSettings section= root.getSection(getSectionId());
		if (section == null) {
			section= root.addNewSection(getSectionId());
		}
		return section;
	}
	
    /**
     * Non-platform projects use the base lookup. For platform projects, an absolute path loses the
     * leading segments it shares with the project root: root /w/prj and file /w/prj/arch/Kconfig
     * share two segments and give arch/Kconfig. Relative paths, and absolute paths that share no
     * segment, come back unchanged.
     */
    public IPath findFile(String file){
    	
		if(!WRProjectPropertyManager.getInstance().getProjectType(getProject()).equals("PlatformProject")) {
			return super.findFile(file);
		}
        WRLinuxProjectAttributes attr = new WRLinuxProjectAttributes(getProject());
        IPath prjSourcePath = attr.getRootDir();
        IPath filePath = new Path(file);
        IPath relFile = filePath;
        if (filePath.isAbsolute()){
        	int idx = prjSourcePath.matchingFirstSegments(filePath);
            relFile = filePath.removeFirstSegments(idx);      	   
        } 
        return relFile;
    }

	public boolean isKConfigPageVisible() {
		// True only when the active form page is the kernel page itself, and false when no page is
		// active.
		IFormPage item = getActivePageInstance();
		if(item != null){
			return item.equals(fKernelPage);
		}
		return false;
	}

	public KclConfigSubmenuAction getKclConfigSubmenuAction() {
		// unused in this editor
		return null;
	}
}
