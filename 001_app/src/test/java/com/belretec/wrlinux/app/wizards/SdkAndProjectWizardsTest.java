/*
 * Drives the SDK import wizard and the application, user and sample project wizards in
 * non-blocking wizard dialogs. It checks what each one shows, what it adds to the "sysroots"
 * preference and the build specs of the projects it creates. Finish is refused by the licence, so
 * create() runs the project type's creation strategy directly, with the wizard as its input. The
 * @After method closes a dialog left open, clears the preference and deletes all projects.
 */
package com.belretec.wrlinux.app.wizards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

import com.belretec.core.installregistry.WRInstallRegistryFactory;
import com.belretec.core.installregistry.WindUtils;
import com.belretec.pb.core.api.project.WRProjectCreationStrategy;
import com.belretec.pb.core.api.project.WRResourcePropertyManager;
import com.belretec.pb.core.project.extensions.WRPlatformManager;
import com.belretec.pb.ui.wizards.project.WRProjectWizard;
import com.belretec.wrlinux.app.UI;
import com.belretec.wrlinux.core.WRLinuxCorePlugin;

public class SdkAndProjectWizardsTest {

	/** The stand-in platform's SDK, beside its SDK check script. */
	private static final String SDK = new File(WindUtils.expandPath(WRInstallRegistryFactory.getInstance().getDefaultPlatform("wrlinux"),
			"$WIND_LINUX_SDK_VALIDATE")).getParent() + "/sdk";

	/**
	 * Set by open() and read in clean(). Every test opens a dialog, and getShell() is null once
	 * the dialog has been closed, so only a dialog still open is closed.
	 */
	private WizardDialog fDialog;

	@After
	public void clean() throws CoreException {
		if (fDialog.getShell() != null)
			fDialog.close();
		WRLinuxCorePlugin.getPreferences().remove("sysroots");
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			p.delete(true, true, null);
	}

	/**
	 * The generic return hands back the caller's own wizard type, so wizard-specific getters need
	 * no cast.
	 */
	private <W extends IWorkbenchWizard> W open(W wizard) {
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		fDialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		fDialog.setBlockOnOpen(false);
		fDialog.open();
		return wizard;
	}

	/** Creates the project as Finish does behind the licence: the type's strategy with the wizard as input. */
	private static IProject create(WRProjectWizard wizard, String name) {
		// The name goes into the first text field of page "creationPage"; the strategy then reads
		// it from the wizard it gets as input.
		UI.setText(wizard.getPage("creationPage").getControl(), name);
		// The strategy comes from the wizard's project type under the "wrlinux" platform.
		// doPerform with null arguments returns the created project.
		WRProjectCreationStrategy strategy = WRPlatformManager.getInstance().getProjectType("wrlinux", wizard.getProjectType())
				.getProjectCreationStrategy();
		strategy.setInput(wizard);
		return strategy.doPerform(null, null);
	}

	private static String buildSpecs(IProject project) {
		return WRResourcePropertyManager.getInstance().getAttributes(project).getAttribute("BuildSpecs");
	}

	private WRLinuxImportSDKWizardPage openImportWizard() throws CoreException {
		open((IWorkbenchWizard) PlatformUI.getWorkbench().getImportWizardRegistry()
				.findWizard("com.belretec.wrlinux.app.wizards.WRLinuxImportSDKWizard").createWizard());
		// Right after opening, the current page is the import wizard's first page.
		return (WRLinuxImportSDKWizardPage) fDialog.getCurrentPage();
	}

	@Test
	public void importWizardShowsTheSdkAndAddsIt() throws CoreException {
		WRLinuxCorePlugin.getPreferences().put("sysroots", "/a");
		WRLinuxImportSDKWizardPage page = openImportWizard();
		// Setting the directory makes the page read the SDK; its values then appear among the
		// page's labels.
		page.fSDKDirField.setText(SDK);
		String shown = UI.texts(page.getControl());
		assertTrue(shown, shown.contains("4.0.1") && shown.contains("qemux86-64") && shown.contains("glibc_small"));
		UI.press(fDialog.getShell(), IDialogConstants.FINISH_ID);
		// Finish appends the imported SDK after the existing entry, so "/a" becomes "/a,<SDK>".
		assertEquals("/a," + SDK, WRLinuxCorePlugin.getPreferences().get("sysroots", null));
	}

