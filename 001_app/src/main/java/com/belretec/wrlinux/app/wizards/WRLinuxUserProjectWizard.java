/*
 * Builds a project wizard that adds a build-specs page and, when the install registry yields more
 * than one platform across the listed platform types, a target OS page. createPageControls
 * restores saved page values and initializes the platform before the superclass builds the page
 * controls. doPerformFinish saves the build-specs page values after the superclass finishes. Build
 * defaults are only checked and looked up when the build-specs page exists. Configuration queries
 * fall back from real build specs to compiler-inspection configurations to "Default".
 */
package com.belretec.wrlinux.app.wizards;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.core.installregistry.WRInstallRegistryFactory;
import com.belretec.pb.core.api.build.WRBuildDefaultsManager;
import com.belretec.pb.core.api.project.IWRAttributesStore;
import com.belretec.pb.core.api.project.WRResourcePropertyManager;
import com.belretec.pb.core.project.extensions.WRPlatformManager;
import com.belretec.pb.ui.wizards.project.WRTargetOSWizardPage;
import com.belretec.pb.ui.wizards.project.WRUserProjectWizard;
import com.belretec.wrlinux.app.WRLinuxAppMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class WRLinuxUserProjectWizard extends WRUserProjectWizard {

	private WRLinuxSetupBuildSpecsPage fLinuxBuildSpecsPage;
	
	@Override
	protected int getLicenseOptions() {
		// Keeps every option bit from the superclass and also sets the value-2 bit: a parent value
		// of 1 gives 3, while 2 stays 2.
		return super.getLicenseOptions() | 2;
	}

	
	@Override
	protected boolean doPerformFinish() {
		// The superclass result is returned unchanged, and page values are saved whatever it is.
		boolean result = super.doPerformFinish();
		// A null control means the page's controls were never created, so there are no widget
		// values to save.
		if(fLinuxBuildSpecsPage != null && fLinuxBuildSpecsPage.getControl() != null) {
			fLinuxBuildSpecsPage.saveWidgetValues();
		}
		return result;
	}

	@Override
	protected void setPlatform(IWRInstallRegistry.IWRPlatform platform) {
		super.setPlatform(platform);
		if(fLinuxBuildSpecsPage != null) {
			// The sysroot group is turned on for whichever platform is set.
			fLinuxBuildSpecsPage.setShowSysrootGroup(true);
		}
	}
	
	protected void doCreateBuildSpecsPage() {
		fLinuxBuildSpecsPage = new WRLinuxSetupBuildSpecsPage("setupBuildSpecsPage"); //$NON-NLS-1$
		fLinuxBuildSpecsPage.setTitle(WRLinuxAppMessages.getString("WRLinuxAppSetupBuildSpecsPage_Build_Specs")); //$NON-NLS-1$
		fLinuxBuildSpecsPage.setDescription(WRLinuxAppMessages.getString("WRLinuxAppSetupBuildSpecsPage_Select_available_and_enabled_build_specs")); //$NON-NLS-1$
		addPage(fLinuxBuildSpecsPage);
	}
	
	protected void doCreateTargetOSPage() {
		// No target OS page is added in simple setup, without a default platform, or without
		// platform types.
		if(isSimpleSetup())
			return;
		IWRInstallRegistry.IWRPlatform defaultPlatform = getPlatform();
		if(defaultPlatform == null)
			return;
		List<String> platformTypes = getPlatformTypes();
		if(platformTypes == null || platformTypes.size() == 0)
			return;
		List<IWRInstallRegistry.IWRPlatform> allPlatforms = new ArrayList<IWRInstallRegistry.IWRPlatform>();
		Iterator<String> platformTypeIDs = platformTypes.iterator();
		while(platformTypeIDs.hasNext()) {
			String platformTypeID = platformTypeIDs.next();
			// Skips null or empty IDs and the "workbench" type, whatever its case.
			if(platformTypeID == null || platformTypeID.length() == 0 ||
					platformTypeID.toLowerCase().equals("".toLowerCase()) || //$NON-NLS-1$
					platformTypeID.toLowerCase().equals("workbench".toLowerCase()))	//$NON-NLS-1$
				continue;
			// Types that the platform manager does not know are skipped before the registry is
			// queried.
			if(WRPlatformManager.getInstance().getPlatformType(platformTypeID) == null)
				continue;
			IWRInstallRegistry.IWRPlatform[] platforms = WRInstallRegistryFactory.getInstance().getPlatforms(platformTypeID, null, false);
			// If the ID as given finds no platforms, the lookup is retried with the lowercased ID.
			if(platforms == null || platforms.length == 0) {
				platforms = WRInstallRegistryFactory.getInstance().getPlatforms(platformTypeID.toLowerCase(), null, false);
			}
			if(platforms == null || platforms.length == 0)
				continue;
			allPlatforms.addAll(Arrays.asList(platforms));
		}
		
        // The page is added only when there is a real choice: a single platform leaves nothing to
        // select.
        if(allPlatforms.size() > 1) {
        	fTargetOSPage = new WRTargetOSWizardPage("targetOperatingSystemPage", defaultPlatform, allPlatforms.toArray(new IWRInstallRegistry.IWRPlatform[allPlatforms.size()])); //$NON-NLS-1$
    	    addPage(fTargetOSPage);
        }
	}

	@Override
	public void createPageControls(Composite pageContainer) {
		// Restores the saved target OS selection first, so that the restored choice is the
		// platform passed to preInitPlatform.
		if(getTargetOSPage() != null) {
			getTargetOSPage().restoreWidgetValues();
			preInitPlatform(getTargetOSPage().getPlatform());
		}
		else {
			preInitPlatform(getPlatform());
		}
		if(fLinuxBuildSpecsPage != null) {
			fLinuxBuildSpecsPage.restoreWidgetValues();
		}
		// Runs before the superclass creates the controls, so the build-specs page already has its
		// sysroot setting when it is built.
		setPlatform(getPlatform());
        super.createPageControls(pageContainer);
	}

	protected boolean doCheckBuildDefaults() {
		// The OK flag is reset to true on each check and cleared only when there are no
		// attributes; without the page the check always passes.
		if(fLinuxBuildSpecsPage != null) {
			fLinuxBuildSpecsPage.setBuildDefaultsOk(true);
		}

		if(fLinuxBuildSpecsPage == null) {
			return true;
		}
		if(getAttributes().isEmpty()) {
			if(fLinuxBuildSpecsPage != null) {
				fLinuxBuildSpecsPage.setBuildDefaultsOk(false);
			}
			// Clearing fCanFinish keeps the wizard from finishing until the build defaults give
			// attributes.
			fCanFinish = false;
			return false;
		}
		return true;
	}

	@Override
	protected IWRAttributesStore getBuildDefaults(StringBuffer buildDefaults) {
		if(fLinuxBuildSpecsPage == null) {
			// Without the build-specs page, an empty store is returned and the superclass lookup
			// is skipped.
			return WRResourcePropertyManager.getEmptyAttributesStore();
		}
		
		return super.getBuildDefaults(buildDefaults);
	}
	
	public String getBuildDefaultsParams() {
		if(fLinuxBuildSpecsPage == null) {
			return null;
		}		
		String params = fLinuxBuildSpecsPage.getBDPOptionsCommandOnly();
		if(params != null) {
			// Trims and wraps the options in double quotes, so " -a b " becomes "-a b" with its
			// quotes.
			params = "\"" + params.trim() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return params;
	}
	
	public String[] getAvailableConfigs() {
		// Real build specs take priority; compiler-inspection configurations are used only when
		// there are none.
		String[] realBuildSpecs = WRBuildDefaultsManager.getRealBuildSpecs(getBuildInfo());
		if(realBuildSpecs.length > 0) {
			return realBuildSpecs;
		}
		String[] indexerSpecs = WRBuildDefaultsManager.getCompilerInspectionConfigurations(getPlatform());
		if(indexerSpecs.length > 0) {
			return indexerSpecs;
		}
		return new String[]{"Default"}; //$NON-NLS-1$
	}

	public String getActiveConfig() {
		String realDefaultBuildSpec = WRBuildDefaultsManager.getRealDefaultBuildSpec(getBuildInfo());
		// An empty default counts as missing, so the next source is tried.
		if(realDefaultBuildSpec != null && realDefaultBuildSpec.length() != 0) {
			return realDefaultBuildSpec;
		}
		String indexerDefaultSpec = WRBuildDefaultsManager.getCompilerInspectionDefaultConfiguration(getPlatform());
		if(indexerDefaultSpec != null && indexerDefaultSpec.length() != 0) {
			return indexerDefaultSpec;
		}
		return "Default"; //$NON-NLS-1$
	}
}
