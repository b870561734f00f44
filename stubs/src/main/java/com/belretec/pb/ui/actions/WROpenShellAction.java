// Stand-in for the host IDE's "open shell" action: a terminal (xterm) in a folder, with the
// variables of the project's build platform.
package com.belretec.pb.ui.actions;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.core.installregistry.WRInstallRegistryFactory;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.SelectionListenerAction;

public class WROpenShellAction extends SelectionListenerAction {

	public WROpenShellAction() {
		super("Open &Shell"); //$NON-NLS-1$
	}

	/** Names the platform of the project in the label. */
	protected void setActionText(IProject project) {
		IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager.getInstance().getPlatform(project);
		setText(platform == null ? "Open &Shell" : "Open &Shell (" + platform.getName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public void run() {
		doRun(false);
	}

	protected void doRun(boolean bForceSelectionMode) {
	}

	/** Starts a terminal in the folder with the platform's variables; a failure is shown. */
	protected Process openShell(IWRInstallRegistry.IWRPlatform platform, IProject project, IPath folder) {
		try {
			return WRInstallRegistryFactory.getInstance().getWREnv().getProcessFactory().exec(platform,
					new String[] { "xterm", "-T", project.getName() + ": " + folder }, null, folder.toFile()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (IOException e) {
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), getText().replace("&", ""), e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
	}
}