	@Test
	public void withoutACheckScriptTheImportWizardReadsTheSdkMakefileEmptyValuesIncluded() throws Exception {
		// A temporary SDK made of a sysroots folder and a Makefile whose TARGET_ROOTFS has no
		// value. The page must still complete and show the board value.
		File sdk = Files.createTempDirectory("sdk").toFile();
		new File(sdk, "sysroots").mkdir();
		Files.writeString(new File(sdk, "Makefile").toPath(), "PACKAGE_VERSION = 4.0\nTARGET_BOARD = qemuarm\nTARGET_ROOTFS =\n");
		WRLinuxImportSDKWizardPage page = openImportWizard();
		// The page's private flag is switched off through reflection, so it reads the Makefile
		// instead of running a check script.
		Field script = WRLinuxImportSDKWizardPage.class.getDeclaredField("fUseSDKCheckScript");
		script.setAccessible(true);
		script.set(page, false); // a platform that names no SDK check script
		page.fSDKDirField.setText(sdk.getPath());
		assertTrue(page.isPageComplete());
		assertTrue(UI.texts(page.getControl()).contains("qemuarm"));
	}

	@Test
	public void applicationWizardComputesBuildDefaultsFromTheSysroots() {
		WRLinuxCorePlugin.getPreferences().put("sysroots", SDK);
		WRLinuxApplicationProjectWizard wizard = open(new WRLinuxApplicationProjectWizard());
		WizardPage page = (WizardPage) wizard.getPage("setupBuildSpecsPage");
		fDialog.showPage(page);
		// With the preference holding only SDK, the one build spec equals the last segment of the
		// SDK path, "sdk".
		assertArrayEquals(new String[] { "sdk" }, wizard.getBuildInfo().getBuildSpecs());
		UI.selectRow(page.getControl(), 0);
		// Removing the only row leaves no sysroot. This sets an error message and stops Finish.
		// Defaults then reloads the list from the preference, which clears the error.
		UI.press(page.getControl(), 1026); // Remove: no sysroot, no build defaults
		assertNotNull(page.getErrorMessage());
		assertFalse(wizard.canFinish());
		UI.press(page.getControl(), 1029); // Defaults: the preference's list again
		assertNull(page.getErrorMessage());
		// performFinish returns false because the licence check refuses. The project is then made
		// through create and still gets the "sdk" spec.
		assertFalse(wizard.performFinish()); // the licence refuses
		assertEquals("sdk", buildSpecs(create(wizard, "p")));
	}

	@Test
	public void userWizardBuildsWithItsConfigurations() {
		WRLinuxUserProjectWizard wizard = open(new WRLinuxUserProjectWizard());
		assertNull(wizard.getTargetOSPage()); // one platform installed
		fDialog.showPage(wizard.getPage("setupBuildSpecsPage"));
		// Before the preference is set, only "Default" is offered. Pressing 1029 after setting it
		// reloads the configurations, so "sdk" becomes the only one and the active one.
		assertArrayEquals(new String[] { "Default" }, wizard.getAvailableConfigs());
		WRLinuxCorePlugin.getPreferences().put("sysroots", SDK);
		UI.press(fDialog.getShell(), 1029);
		assertArrayEquals(new String[] { "sdk" }, wizard.getAvailableConfigs());
		assertEquals("sdk", wizard.getActiveConfig());
		assertEquals("sdk", buildSpecs(create(wizard, "p")));
	}

	@Test
	public void sampleWizardCopiesTheSampleWithTheSysrootsBuildDefaults() {
		WRLinuxCorePlugin.getPreferences().put("sysroots", SDK);
		// Creates the project through the sample wizard's strategy. The sample's hello.c must be
		// copied in, and the build spec must come from the sysroot.
		IProject project = create(open(new WRLinuxSampleProjectWizard()), "p");
		assertTrue(project.getFile("hello.c").exists());
		assertEquals("sdk", buildSpecs(project));
	}
}
