/*
 * Stand-in for the host IDE's build-defaults manager: works out the build specs of a new project
 * from its build-defaults options, one build spec per valid SDK sysroot (a folder holding an
 * environment-* file or a sysroots folder) named by --with-sysroot=<folder>,<folder>...
 * No compilers are inspected outside the host IDE.
 */
package com.belretec.pb.core.api.build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.pb.core.api.project.IWRAttributesStore;
import com.belretec.pb.core.api.project.WRResourcePropertyManager;

public class WRBuildDefaultsManager {

	private static final Pattern SYSROOTS = Pattern.compile("--with-sysroot=([^\\s\"]+)"); //$NON-NLS-1$

	/**
	 * The build defaults (build specs and default build spec) for the options; empty when they name
	 * no valid SDK sysroot. One line per build spec found goes to the buffer.
	 */
	public static IWRAttributesStore getBuildDefaults(String options, StringBuffer buildDefaults) {
		List<String> specs = new ArrayList<String>();
		Matcher m = SYSROOTS.matcher(options == null ? "" : options); //$NON-NLS-1$
		while (m.find())
			for (String sysroot : m.group(1).split(",")) { //$NON-NLS-1$
				File dir = new File(sysroot);
				String[] env = dir.list((d, name) -> name.startsWith("environment-")); //$NON-NLS-1$
				if (env != null && (env.length > 0 || new File(dir, "sysroots").isDirectory())) { //$NON-NLS-1$
					specs.add(dir.getName());
					buildDefaults.append(dir.getName()).append(": ").append(sysroot).append('\n'); //$NON-NLS-1$
				}
			}
		IWRAttributesStore store = WRResourcePropertyManager.getEmptyAttributesStore();
		if (specs.isEmpty())
			return store;
		WRBuildInfo info = new WRBuildInfo();
		info.setBuildSpec(specs.toArray(new String[specs.size()]));
		info.setDefaultBuildSpec(specs.get(0));
		return info.saveBuildInfo(store);
	}

	public static String[] getRealBuildSpecs(IWRBuildInterfaces.IBuildInfo info) {
		return info.getBuildSpecs();
	}

	public static String getRealDefaultBuildSpec(IWRBuildInterfaces.IBuildInfo info) {
		return info.getDefaultBuildSpec();
	}

	public static String[] getCompilerInspectionConfigurations(IWRInstallRegistry.IWRPlatform platform) {
		return new String[0];
	}

	public static String getCompilerInspectionDefaultConfiguration(IWRInstallRegistry.IWRPlatform platform) {
		return null;
	}
}
