/*
 * Stand-in for the host IDE's project nature interface: a nature with its builder.
 */
package com.belretec.pb.core.api.project;

import org.eclipse.core.resources.IProjectNature;

public interface IWRProjectNature extends IProjectNature {
	String getNatureId();

	String getBuilderId();
}
