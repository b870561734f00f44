/*
 * Stand-in for the host IDE's project structure manager: the projects of the workspace.
 */
package com.belretec.pb.core.api.project;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public class WRProjectStructureManager {

	private static final WRProjectStructureManager INSTANCE = new WRProjectStructureManager();

	public static WRProjectStructureManager getInstance() {
		return INSTANCE;
	}

	/** Every project of the workspace, open or closed. */
	public List<IProject> getAllProjects() {
		return Arrays.asList(ResourcesPlugin.getWorkspace().getRoot().getProjects());
	}
}
