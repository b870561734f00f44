/*
 * Stand-in for the host IDE's build-info interfaces.
 */
package com.belretec.pb.core.api.build;

import com.belretec.pb.core.api.project.IWRAttributesStore;

public interface IWRBuildInterfaces {

	/** A build tool (compiler, linker...) of a build spec. */
	interface IBuildTool {
		String getName();
	}

	/** How a project builds: command, rules, refresh, build specs and tools. */
	interface IBuildInfo {
		String getBuildCommand();

		void setBuildCommand(String command);

		int getRefreshType();

		void setRefreshType(int type);

		String getUserBuildRule();

		void setUserBuildRule(String rule);

		String getUserRebuildRule();

		void setUserRebuildRule(String rule);

		String getUserCleanRule();

		void setUserCleanRule(String rule);

		String[] getBuildSpecs();

		void setBuildSpec(String[] specs);

		String getDefaultBuildSpec();

		void setDefaultBuildSpec(String spec);

		String[] keysBuildTool();

		IBuildTool fetchBuildTool(String name);

		/** Writes this build info into the store and returns it. */
		IWRAttributesStore saveBuildInfo(IWRAttributesStore store);
	}
}
