/*
 * Customizes the generic project wizard for application projects by inserting a build-spec page,
 * which carries a sysroot chooser, between the creation page and the build-targets page. Saved
 * values are restored into the target OS page and the build-spec page before any controls are
 * built. The build-spec page then decides whether build defaults count as valid and supplies the
 * quoted parameter string.
 */
package com.belretec.wrlinux.app.wizards;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.pb.core.api.project.IWRAttributesStore;
import com.belretec.pb.core.api.project.WRResourcePropertyManager;
import com.belretec.pb.ui.wizards.project.WRProjectWizard;
import com.belretec.wrlinux.app.WRLinuxAppMessages;

import org.eclipse.swt.widgets.Composite;

public class WRLinuxApplicationProjectWizard extends WRProjectWizard {
	
	private WRLinuxSetupBuildSpecsPage fLinuxBuildSpecsPage;
	
	@Override
	protected int getLicenseOptions() {
		int iFlags = super.getLicenseOptions();        
        // Adds bit value 2 to whatever license flags the superclass returns, keeping the bits it
        // already set.
        iFlags |= 2;
        return iFlags;
	}
	
	@Override
	protected boolean doPerformFinish() {
		boolean result = super.doPerformFinish();
		
		// The page's control exists only after createPageControls has run, so values are saved
		// only for a page that was actually built.
		if (fLinuxBuildSpecsPage != null && fLinuxBuildSpecsPage.getControl() != null) {
			fLinuxBuildSpecsPage.saveWidgetValues();
		}
		return result;
	}
	
	protected void setPlatform(IWRInstallRegistry.IWRPlatform platform) {
		super.setPlatform(platform);
		if (fLinuxBuildSpecsPage != null) {
			// Runs on every platform change, including the one from createPageControls; the page
			// ignores the call while its group is already shown.
			fLinuxBuildSpecsPage.setShowSysrootGroup(true);
		}
	}
	
	public void createPages() {
		// Pages are added in the order the user steps through them: target OS, creation, build
		// specs, then build targets.
		doCreateTargetOSPage();
		
		doCreateCreationPage();
		
		fLinuxBuildSpecsPage = new WRLinuxSetupBuildSpecsPage("setupBuildSpecsPage"); //$NON-NLS-1$
		fLinuxBuildSpecsPage.setTitle(WRLinuxAppMessages.getString("WRLinuxAppSetupBuildSpecsPage_Build_Specs")); //$NON-NLS-1$
		fLinuxBuildSpecsPage.setDescription(WRLinuxAppMessages.getString("WRLinuxAppSetupBuildSpecsPage_Select_available_and_enabled_build_specs")); //$NON-NLS-1$
		addPage(fLinuxBuildSpecsPage);
	
		doCreateBuildTargetsPage();
	}

	public void createPageControls(Composite pageContainer) {
		// Pre-init the platform to the saved page value
		if (getTargetOSPage() != null) {
			getTargetOSPage().restoreWidgetValues();  
			preInitPlatform(getTargetOSPage().getPlatform());
		} else {
			preInitPlatform(getPlatform());
		}
		
		if (fLinuxBuildSpecsPage != null) {
			// Fills the sysroot folder list from preferences before any page controls exist.
			fLinuxBuildSpecsPage.restoreWidgetValues();
		}
		
		setPlatform(getPlatform());	
		
		super.createPageControls(pageContainer); 
	}

	protected boolean doCheckBuildDefaults() {
		if (fLinuxBuildSpecsPage != null) {
			// Clears any earlier error on the page before the check runs again.
			fLinuxBuildSpecsPage.setBuildDefaultsOk(true);
		}
		
		if (fLinuxBuildSpecsPage == null) {
			return true;
		}
		
		// Empty attributes put the page into its error state and block Finish through fCanFinish.
		if (getAttributes().isEmpty()) {
			if (fLinuxBuildSpecsPage != null) {
				fLinuxBuildSpecsPage.setBuildDefaultsOk(false);
			}
			fCanFinish = false;
			return false;
		}
		
		return true;
	}
	
	protected IWRAttributesStore getBuildDefaults(StringBuffer buildDefaults) {
		if (fLinuxBuildSpecsPage == null) {
			return WRResourcePropertyManager.getEmptyAttributesStore();
		} else {
			return super.getBuildDefaults(buildDefaults);
		}		
	}
	
	public String getBuildDefaultsParams() {
		if (fLinuxBuildSpecsPage == null) {
			return null;
		}
		
		String params = fLinuxBuildSpecsPage.getBDPOptionsCommandOnly();
		if (params != null) {
			// Trims and wraps the options in double quotes, so --with-workspace=/ws followed by a
			// space becomes "--with-workspace=/ws"; null is passed through unchanged.
			params = "\"" + params.trim() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return params;
	}
}
