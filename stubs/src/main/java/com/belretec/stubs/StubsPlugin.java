/*
 * Activator of the bundle of stand-ins for the host IDE's own plug-ins: starts what the host's
 * plug-ins would start.
 */
package com.belretec.stubs;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.remote.core.IRemoteServicesManager;
import org.eclipse.tcf.te.tcf.locator.interfaces.services.IDefaultContextService;
import org.osgi.framework.BundleContext;

import com.belretec.stubs.explorer.RemoteServices;
import com.belretec.stubs.explorer.TargetPeerNode;

public class StubsPlugin extends Plugin {

	private static StubsPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		context.registerService(IDefaultContextService.class, new TargetPeerNode(), null);
		context.registerService(IRemoteServicesManager.class, new RemoteServices(), null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static StubsPlugin getDefault() {
		return plugin;
	}
}
