/*
 * Runs a make target on an open platform project and, once make finishes, runs a caller-supplied
 * operation under a modal progress dialog. runWithMake screens the project, then hands a hook to
 * WRLinuxBuiltTarget.runMakeTarget. The hook's doAfterMake switches to the display thread with
 * syncExec before it creates any dialog.
 */
package com.belretec.wrlinux.ui;

import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.wrlinux.core.build.WRLinuxBuiltTarget;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;

public class WRLinuxProjectUtilsUIManager {

	public static void runWithMake(final IProject project, String target,
			final IRunnableWithProgress doAfterMake) {
		// Null, closed or non-platform projects are skipped silently, so no make runs and
		// doAfterMake is never invoked.
		if (project == null) {
			return;
		}

		if (!project.isOpen()) {
			return;
		}

		if (!WRProjectPropertyManager.getInstance().getProjectType(project)
				.equals("PlatformProject")) { //$NON-NLS-1$
			return;
		}

		WRLinuxBuiltTarget targetBuild = new WRLinuxBuiltTarget(project);
		WRLinuxBuiltTarget.IWRLinuxBuildTargetHook hook = new WRLinuxBuiltTarget.IWRLinuxBuildTargetHook() {

			@Override
			public void doAfterMake() {
				// syncExec blocks whichever thread calls the hook until the dialog and operation
				// finish; the shell and dialog may only be touched on the display thread.
				WRLinuxUIPlugin.getDefault().getWorkbench().getDisplay()
						.syncExec(new Runnable() {

							@Override
							public void run() {
								// With a null doAfterMake the hook still fires after make but
								// shows nothing.
								if (doAfterMake != null) {
									ProgressMonitorDialog d = new ProgressMonitorDialog(
											PlatformUI.getWorkbench()
													.getActiveWorkbenchWindow()
													.getShell());
									final IRunnableWithProgress op = new IRunnableWithProgress() {
										@Override
										public void run(IProgressMonitor monitor)
												throws InvocationTargetException,
												InterruptedException {
											monitor.beginTask(
													WRLinuxUIMessages
															.getString("WRLinuxProjectUtilsUIManager.0"), //$NON-NLS-1$
													IProgressMonitor.UNKNOWN);
											// The total is UNKNOWN, so the bar is indeterminate;
											// the same monitor is handed to doAfterMake so it can
											// report progress or see cancellation.
											monitor.worked(1);
											doAfterMake.run(monitor);
											monitor.done();
										}
									};
									try {
										// fork=false runs op on the UI thread, and cancelable=true
										// shows a cancel button. A failure of doAfterMake is logged;
										// cancellation ends here.
										d.run(false, true, op);
									} catch (InvocationTargetException e) {
										WRLinuxUIPlugin.getDefault().logError(
												WRLinuxUIMessages.getString("WRLinuxProjectUtilsUIManager.0"), e.getTargetException()); //$NON-NLS-1$
									} catch (InterruptedException e) {
									}
								}
							}
						});
			}
		};
		targetBuild.runMakeTarget(target, hook);
	}
}
