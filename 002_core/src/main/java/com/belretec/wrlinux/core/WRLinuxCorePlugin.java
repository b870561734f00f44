package com.belretec.wrlinux.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;

/**
 * The core plug-in's activator. Its toString() is the bundle symbolic name (see Plugin), which the
 * builder uses as the plug-in id of its status objects.
 */
public class WRLinuxCorePlugin extends Plugin {

	public static final String PLUGIN_ID = "com.belretec.wrlinux.core"; //$NON-NLS-1$

	private static WRLinuxCorePlugin plugin;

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

	/**
	 * Returns the shared instance, null before start() and after stop().
	 */
	public static WRLinuxCorePlugin getDefault() {
		return plugin;
	}

	/**
	 * The instance-scope preferences of this plug-in (callers keep "sysroots" there).
	 */
	public static IEclipsePreferences getPreferences() {
		return InstanceScope.INSTANCE.getNode(PLUGIN_ID);
	}

	public void logError(String msg, Throwable t) {
		log(IStatus.ERROR, msg, t);
	}

	public void logWarning(String msg, Throwable t) {
		log(IStatus.WARNING, msg, t);
	}

	public void logInfo(String msg, Throwable t) {
		log(IStatus.INFO, msg, t);
	}

	private void log(int severity, String msg, Throwable t) {
		getLog().log(new Status(severity, PLUGIN_ID, msg, t));
	}
}
