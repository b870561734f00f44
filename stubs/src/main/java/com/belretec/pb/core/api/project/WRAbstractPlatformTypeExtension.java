/*
 * Stand-in for the host IDE's platform type extension: a platform type's policy on project
 * structure and build settings.
 */
package com.belretec.pb.core.api.project;

import org.eclipse.core.resources.IProject;

import com.belretec.core.installregistry.IWRInstallRegistry;

public abstract class WRAbstractPlatformTypeExtension {

	public abstract boolean canRefactorProject(String type);

	public abstract boolean canStructureProjects(String type, String subType, IProject project, IProject subProject,
			IWRInstallRegistry.IWRPlatform platform, IWRInstallRegistry.IWRPlatform subPlatform);

	public abstract boolean canImportBuildSettings(String type);

	public abstract String getDefaultBuildSettingsAsString(String type, IProject project);
}
