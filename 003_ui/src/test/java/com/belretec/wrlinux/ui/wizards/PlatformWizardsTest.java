/*
 * Exercises the New and Import platform project wizards. The registered wizards refuse to finish
 * with a licence message, while test subclasses call the creation strategy and the post-finish
 * step directly to create or import real projects. createConfigured is also how other UI tests
 * obtain a configured project: it opens the wizard in a non-blocking dialog, creates and
 * configures the project, and closes the dialog. The configure script's variable is swapped
 * through StandInPlatform.setVariable and restored in finally.
 */
package com.belretec.wrlinux.ui.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.junit.After;
import org.junit.Test;

import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;
import com.belretec.wrlinux.core.rpm.StandInPlatform;

/** The New and Import platform project wizards: licence refusal, then creation and import behind it. */
public class PlatformWizardsTest {

	@After
	public void deleteProjects() throws CoreException {
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			p.delete(true, true, null);
	}

	/** Opens the wizard in a dialog that does not block; the caller closes it. */
	static WizardDialog open(IWizard wizard) {
		// Opening the dialog creates the page controls, so the tests can read page fields and
		// error messages afterwards. setBlockOnOpen(false) makes open return at once.
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	static IWizard registered(IWizardDescriptor descriptor) throws CoreException {
		// The cast throws if the registered wizard is not a WRLinuxWizard. init is given an empty
		// selection, as from a bare workbench.
		IWizard wizard = descriptor.createWizard();
		((WRLinuxWizard) wizard).init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		return wizard;
	}

	/** The platform wizard with a fixed project name and the creation behind the licence check. */
	static class Behind extends WRLinuxPlatformProjectWizard {
		/**
		 * Returned by getProjectName in place of the name the wizard's page would give.
		 */
		private final String fName;

		Behind(String name) {
			fName = name;
			init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		}

		@Override
		public String getProjectName() {
			return fName;
		}

		/**
		 * Skips performFinish and its licence refusal. fNewProject is set before
		 * doPerformPostFinish so that the post-finish step and getProject see the created project;
		 * the returned flag reports success.
		 */
		boolean create() {
			fNewProject = getProjectCreationStrategy().doPerform(null, new NullProgressMonitor());
			return doPerformPostFinish(false);
		}
	}

	/** Creates and configures a platform project as the New wizard does behind the licence. */
	public static IProject createConfigured(String name) {
		Behind wizard = new Behind(name);
		WizardDialog dialog = open(wizard);
		try {
			// A failed configure fails the calling test, and finally still closes the dialog.
			assertTrue(wizard.create());
			return wizard.getProject();
		} finally {
			dialog.close();
		}
	}

	@Test
	public void aConfigureThatCannotRunIsShownOnThePageAndTheProjectRemoved() throws Exception {
		// With the configure script pointing at a missing path, creation fails, the page's error
		// names that path, and the project is removed.
		String old = StandInPlatform.setVariable("WIND_LINUX_CONFIGURE", "/nonexistent/configure");
		Behind wizard = new Behind("bad");
		WizardDialog dialog = open(wizard);
		try {
			assertFalse(wizard.create());
			String error = ((WizardPage) wizard.getPage("creationPage")).getErrorMessage();
			assertTrue(error, error.contains("/nonexistent/configure"));
		} finally {
			dialog.close();
			StandInPlatform.setVariable("WIND_LINUX_CONFIGURE", old);
		}
		assertFalse(wizard.getProject().exists());
	}

	@Test
	public void newWizardIsRefusedThenCreatesAndConfigures() throws Exception {
		IWizard wizard = registered(PlatformUI.getWorkbench().getNewWizardRegistry()
				.findWizard("com.belretec.wrlinux.ui.wizards.WRLinuxPlatformProjectWizard"));
		WizardDialog dialog = open(wizard);
		assertFalse(wizard.performFinish());
		assertTrue(((WizardPage) dialog.getCurrentPage()).getErrorMessage().contains("licence"));
		dialog.close();

		IProject project = createConfigured("plat1");
		assertEquals("PlatformProject", WRProjectPropertyManager.getInstance().getProjectType(project));
		File root = new WRLinuxProjectAttributes(project).getRootDir().toFile();
		// The build root is named after the project plus _build, so plat1 gives plat1_build.
		assertEquals("plat1_build", root.getName());
		assertTrue(new File(root, "conf").isDirectory());
		assertTrue(new File(root, ".workbench.properties").isFile());
	}

	/** The import wizard with the import behind the licence check. */
	static class ImportBehind extends WRLinuxImportWizard {
		boolean create() {
			fNewProject = getProjectCreationStrategy().doPerform(null, new NullProgressMonitor());
			return doPerformPostFinish(true);
		}
	}

	@Test
	public void importWizardIsRefusedThenNamesValidatesAndImports() throws Exception {
		IWizard registered = registered(PlatformUI.getWorkbench().getImportWizardRegistry()
				.findWizard("com.belretec.wrlinux.ui.wizards.WRLinuxImportWizard"));
		WizardDialog dialog = open(registered);
		assertFalse(registered.performFinish());
		assertTrue(((WizardPage) dialog.getCurrentPage()).getErrorMessage().contains("licence"));
		dialog.close();

		// The folder to import is a sibling of the workspace root folder, outside the workspace.
		File dir = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().getParentFile(), "imp1");
		new File(dir, "conf").mkdirs();
		Files.write(new File(dir, ".workbench.properties").toPath(), List.of("ARCH=arm", "BuildTarget.Name=alpha"));
		ImportBehind wizard = new ImportBehind();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		dialog = open(wizard);
		try {
			// The parent folder has no conf below it, so the page stays incomplete; the folder
			// itself has one, and the project name becomes the folder name plus -import.
			wizard.getImportPage().fProjectFileNameField.setText(dir.getParent());
			assertFalse(wizard.getImportPage().isPageComplete()); // no conf below
			wizard.getImportPage().fProjectFileNameField.setText(dir.getPath());
			assertTrue(wizard.getImportPage().isPageComplete());
			assertEquals("imp1-import", wizard.getProjectName());
			assertTrue(wizard.create());
		} finally {
			dialog.close();
		}
		WRLinuxProjectAttributes attr = new WRLinuxProjectAttributes(wizard.getProject());
		// The imported project uses the chosen folder itself as its build root.
		assertEquals(dir.getPath(), attr.getRootDir().toOSString());
		assertTrue(attr.isConfigured());
		assertTrue(new File(dir, ".Makefile.wr").isFile()); // laid out by configure --import
		// the folder keeps its own settings
		assertEquals("alpha", WRProjectPropertyManager.getInstance().getBuildTargets(wizard.getProject()).get(0).getName());
	}
}
