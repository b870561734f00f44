/*
 * Stand-in for the host IDE's build target element types.
 */
package com.belretec.pb.core.api.project;

public interface IWRBuildTargetElement {

	/** A named build target of a project: the make target it builds. */
	interface IWRBuildTarget {
		String getName();

		String getTarget();
	}
}
