/*
 * Activator of the bundle of stand-ins for the host IDE's own plug-ins: starts what the host's
 * plug-ins would start.
 */
package com.belretec.stubs;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class StubsPlugin extends Plugin {

	private static StubsPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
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
