/*
 * Stand-in for the host IDE's build defaults: the build specs of a build info and the compiler
 * inspection configurations of a platform (the host's indexer; none outside the host IDE).
 */
package com.belretec.pb.core.api.build;

import com.belretec.core.installregistry.IWRInstallRegistry;

public class WRBuildDefaultsManager {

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
