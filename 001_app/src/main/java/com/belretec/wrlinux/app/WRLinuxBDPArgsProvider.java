/*
 * Builds the option string for projects whose platform subtype is "wrlinux": the workspace root
 * location, plus the stored sysroots preference when one is set, wrapped in double quotes so it
 * passes as a single argument. Any other project gets null.
 */
package com.belretec.wrlinux.app;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.pb.ui.extensions.IWRBDPOptionsProvider;
import com.belretec.wrlinux.core.WRLinuxCorePlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class WRLinuxBDPArgsProvider implements IWRBDPOptionsProvider {

	/**
	 * default constructor
	 */
	public WRLinuxBDPArgsProvider() {
	}

	@Override
	public String getBDPOptions(IProject project) {
		IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager.getInstance()
				.getPlatform(project);
		if (platform != null && platform.getSubType().equals("wrlinux")) {
			IPath wsRoot = ResourcesPlugin.getWorkspace().getRoot()
					.getLocation();
			String bdpOption = new StringBuilder("--with-workspace=").append(
					wsRoot.toString()).toString();

			IEclipsePreferences prefs = WRLinuxCorePlugin.getPreferences();
			// The empty default means an unset preference adds nothing beyond the workspace
			// option.
			String prefValue = prefs.get("sysroots", ""); //$NON-NLS-1$
			if (prefValue != null && prefValue.length() != 0) {
				// With workspace /ws and preference value v, the result before quoting is
				// "--with-workspace=/ws", a space, then the sysroot option key, "=" and v.
				bdpOption = new StringBuilder(bdpOption).append(" ").append(
						WRLinuxSysrootComponent.getOptionKey()).append("=")
						.append(prefValue).toString();
			}
			// the options are space separated, so quote them as a whole
			return new StringBuilder("\"").append(bdpOption).append("\"")
					.toString();
		}
		return null;
	}
}
