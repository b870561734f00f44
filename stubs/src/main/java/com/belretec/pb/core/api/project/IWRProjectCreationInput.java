/*
 * Stand-in for the host IDE's project creation input: what a creation strategy reads (wizards and
 * commands supply it).
 */
package com.belretec.pb.core.api.project;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.pb.core.api.build.IWRBuildInterfaces;

public interface IWRProjectCreationInput {
	IProject getProjectHandle();

	/** The project folder, null for the default one in the workspace. */
	IPath getProjectLocation();

	IWRInstallRegistry.IWRPlatform getPlatform();

	/** The folder an import reads from, null for a creation. */
	String getImportDirectory();

	IWRBuildInterfaces.IBuildInfo getBuildInfo();

	/** Options for the platform's build defaults (kept with the project), null for none. */
	default String getBuildDefaultsParams() {
		return null;
	}
}
