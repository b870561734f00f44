/*
 * Stand-in for the host IDE's runtime environment: whether a user works with the IDE.
 */
package com.belretec.runtime.utils;

import org.eclipse.ui.PlatformUI;

public class UtilityEnvironment {

	/** True when the workbench runs, so that questions can be asked. */
	public static boolean isInteractive() {
		return PlatformUI.isWorkbenchRunning();
	}
}
