/*
 * Stand-in for the host IDE's build-defaults options provider: contributed to the extension point
 * com.belretec.stubs.bdpOptionsProviders (element "provider", attribute "class"), it gives the
 * options the build defaults of an existing project are computed with.
 */
package com.belretec.pb.ui.extensions;

import org.eclipse.core.resources.IProject;

public interface IWRBDPOptionsProvider {

	/** The build-defaults options for the project, or null when the provider has none. */
	String getBDPOptions(IProject project);
}
