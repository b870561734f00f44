/*
 * Workbench action that opens the kernel configuration editor for the project of a selected kernel
 * navigator node. updateSelection records the project. run checks for a kernel source tree and a
 * root Kconfig file; when either is missing it offers to run a make target, and otherwise it goes
 * straight to initAndOpenEditor. That method parses the Kconfig tree into fKclTreeComponent via
 * initData, and openEditor then builds an editor input from the project and that component.
 * wrLinuxAttr is assigned only in run, so initAndOpenEditor depends on run having been called
 * first.
 */
package com.belretec.wrlinux.ui.editor.kce;

import com.belretec.kcl.core.ResourceFileValidator;
import com.belretec.kcl.ui.KclTreeComponent;
import com.belretec.kcl.ui.KclTreeHooks;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.runtime.utils.UtilityEnvironment;
import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;
import com.belretec.wrlinux.ui.WRLinuxProjectUtilsUIManager;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;
import com.belretec.wrlinux.ui.WRLinuxUIPlugin;
import com.belretec.wrlinux.ui.navigator.WRLinuxKernelElementNode;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.SelectionListenerAction;

public class WRLinuxKernelEditAction extends
		SelectionListenerAction {

	/**
	 * Make target offered when the kernel tree or root Kconfig file is missing; its callback
	 * retries opening the editor.
	 */
	private final static String CONFIG_TARGET="kernel_configme";
	/**
	 * Make target requested on every interactive run before the source checks, with a callback
	 * that does nothing.
	 */
	private final static String CONFIG_PATH_TARGET="kernel_configpath";
	/**
	 * Project of the last selection that enabled the action; it is not cleared when a later
	 * selection disables the action.
	 */
	private IProject fProject;
	/**
	 * Rebuilt from fProject at the start of each run and used by every later step to locate the
	 * kernel tree.
	 */
	private WRLinuxProjectAttributes wrLinuxAttr;
	/**
	 * Parsed Kconfig tree from initData; it keeps the previous value when the editor is already
	 * open and parsing is skipped.
	 */
	private KclTreeComponent fKclTreeComponent;

	public static final String ID= "com.belretec.wrlinux.ui.editor.kce.WRLinuxKernelEditAction";
	
	public WRLinuxKernelEditAction() {
		super(WRLinuxUIMessages
				.getString("WRLinuxKernelEditAction.0")); //$NON-NLS-1$
		setToolTipText(WRLinuxUIMessages.getString("WRLinuxKernelEditAction.1")); //$NON-NLS-1$
		setId(ID);
	}
	
	private String getArchDir(){
		return wrLinuxAttr.getKernelArchValue();
	}

	/*
	 * @see IAction#run
	 */
	public void run() {
		// Nothing happens until updateSelection has accepted a kernel node.
		if (fProject == null) return;
		wrLinuxAttr = new WRLinuxProjectAttributes(fProject);
		IWorkbenchWindow window = WRLinuxUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
		if (window == null)
			return;
		IWorkbenchPage page = window.getActivePage();
		if (page == null)
			return;

		WRProjectPropertyManager.getInstance().getPlatform(fProject);
		
		// In non-interactive mode the make targets and the question dialog are skipped, and the
		// editor is opened with whatever files exist.
		if (!UtilityEnvironment.isInteractive()){
			initAndOpenEditor();
			return;
		}

		boolean runWithMake = false;
		
		//update kernel path
		runWithMake_kernelconfigpath();
		// Refreshed after the path target has been requested and before the source checks read it.
		wrLinuxAttr.updatePlatformProject();
		boolean linuxDirExists = wrLinuxAttr.kernelSourceExists();

		// Make is needed when the kernel source is absent, when no root Kconfig path is known, or
		// when that path is not a regular file; for example, an existing tree whose Kconfig path
		// names a directory still sets runWithMake.
		if(linuxDirExists){
			IPath kconfigPath = wrLinuxAttr.getRootKconfigFile();
			if(kconfigPath == null){
				runWithMake = true;
			} else {
				File f = kconfigPath.toFile();
				if (!f.isFile()){
					runWithMake = true;
				}
			}
		} else {
			runWithMake = true;
		}

		if(runWithMake){
	        boolean res = MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
	        			WRLinuxUIMessages.getString("WRLinuxKernelEditAction.2"),
	        			WRLinuxUIMessages.getString("WRLinuxKernelEditAction.3")); 
	        // Declining leaves the editor closed, and accepting hands the opening to the make
	        // callback, so the method returns in both cases.
	        if (res){
				runWithMake_kernelconfigme();
			}
	        return;
		}
		
		initAndOpenEditor();

	}
	
	/**
	 * Inside the callback the attributes are refreshed and the root Kconfig file is looked up
	 * again, then initAndOpenEditor repeats its own null and existence checks.
	 */
	private void runWithMake_kernelconfigme(){
		WRLinuxProjectUtilsUIManager.runWithMake(fProject, CONFIG_TARGET, new IRunnableWithProgress() {
			public void run(IProgressMonitor pm) {
				wrLinuxAttr.updatePlatformProject();
				wrLinuxAttr.getRootKconfigFile();
				initAndOpenEditor();
			}
		});		
	}
	
	private void runWithMake_kernelconfigpath(){
		WRLinuxProjectUtilsUIManager.runWithMake(fProject, CONFIG_PATH_TARGET, new IRunnableWithProgress() {
			public void run(IProgressMonitor pm) {
			}
		});		
	}

	/**
	 * Shared by run and the make callback. An already open editor is only brought forward and is
	 * not reparsed. A missing Kconfig path or file shows an error dialog that includes the kernel
	 * architecture, and the method stops.
	 */
	public void initAndOpenEditor() {
		// only allow one instance of the kernel editor to be opened at a time
		if (!isEditorAlreadyOpen()) {
			// make sure that the Kconfig file exists
			IPath kconfigPath = wrLinuxAttr.getRootKconfigFile();
			
			if(kconfigPath == null){
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						WRLinuxUIMessages.getString("WRLinuxKernelEditAction.4"),
						WRLinuxUIMessages.getString("WRLinuxKernelEditAction.5") + getArchDir()); //$NON-NLS-1$
				return;
			}
			
			File f = kconfigPath.toFile();
			if (!f.exists()) {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						WRLinuxUIMessages.getString("WRLinuxKernelEditAction.6"),
						WRLinuxUIMessages.getString("WRLinuxKernelEditAction.7") + getArchDir()); //$NON-NLS-1$
				return;
			}

			// A false result from loadKConfig stops here, and this class shows no further dialog.
			if (!initData(kconfigPath))
				return;
		}

		// open the editor
		openEditor();
	}

	private void openEditor() {
		IWorkbenchWindow window = WRLinuxUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
		if (window == null)
			return;
		IWorkbenchPage page = window.getActivePage();
		if (page == null)
			return;
		
		// The file behind the input is refreshed before opening, and a CoreException from the
		// refresh is ignored.
		WRLinuxKernelEditorInput input = new WRLinuxKernelEditorInput(fProject, fKclTreeComponent);
		try {
			IFile file = input.getFile();
			if (file != null) {
				file.refreshLocal(IResource.DEPTH_ZERO,
						new NullProgressMonitor());
			}
		} catch (CoreException e) {
			// okay to ignore if file doesn't exist
		}

		try {
			// Opening with activate set to true also brings an already open matching editor to the
			// front; a failure is only logged.
			page.openEditor(input, WRLinuxKernelEditor.EDITOR_ID, true);
		} catch (PartInitException e) {
			WRLinuxUIPlugin.getDefault().logError(e.getMessage(), e);
		}  
	}
	
	/**
	 * Whether a match is found depends on the editor input's own equality for the same project and
	 * tree component.
	 */
	private boolean isEditorAlreadyOpen() {
		IWorkbenchWindow window = WRLinuxUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
		if (window == null)
			return false;
		IWorkbenchPage page = window.getActivePage();
		if (page == null)
			return false;

		WRLinuxKernelEditorInput input = new WRLinuxKernelEditorInput(fProject, fKclTreeComponent);
		IEditorPart ep = page.findEditor(input);
		
		return (ep != null);
	}
	
	/**
	 * Initialize editor Kconfig data. The Kconfig parsing is done here,
	 * before the kernel editor is opened.
	 */
	private boolean initData(IPath kconfigPath){
		// The build root is used as the config directory when it is known, otherwise the source
		// root is used; for example, with no build root both directory arguments to loadKConfig
		// are the kernel root.
		IPath rootDir = wrLinuxAttr.getKernelRootDir();
		IPath configDir = wrLinuxAttr.getKernelBuildRootDir();
		if (configDir == null)
			configDir = rootDir;
		final String targetArch = wrLinuxAttr.getKernelArchValue();

		// ARCH is the only environment variable passed to the Kconfig parser.
		Map<String,String> envMap = new HashMap<String,String>();
		envMap.put("ARCH",targetArch);	//$NON-NLS-1$

		// A fresh component replaces any earlier one and is bound to the workbench display and the
		// active shell.
		KclTreeHooks hooks = new KclTreeHooks();
		fKclTreeComponent = new KclTreeComponent(PlatformUI.getWorkbench().getDisplay(),
				PlatformUI.getWorkbench().getActiveWorkbenchWindow()
						.getShell(), hooks, new ResourceFileValidator());
		
		return fKclTreeComponent.loadKConfig(rootDir.toString(), kconfigPath.toString(), null,
				configDir.toString(), envMap, true);
	}

	/**
	 * Returns false if we do not want this action to be enabled for the selection
	 * otherwise return true after updating fProject.
	 */
	protected boolean updateSelection(IStructuredSelection selection) {
		// Only the first element counts, so a multi-selection that starts with a kernel node
		// enables the action.
		Object element = selection.getFirstElement();
		if (element instanceof WRLinuxKernelElementNode) {
			fProject = ((WRLinuxKernelElementNode) element).getProject();
			return true;
		} 
		return false;
	}

}
