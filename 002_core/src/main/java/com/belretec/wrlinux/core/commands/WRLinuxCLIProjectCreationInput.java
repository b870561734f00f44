/*
 * Creation input for command-line projects that turns a sysroot or platform-project setting into a
 * quoted build-defaults parameter string and picks the build configurations. The setters must run
 * before init, because init reads the package-mode flag when filtering build specs. init takes the
 * available and active configs from the real build specs, else from the compiler inspection
 * configurations, else a single Default config. The config getters return those choices and fall
 * back to the superclass when they are empty.
 */
package com.belretec.wrlinux.core.commands;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.pb.core.api.build.IWRBuildInterfaces;
import com.belretec.pb.core.api.build.WRBuildDefaultsManager;
import com.belretec.pb.core.api.project.WRAbstractProjectCreationInput;
import com.belretec.wrlinux.core.WRLinuxCorePlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * 
 * This class is used as input and config source for the WR Linux CLI project.
 * 
 * It overrides WRAbstractProjectCreationInput, so that this type of project can
 * be equipped with the specific settings according to CLI commands.
 * 
 */

public class WRLinuxCLIProjectCreationInput extends WRAbstractProjectCreationInput {
	private String fSysroot;
	private String[] fAvailableConfigs = null;
	private String fActiveConfig = null;
	private boolean fPkgMode;
	private String fPlatformProject;
	
	public boolean getCreateDefaultBuildTargets() {
		return true;
	}
	
	public String getBuildTargetToolName() {
		// Returns the first build tool key containing C-Linker whose tool can be fetched, or null
		// when none matches.
		String[] tools = fBuildInfo.keysBuildTool();
		for(int i = 0; i < tools.length; i++) {
			IWRBuildInterfaces.IBuildTool tool = getBuildInfo().fetchBuildTool(tools[i]);
			if(tool != null && tools[i].indexOf("C-Linker") != -1) //$NON-NLS-1$
				return tools[i];
		}
		return null;
	}
	
	public void setSysroot(String sysroot) {
		fSysroot = sysroot;
	}
	
	public void setPkgMode(boolean value) {
		fPkgMode = value;
	}
	
	public void setPlatformProject(String platformProjectRoot) {
		fPlatformProject = platformProjectRoot;
	}
	
	public String getBuildDefaultsParams() {
		if(!fPkgMode) {
			IEclipsePreferences prefs = WRLinuxCorePlugin.getPreferences();
			String sysrootValue = null;
			// Preference sysroots are a comma-separated list; an empty preference counts as none.
			String prefSysrootValue = prefs.get("sysroots", ""); //$NON-NLS-1$ //$NON-NLS-2$
			String params = "--with-workspace=" + ResourcesPlugin.getWorkspace().getRoot().getLocation(); //$NON-NLS-1$
			
			if (prefSysrootValue != null && prefSysrootValue.length() != 0) {
				sysrootValue = prefSysrootValue;
			}
			
			if (fSysroot != null && fSysroot.length() != 0) {
				if (sysrootValue != null && sysrootValue.length() !=0) {
					List<String> sysrootValues=Arrays.asList(sysrootValue.split(",")); //$NON-NLS-1$
					// The command's sysroot is appended only if it is not already listed, e.g.
					// preference a,b with sysroot c gives a,b,c, while sysroot b leaves a,b.
					if (! sysrootValues.contains(fSysroot)) {
						sysrootValue=sysrootValue + "," + fSysroot; //$NON-NLS-1$
					}
				} else {
				sysrootValue = fSysroot;
				}
			}
		
			if (sysrootValue != null && sysrootValue.length() != 0) {
				params += " --with-sysroot=" + sysrootValue; //$NON-NLS-1$
			}
			// The whole string is wrapped in double quotes, e.g. "--with-workspace=/ws
			// --with-sysroot=a,b".
			params = "\"" + params.trim() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
			
			return params;
		}
		else { 
			// In package mode only the platform project root is passed as the sysroot; preferences
			// and the workspace location are not used.
			String params = "--with-sysroot=" + fPlatformProject; //$NON-NLS-1$
			params = "\"" + params.trim() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
			
			return params;
		}
	}

	
	@Override
	public void init(String projectName, String externalProjectLocation,
			IProject oldProj, IWRInstallRegistry.IWRPlatform platform, String projectType) {
		super.init(projectName, externalProjectLocation, oldProj, platform, projectType);
		
		//reset available & active configurations
		fAvailableConfigs = null;
		// Cleared on every init so choices from an earlier init do not carry over.
		fActiveConfig = null;
		
		// get real build specs
		String[] realBuildSpecs = WRBuildDefaultsManager.getRealBuildSpecs(getBuildInfo());
		
		if (fPkgMode) {
			List<String> tweakedBsList = new ArrayList<String>();
			
			for (String bs : realBuildSpecs) {
				// Package mode drops the native-standard-native spec, and the first remaining spec
				// becomes the default, e.g. [native-standard-native, x, y] gives [x, y] with
				// default x.
				if (!bs.equals("native-standard-native")) { //$NON-NLS-1$
					tweakedBsList.add(bs);
				}
			}

			realBuildSpecs = tweakedBsList.toArray(new String[tweakedBsList.size()]);
			getBuildInfo().setBuildSpec(realBuildSpecs);
			if (realBuildSpecs.length > 0) {
				getBuildInfo().setDefaultBuildSpec(realBuildSpecs[0]);
			}
		}
		
		if (realBuildSpecs.length > 0) {
			// get real default build spec
			String realDefaultBuildSpec = WRBuildDefaultsManager.getRealDefaultBuildSpec(getBuildInfo());
	
			// Real specs are used only if a non-empty default exists; otherwise the compiler
			// inspection fallback below is tried.
			if (realDefaultBuildSpec != null && realDefaultBuildSpec.length() != 0) {
				fAvailableConfigs = realBuildSpecs;
				fActiveConfig = realDefaultBuildSpec;
			}
		}
		
		if (fAvailableConfigs == null || fActiveConfig == null) {
			// get indexer build specs
			String[] indexerSpecs = WRBuildDefaultsManager.getCompilerInspectionConfigurations(getPlatform());
			if (indexerSpecs.length > 0) {
				// get indexer default spec
				String indexerDefaultSpec = WRBuildDefaultsManager.getCompilerInspectionDefaultConfiguration(getPlatform());
				if (indexerDefaultSpec != null && indexerDefaultSpec.length() != 0) {
					fAvailableConfigs = indexerSpecs;
					fActiveConfig = indexerDefaultSpec;
				}
			}		
		}
	
		// Last resort, so both fields are non-null once init returns.
		if (fAvailableConfigs == null || fActiveConfig == null) {
			fAvailableConfigs = new String[]{"Default"}; //$NON-NLS-1$
			fActiveConfig = "Default"; //$NON-NLS-1$
		}
	}
	
	@Override
	public String[] getAvailableConfigs() {
		// Before init, or if the list is empty, the superclass value is used.
		if (fAvailableConfigs != null && fAvailableConfigs.length != 0) {
			return fAvailableConfigs;
		}
		
		return super.getAvailableConfigs();
	}
	
	@Override
	public String getActiveConfig() {
		if (fActiveConfig != null && fActiveConfig.length() != 0) {
			return fActiveConfig;
		}
		
		return super.getActiveConfig();
	}
}
