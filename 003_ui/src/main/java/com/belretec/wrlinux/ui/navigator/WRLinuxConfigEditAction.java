/*
 * Context-menu action that reruns the platform's configure script for the project behind a
 * selected configuration node. The selection listener stores that node's project in fProject and
 * enables the action. run checks that a workbench window and page are active, then calls
 * doConfigProject. That method resolves the script path, builds the argument list and passes both
 * to execScript. execScript runs the script on a worker thread under a modal progress dialog and
 * reports a failure both to the log and to the user.
 */
package com.belretec.wrlinux.ui.navigator;

import com.belretec.core.installregistry.WindUtils;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.shell.core.ipc.IPC;
import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;
import com.belretec.wrlinux.core.model.WRLinuxProjectUtilsCoreManager;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;
import com.belretec.wrlinux.ui.WRLinuxUIPlugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.SelectionListenerAction;

public class WRLinuxConfigEditAction extends SelectionListenerAction {

	private IProject fProject;
	public static final String ID = "com.belretec.wrlinux.ui.WRLinuxConfigEditAction"; //$NON-NLS-1$

	public WRLinuxConfigEditAction(){
		super(WRLinuxUIMessages.getString("WRLinuxConfigEditAction.0")); //$NON-NLS-1$
		setToolTipText(WRLinuxUIMessages.getString("WRLinuxConfigEditAction.1")); //$NON-NLS-1$
		setId(ID);
	}

	@Override
	public void run(){
		// Nothing runs when no window or active page exists.
		IWorkbenchWindow window = WRLinuxUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			return;
		}
		IWorkbenchPage page = window.getActivePage();
		if (page == null) {
			return;
		}
		doConfigProject();
	}

	/**
	 * Enables the action only when the first selected element is a configuration node; later
	 * elements of a multiple selection are ignored. On any other selection fProject keeps its
	 * previous value, but returning false disables the action, so run is not reached with it.
	 */
	protected boolean updateSelection(IStructuredSelection selection){
		Object element = selection.getFirstElement();
		if(element instanceof WRLinuxConfigElementNode){
			fProject = ((WRLinuxConfigElementNode)element).getProject();
			return true;
		}
		return false;
	}

	/*
	 * Runs the platform configure script in reconfigure mode for the selected project.
	 */
	private boolean doConfigProject() {
		// The variable is expanded against the project's platform to give the script path. A
		// result still equal to the unexpanded name is treated as undefined, and the method
		// returns false without starting anything.
		String scriptsPath = WindUtils.expandPath(WRProjectPropertyManager.getInstance().getPlatform(getProject()), "$WIND_LINUX_CONFIGURE"); //$NON-NLS-1$

		if(scriptsPath == null || scriptsPath.equals("$WIND_LINUX_CONFIGURE")){ //$NON-NLS-1$
			return false;
		}

		StringBuffer output=new StringBuffer();
	    WRLinuxProjectAttributes attr =  new WRLinuxProjectAttributes(getProject());
	    IPath projRootDir = attr.getRootDir();
	    // For a project named demo with root /ws/demo and an IPC server port of 4000, the list
	    // becomes --reconfigure, --build-dir=/ws/demo, --workspace=<workspace root location>,
	    // --port=4000, --name=demo.
	    List<String> args=new ArrayList<String> ();

		args.add("--reconfigure"); //$NON-NLS-1$
		args.add("--build-dir="+projRootDir.toString()); //$NON-NLS-1$
		args.add("--workspace="+ResourcesPlugin.getWorkspace().getRoot().getLocation().toString()); //$NON-NLS-1$
		// A port of 0 is still passed; only a negative value leaves --port out.
		if (IPC.getInstance().getServerPort()>=0){
			args.add("--port="+(IPC.getInstance().getServerPort())); //$NON-NLS-1$
		}

		args.add("--name="+ getProject().getName()); //$NON-NLS-1$

		// env is null here, and the project root directory is passed as a File.
		return execScript(scriptsPath, args, null, projRootDir.toFile(), output);
	}

	private boolean execScript(final String scriptPath, final List<String> args, final List<String> env, final File projectDirFile, final StringBuffer resultBuffer){
		try {
			// run(true, false, ...) forks the runnable to a non-UI thread and offers no cancel
			// button; the call blocks until the runnable returns.
			new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)  throws InvocationTargetException, InterruptedException {
					// A total of IProgressMonitor.UNKNOWN shows indeterminate progress.
					monitor.beginTask(WRLinuxUIMessages.getString("WRLinuxConfigEditAction.2")+scriptPath, IProgressMonitor.UNKNOWN); //$NON-NLS-1$
					monitor.worked(1);
					try
					{
						// The platform is looked up from the project again at run time, on the
						// worker thread, and the shared monitor is handed to the core call.
						WRLinuxProjectUtilsCoreManager.execScript(WRProjectPropertyManager.getInstance().getPlatform(getProject()), scriptPath, args, env, projectDirFile,resultBuffer, monitor);
					}
					finally
					{
						// done sits in finally so the task is closed even when the script call
						// throws.
						monitor.done();
					}
				}
			});
		} catch (InterruptedException e) {

		} catch (InvocationTargetException e) {
			// Script failures arrive wrapped here; they are logged and shown, and give false.
			WRLinuxUIPlugin.getDefault().logError(WRLinuxUIMessages.getString("WRLinuxConfigEditAction.3")+scriptPath, e); //$NON-NLS-1$
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), getText(),
					WRLinuxUIMessages.getString("WRLinuxConfigEditAction.3") + scriptPath + "\n" + e.getTargetException().getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}

		// Reached once the forked runnable has returned without a wrapped exception.
		return true;
	}

	/**
	 * Returns the project recorded by the last enabling selection, or null before any such
	 * selection.
	 */
	public IProject getProject()
	{
		return fProject;
	}
}
