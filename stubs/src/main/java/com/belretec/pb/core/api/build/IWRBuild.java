/*
 * Stand-in for the host IDE's build of a project.
 */
package com.belretec.pb.core.api.build;

public interface IWRBuild {
	IWRBuildInterfaces.IBuildInfo getBuildInfo();

	/** Whether the project's own build command is used (the build spec is not looked at here). */
	boolean isUserBuildSupportEnabled(String buildSpec);

	String getActiveBuildSpec();
}
