// Stand-in for the host IDE's new-project wizard: a target-OS page and a creation page; Finish
// creates the project through the strategy of the wizard's project type, with the wizard as input.
package com.belretec.pb.ui.wizards.project;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.core.installregistry.WRInstallRegistryFactory;
import com.belretec.core.license.LicenseUtility;
import com.belretec.core.license.interfaces.ILicenseLease;
import com.belretec.pb.core.api.build.IWRBuildInterfaces;
import com.belretec.pb.core.api.build.WRBuildDefaultsManager;
import com.belretec.pb.core.api.build.WRBuildInfo;
import com.belretec.pb.core.api.project.IWRAttributesStore;
import com.belretec.pb.core.api.project.IWRProjectCreationInput;
import com.belretec.pb.core.api.project.WRProjectCreationStrategy;
import com.belretec.pb.core.project.extensions.WRPlatformManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.FrameworkUtil;

public class WRProjectWizard extends Wizard implements INewWizard, IWRProjectCreationInput {

	protected WRTargetOSWizardPage fTargetOSPage;
	protected WRProjectCreationWizardPage fCreationPage;
	/** The project Finish created, null before. */
	protected IProject fNewProject;
	private final WRBuildInfo fBuildInfo = new WRBuildInfo();

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("New Project"); //$NON-NLS-1$
		setNeedsProgressMonitor(true);
		IDialogSettings settings = PlatformUI.getDialogSettingsProvider(FrameworkUtil.getBundle(WRProjectWizard.class)).getDialogSettings();
		String section = getClass().getName();
		setDialogSettings(settings.getSection(section) != null ? settings.getSection(section) : settings.addNewSection(section));
	}

	/** The id of the wizard's project type: the type declared with this wizard's id (org.eclipse.ui.newWizards). */
	public String getProjectType() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		for (Class<?> c = getClass(); c != WRProjectWizard.class; c = c.getSuperclass())
			for (IConfigurationElement wizard : registry.getConfigurationElementsFor("org.eclipse.ui.newWizards")) //$NON-NLS-1$
				if (c.getName().equals(wizard.getAttribute("class"))) //$NON-NLS-1$
					for (IConfigurationElement type : registry.getConfigurationElementsFor("com.belretec.stubs.projectTypes")) //$NON-NLS-1$
						if (wizard.getAttribute("id").equals(type.getAttribute("wizard"))) //$NON-NLS-1$ //$NON-NLS-2$
							return type.getAttribute("id"); //$NON-NLS-1$
		return null;
	}

	/** The wizard's project type on the platform chosen on the target-OS page, null if there is none. */
	protected WRPlatformManager.WRProjectType getProjectTypeType() {
		IWRInstallRegistry.IWRPlatform platform = getPlatform();
		return platform == null ? null : WRPlatformManager.getInstance().getProjectType(platform.getSubType(), getProjectType());
	}

	/** A new creation strategy of the project type with this wizard as its input, or null. */
	protected WRProjectCreationStrategy getProjectCreationStrategy() {
		WRPlatformManager.WRProjectType type = getProjectTypeType();
		WRProjectCreationStrategy strategy = type == null ? null : type.getProjectCreationStrategy();
		if (strategy != null)
			strategy.setInput(this);
		return strategy;
	}

	/** The licence option flags that the wizard's project kind needs. */
	protected int getLicenseOptions() {
		return 0;
	}

	protected boolean supportsLinkedFolderCreation() {
		return true;
	}

	@Override
	public void addPages() {
		createPages();
	}

	public void createPages() {
		doCreateTargetOSPage();
		doCreateCreationPage();
		doCreateBuildSupportPage();
		doCreateBuildDefaultsPage();
		doCreateBuildSpecsPage();
		doCreateBuildTargetsPage();
		doCreateLinkPage();
	}

	protected void doCreateTargetOSPage() {
		fTargetOSPage = new WRTargetOSWizardPage("targetOSPage"); //$NON-NLS-1$
		addPage(fTargetOSPage);
	}

	protected void doCreateCreationPage() {
		fCreationPage = new WRProjectCreationWizardPage("creationPage"); //$NON-NLS-1$
		addPage(fCreationPage);
	}

	// The build pages of the host's build system: no build tools are installed outside the host.
	protected void doCreateBuildSupportPage() {
	}

	protected void doCreateBuildDefaultsPage() {
	}

	protected void doCreateBuildSpecsPage() {
	}

	protected void doCreateBuildTargetsPage() {
	}

	protected void doCreateLinkPage() {
	}

	@Override
	public boolean performFinish() {
		return doPerformFinish();
	}

	/** Creates the project behind the licence check; a refusal or failure shows on the current page. */
	protected boolean doPerformFinish() {
		ILicenseLease lease = LicenseUtility.checkOptions(getLicenseOptions(), getProjectType());
		if (!lease.isOk())
			return showError(lease.getMessage());
		WRProjectCreationStrategy strategy = getProjectCreationStrategy();
		if (strategy == null)
			return showError("The platform has no project type " + getProjectType() + "."); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			getContainer().run(false, true, monitor -> {
				try {
					fNewProject = strategy.perform(null, monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				}
			});
		} catch (InvocationTargetException e) {
			return showError(e.getCause().getMessage());
		} catch (InterruptedException e) {
			return false;
		}
		return fNewProject != null;
	}

	private boolean showError(String message) {
		((WizardPage) getContainer().getCurrentPage()).setErrorMessage(message);
		return false;
	}

	public IProject getProject() {
		return fNewProject;
	}

	public String getProjectName() {
		return fCreationPage.getProjectName();
	}

	public IProject getProjectHandle() {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(getProjectName());
	}

	public IPath getProjectLocation() {
		return fCreationPage == null || fCreationPage.useDefaults() ? null : fCreationPage.getLocationPath();
	}

	public IWRInstallRegistry.IWRPlatform getPlatform() {
		if (fTargetOSPage != null)
			return fTargetOSPage.getPlatform();
		if (fPlatform == null) {
			IWRInstallRegistry.IWRPlatform[] installed = WRInstallRegistryFactory.getInstance().getPlatforms(null, null, true);
			fPlatform = installed.length > 0 ? installed[0] : null;
		}
		return fPlatform;
	}

	public String getImportDirectory() {
		return null;
	}

	public IWRBuildInterfaces.IBuildInfo getBuildInfo() {
		return fBuildInfo;
	}

	// Platform and build defaults of the wizards with a build-specs page

	/** Set when the build defaults allow Finish. */
	protected boolean fCanFinish = true;
	private IWRInstallRegistry.IWRPlatform fPlatform;
	private IWRAttributesStore fBuildDefaults;

	public WRTargetOSWizardPage getTargetOSPage() {
		return fTargetOSPage;
	}

	/** The platform the wizard starts with, before its pages are created. */
	protected void preInitPlatform(IWRInstallRegistry.IWRPlatform platform) {
		fPlatform = platform;
	}

	protected void setPlatform(IWRInstallRegistry.IWRPlatform platform) {
		fPlatform = platform;
	}

	/** Whether the wizard runs without its optional pages. */
	protected boolean isSimpleSetup() {
		return false;
	}

	/** The types of the installed platforms. */
	protected List<String> getPlatformTypes() {
		List<String> types = new ArrayList<String>();
		for (IWRInstallRegistry.IWRPlatform p : WRInstallRegistryFactory.getInstance().getPlatforms(null, null, true))
			if (!types.contains(p.getType()))
				types.add(p.getType());
		return types;
	}

	/** The options the build defaults are computed with, null for none. */
	public String getBuildDefaultsParams() {
		return null;
	}

	/** Sets the build defaults; null has them computed again. */
	public void setBuildDefaults(IWRAttributesStore buildDefaults) {
		fBuildDefaults = buildDefaults;
	}

	/** The build defaults computed from getBuildDefaultsParams(); a line per build spec goes to the buffer. */
	protected IWRAttributesStore getBuildDefaults(StringBuffer buildDefaults) {
		return WRBuildDefaultsManager.getBuildDefaults(getBuildDefaultsParams(), buildDefaults);
	}

	/** The build defaults, computed (and their build specs put in the build info) when not set. */
	public IWRAttributesStore getAttributes() {
		if (fBuildDefaults == null) {
			fBuildDefaults = getBuildDefaults(new StringBuffer());
			WRBuildInfo computed = new WRBuildInfo(fBuildDefaults);
			fBuildInfo.setBuildSpec(computed.getBuildSpecs());
			fBuildInfo.setDefaultBuildSpec(computed.getDefaultBuildSpec());
		}
		return fBuildDefaults;
	}

	/** Whether the build defaults allow Finish; may clear fCanFinish. */
	protected boolean doCheckBuildDefaults() {
		return true;
	}

	/** Computes the build defaults when needed and checks them. */
	public boolean checkBuildDefaults() {
		getAttributes();
		fCanFinish = true;
		return doCheckBuildDefaults();
	}

	@Override
	public boolean canFinish() {
		return fCanFinish && super.canFinish();
	}
}
