/*
 * Stand-in for the host IDE's build manager: hands out the build settings of projects.
 */
package com.belretec.pb.core.api.build;

import org.eclipse.core.resources.IProject;

import com.belretec.pb.core.api.project.WRResourcePropertyManager;

public class WRBuildManager {

	private static final WRBuildManager INSTANCE = new WRBuildManager();

	public static WRBuildManager getInstance() {
		return INSTANCE;
	}

	/** The project's build settings as stored now; saveBuildInfo writes changes back into a store. */
	public static IWRBuildInterfaces.IBuildInfo getBuildInfo(IProject project) {
		return new WRBuildInfo(WRResourcePropertyManager.getInstance().getAttributes(project));
	}
}
