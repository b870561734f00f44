/*
 * Activator of the bundle of stand-ins for the host IDE's own plug-ins: starts what the host's
 * plug-ins would start (the command shell server, its port written to
 * <workspace>/.metadata/wrtool.port).
 */
package com.belretec.stubs;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.remote.core.IRemoteServicesManager;
import org.eclipse.tcf.te.tcf.locator.interfaces.services.IDefaultContextService;
import org.osgi.framework.BundleContext;

import com.belretec.stubs.explorer.RemoteServices;
import com.belretec.stubs.explorer.TargetPeerNode;
import com.belretec.shell.core.ipc.IPC;

public class StubsPlugin extends Plugin {

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		context.registerService(IDefaultContextService.class, new TargetPeerNode(), null);
		context.registerService(IRemoteServicesManager.class, new RemoteServices(), null);
		File portFile = null;
		if (Platform.getInstanceLocation() != null && Platform.getInstanceLocation().getURL() != null) {
			File metadata = new File(Platform.getInstanceLocation().getURL().getFile(), ".metadata"); //$NON-NLS-1$
			metadata.mkdirs();
			portFile = new File(metadata, "wrtool.port"); //$NON-NLS-1$
		}
		IPC.getInstance().start(portFile);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		IPC.getInstance().stop();
		super.stop(context);
	}
}
