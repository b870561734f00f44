/*
 * Stand-in for the host IDE's user-defined project wizard: a project wizard whose project builds
 * with its available build configurations, the active one first.
 */
package com.belretec.pb.ui.wizards.project;

public class WRUserProjectWizard extends WRProjectWizard {

	/** The build configurations the project can be built with. */
	public String[] getAvailableConfigs() {
		return getBuildInfo().getBuildSpecs();
	}

	public String getActiveConfig() {
		return getBuildInfo().getDefaultBuildSpec();
	}

	/** Checks the build defaults and makes the configurations the project's build specs. */
	@Override
	public boolean checkBuildDefaults() {
		boolean ok = super.checkBuildDefaults();
		String[] configs = getAvailableConfigs();
		String active = getActiveConfig();
		getBuildInfo().setBuildSpec(configs);
		getBuildInfo().setDefaultBuildSpec(active);
		return ok;
	}
}
