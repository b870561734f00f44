/*
 * Stand-in for the host IDE's UI plug-in base class (not available outside the host IDE): an
 * AbstractUIPlugin whose log helpers write to the bundle's log.
 */
package com.belretec.ui.activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public abstract class WRAbstractUIPlugin extends AbstractUIPlugin {

	public void logError(String msg, Throwable t) {
		log(IStatus.ERROR, msg, t);
	}

	public void logWarning(String msg, Throwable t) {
		log(IStatus.WARNING, msg, t);
	}

	public void logInfo(String msg, Throwable t) {
		log(IStatus.INFO, msg, t);
	}

	/** Logs a trace message of the category when the platform runs in debug mode. */
	public void debug(String msg, int severity, String category, int level, Throwable t) {
		if (Platform.inDebugMode() || isDebugging())
			log(severity, "[" + category + ":" + level + "] " + msg, t); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private void log(int severity, String msg, Throwable t) {
		getLog().log(new Status(severity, getBundle().getSymbolicName(), msg, t));
	}
}
