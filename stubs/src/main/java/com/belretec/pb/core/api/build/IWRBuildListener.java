/*
 * Stand-in for the host IDE's build listener: told before and after each build.
 */
package com.belretec.pb.core.api.build;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public interface IWRBuildListener {
	/** Before a build of the elements; false stops it. */
	boolean preBuild(IProject project, List<IResource> elements, boolean bFirstTimeBuilt);

	/** Before a build of the project; false stops it. */
	boolean preBuild(IProject project, boolean bFirstTimeBuilt, int kind);

	void postBuild(IProject project, Map<IResource, Integer> errorCodeMap, boolean cancel, int kind);
}
