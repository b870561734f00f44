/*
 * Stand-in for the host IDE's build info: the build settings of a project, read from and written
 * to its attribute store. No build tools are installed outside the host IDE.
 */
package com.belretec.pb.core.api.build;

import com.belretec.pb.core.api.project.IWRAttributesStore;

public class WRBuildInfo implements IWRBuildInterfaces.IBuildInfo {

	private static final String[] KEYS = { "BuildCommand", "RefreshType", "BuildRule", "RebuildRule", "CleanRule", "BuildSpecs", "DefaultBuildSpec" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	private final String[] fValues = new String[KEYS.length];

	public WRBuildInfo() {
	}

	public WRBuildInfo(IWRAttributesStore store) {
		for (int i = 0; i < KEYS.length; i++)
			fValues[i] = store.getAttribute(KEYS[i]);
	}

	public IWRAttributesStore saveBuildInfo(IWRAttributesStore store) {
		for (int i = 0; i < KEYS.length; i++)
			store.setAttribute(KEYS[i], fValues[i]);
		return store;
	}

	private String get(int i) {
		return fValues[i] == null ? "" : fValues[i]; //$NON-NLS-1$
	}

	public String getBuildCommand() {
		return get(0);
	}

	public void setBuildCommand(String command) {
		fValues[0] = command;
	}

	public int getRefreshType() {
		return fValues[1] == null ? 0 : Integer.parseInt(fValues[1]);
	}

	public void setRefreshType(int type) {
		fValues[1] = String.valueOf(type);
	}

	public String getUserBuildRule() {
		return get(2);
	}

	public void setUserBuildRule(String rule) {
		fValues[2] = rule;
	}

	public String getUserRebuildRule() {
		return get(3);
	}

	public void setUserRebuildRule(String rule) {
		fValues[3] = rule;
	}

	public String getUserCleanRule() {
		return get(4);
	}

	public void setUserCleanRule(String rule) {
		fValues[4] = rule;
	}

	public String[] getBuildSpecs() {
		return fValues[5] == null || fValues[5].isEmpty() ? new String[0] : fValues[5].split(","); //$NON-NLS-1$
	}

	public void setBuildSpec(String[] specs) {
		fValues[5] = String.join(",", specs); //$NON-NLS-1$
	}

	public String getDefaultBuildSpec() {
		return fValues[6];
	}

	public void setDefaultBuildSpec(String spec) {
		fValues[6] = spec;
	}

	public String[] keysBuildTool() {
		return new String[0];
	}

	public IWRBuildInterfaces.IBuildTool fetchBuildTool(String name) {
		return null;
	}
}
