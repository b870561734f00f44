/*
 * Stand-in for the host IDE's base creation input: name, location, platform and build settings of
 * the project to create.
 */
package com.belretec.pb.core.api.project;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.pb.core.api.build.IWRBuildInterfaces;
import com.belretec.pb.core.api.build.WRBuildInfo;

public abstract class WRAbstractProjectCreationInput implements IWRProjectCreationInput {

	protected IWRBuildInterfaces.IBuildInfo fBuildInfo = new WRBuildInfo();
	private String fName;
	private String fLocation;
	private IWRInstallRegistry.IWRPlatform fPlatform;

	/** Sets up the input; externalProjectLocation is null for a project in the workspace. */
	public void init(String projectName, String externalProjectLocation, IProject oldProj,
			IWRInstallRegistry.IWRPlatform platform, String projectType) {
		fName = projectName;
		fLocation = externalProjectLocation;
		fPlatform = platform;
	}

	public IProject getProjectHandle() {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(fName);
	}

	public IPath getProjectLocation() {
		return fLocation == null ? null : new Path(fLocation);
	}

	public IWRInstallRegistry.IWRPlatform getPlatform() {
		return fPlatform;
	}

	public String getImportDirectory() {
		return null;
	}

	public IWRBuildInterfaces.IBuildInfo getBuildInfo() {
		return fBuildInfo;
	}

	/** The build specs the project is set up with. */
	public String[] getAvailableConfigs() {
		return fBuildInfo.getBuildSpecs();
	}

	public String getActiveConfig() {
		return fBuildInfo.getDefaultBuildSpec();
	}
}
