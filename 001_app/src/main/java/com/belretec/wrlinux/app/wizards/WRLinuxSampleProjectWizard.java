/*
 * Builds the build-defaults parameters for a sample project from the workspace location and the
 * sysroot list saved in the core plugin's "sysroots" preference, quoted as one argument.
 */
package com.belretec.wrlinux.app.wizards;

import com.belretec.pb.ui.wizards.project.WRSampleProjectWizard;
import com.belretec.wrlinux.app.WRLinuxSysrootComponent;
import com.belretec.wrlinux.core.WRLinuxCorePlugin;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class WRLinuxSampleProjectWizard extends WRSampleProjectWizard {
	
	protected String getBDPOptionsCommand() {
		String bdpOptions = getBDPOptionsCommandOnly();
		if (bdpOptions != null) {
			// Quotes without trimming, so --with-workspace=/ws becomes "--with-workspace=/ws".
			return "\"" + bdpOptions + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return null;
	}
	
	public String getBDPOptionsCommandOnly() {
		IPath wsRoot = ResourcesPlugin.getWorkspace().getRoot().getLocation();
		String bdpOption = "--with-workspace=" + wsRoot.toString(); //$NON-NLS-1$

		IEclipsePreferences prefs = WRLinuxCorePlugin.getPreferences();
		String prefValue = prefs.get("sysroots", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (prefValue != null && prefValue.length() != 0) {
			// With the preference "/a,/b" and workspace /ws the result is --with-workspace=/ws
			// K=/a,/b, where K is the key from getOptionKey; an empty preference adds nothing.
			bdpOption += " " + WRLinuxSysrootComponent.getOptionKey() + "=" + prefValue;	//$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return bdpOption;
    }
	
	public String getBuildDefaultsParams() {
		return getBDPOptionsCommand();
	}
	
	protected int getLicenseOptions() {
		int iFlags = super.getLicenseOptions();
		// Adds bit value 2 to the license flags returned by the superclass.
		iFlags |= 2;
		return iFlags;
	}
	
}
