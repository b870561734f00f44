/*
 * After a project is created, runs the platform's Linux configure script under a progress dialog,
 * with arguments built from the project and workspace. doPerformPostFinish expands
 * $WIND_LINUX_CONFIGURE for the project's platform and, if it resolves, passes an argument list to
 * execPostScript. execPostScript runs the script through WRLinuxProjectUtilsCoreManager. When the
 * script fails, it logs the error, shows it on the creation page and deletes the new project.
 */
package com.belretec.wrlinux.ui.wizards;

import com.belretec.core.installregistry.WindUtils;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.pb.ui.wizards.project.WRProjectWizard;
import com.belretec.shell.core.ipc.IPC;
import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;
import com.belretec.wrlinux.core.model.WRLinuxProjectUtilsCoreManager;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;
import com.belretec.wrlinux.ui.WRLinuxUIPlugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;

public class WRLinuxWizard extends WRProjectWizard {

	public WRLinuxWizard() {
		super();
	}

	@Override
	protected int getLicenseOptions() {
		// Adds bit 2 to the inherited license options; for example, a parent value of 1 becomes 3,
		// and 2 stays 2.
		return super.getLicenseOptions() | 2;
	}

	protected boolean doPerformPostFinish(boolean importProject) {
		final String scriptsPath = WindUtils
				.expandPath(WRProjectPropertyManager.getInstance()
						.getPlatform(getProject()),
						"$WIND_LINUX_CONFIGURE");
		// If expandPath returns the literal text unchanged, the variable is undefined for this
		// platform, so no script runs and false is returned.
		if (scriptsPath != null && !scriptsPath.equals("$WIND_LINUX_CONFIGURE")) {
			final StringBuffer output = new StringBuffer();
			WRLinuxProjectAttributes attr = new WRLinuxProjectAttributes(
					getProject());
			final IPath projRootDir = attr.getRootDir();
			List<String> args = new ArrayList<String>();
			// Import mode sends only --import; new projects send --configure plus the install
			// directory typed on the creation page.
			if (importProject) {
				args.add("--import");
			} else {
				args.add("--configure");
				args.add("--install-dir="
						+ fCreationPage.getWRLInstallFieldValue());
			}

			args.add("--build-dir="
					+ projRootDir.toString());
			args.add("--workspace="
					+ ResourcesPlugin.getWorkspace().getRoot().getLocation()
							.toString());

			// A negative server port leaves out the --port argument entirely.
			if (IPC.getInstance().getServerPort() >= 0) {
				args.add("--port="
						+ IPC.getInstance().getServerPort());
			}
			args.add("--name="
					+ getProject().getName());

			return execPostScript(scriptsPath, args, null, projRootDir.toFile(),output);
		}
		return false;
	}

	private boolean execPostScript(final String scriptPath,
			final List<String> args,
			final List<String> env, final File projectDirFile,
			final StringBuffer resultBuffer) {
		try {

			ProgressMonitorDialog dialog = new ProgressMonitorDialog(PlatformUI
					.getWorkbench().getActiveWorkbenchWindow().getShell());
			// The first argument forks the work off the UI thread; the second makes the dialog
			// non-cancelable.
			dialog.run(true, false, new IRunnableWithProgress() {

				/*
				 * @see IRunnableWithProgress#run(IProgressMonitor)
				 */
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor.beginTask(
							WRLinuxUIMessages.getString("WRLinuxWizard.4") + scriptPath, IProgressMonitor.UNKNOWN); //$NON-NLS-1$
					monitor.worked(1);
					try {
						WRLinuxProjectUtilsCoreManager.execScript(
								WRProjectPropertyManager.getInstance()
										.getPlatform(getProject()), scriptPath,
								args, env, projectDirFile, resultBuffer,
								monitor);
					} finally {
						// Placed in finally so the monitor is closed even when the script throws.
						monitor.done();
					}
				}
			});
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
			WRLinuxUIPlugin
					.getDefault()
					.logError(
							WRLinuxUIMessages.getString("WRLinuxWizard.5") + scriptPath, //$NON-NLS-1$
							e);
			// The page shows the message of the underlying cause, not the wrapper's, and the new
			// project is then deleted along with its contents.
			fCreationPage.setErrorMessage(e.getTargetException().getMessage());
			try {
				fNewProject.delete(true, true, null);
			} catch (CoreException coreException) {
				// Wrapped as unchecked because this method declares no checked exceptions.
				throw new RuntimeException(coreException);
			}
			return false;

		}
		return true;
	}
}
