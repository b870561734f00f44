/*
 * Stand-in for the host IDE's build extensions: the host's other build back-ends add to a
 * builder's work. None is installed outside the host IDE, so there is nothing to add.
 */
package com.belretec.pb.core.build.extensions;

import org.eclipse.core.resources.IProject;

import com.belretec.pb.core.api.build.IWRMakeGenerator;

public class WRBuildExtensionFactory {

	private static final WRBuildExtensionFactory INSTANCE = new WRBuildExtensionFactory();

	public static WRBuildExtensionFactory getInstance() {
		return INSTANCE;
	}

	public void contributeToBuilder(IProject project, boolean bPrepare, boolean bForceUpdate) {
	}

	public void extendBuildProcess(IProject project, StringBuffer makeStream, IWRMakeGenerator generator) {
	}
}
