/*
 * Deletes platform projects through the Project Explorer's Delete handler, answering its
 * confirmation dialog with each combination of the two check boxes, and checks what stays on disk.
 * One case first removes the runtime makefile. Another test checks that the main menu's Build
 * Project builds only the project selected last. Dialogs are answered by a timer callback queued
 * before the blocking action, waits reuse FSTreeTest.spin, projects come from
 * PlatformWizardsTest.createConfigured, and every project is deleted after each test.
 */
package com.belretec.wrlinux.ui.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.After;
import org.junit.Test;

import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;
import com.belretec.wrlinux.ui.fstree.FSTreeTest;
import com.belretec.wrlinux.ui.wizards.PlatformWizardsTest;

/** Edit > Delete on a platform project in the Project Explorer (keep files, delete contents, delete all), and the main
 * menu's Build Project on the Project Explorer's selection. */
public class DeletePlatformProjectTest {

	@After
	public void deleteProjects() throws CoreException {
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			p.delete(true, true, null);
	}

	/**
	 * Walks the widget tree depth-first and acts on buttons that have the style bit and, when text
	 * is given, contain it. With checks, the shared counter index[0] advances for each matching
	 * button in walk order, and a button is selected only where its entry is true; there must be
	 * no more matching buttons than entries. Without checks, every match is selected, and the
	 * event is sent by hand because setSelection fires none.
	 */
	static void click(Control c, int style, String text, boolean[] checks, int[] index) {
		if (c instanceof Button && (c.getStyle() & style) != 0 && (text == null || ((Button) c).getText().contains(text))) {
			Button b = (Button) c;
			if (checks == null || checks[index[0]++]) {
				b.setSelection(true);
				b.notifyListeners(SWT.Selection, new Event());
			}
		} else if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				click(child, style, text, checks, index);
	}

	/** Runs the Project Explorer's Delete on the project, answering the dialog with the two boxes. */
	static IProject delete(IProject project, boolean contents, boolean all) throws Exception {
		CommonNavigator explorer = (CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER);
		explorer.selectReveal(new StructuredSelection(project));
		IAction[] delete = new IAction[1];
		// After the selection, the Delete handler switches to the platform project action, so the
		// test polls until it has done so.
		FSTreeTest.spin(5000, () -> (delete[0] = explorer.getViewSite().getActionBars()
				.getGlobalActionHandler(ActionFactory.DELETE.getId())) instanceof WRLinuxDeletePlatformProjectAction);
		Display display = Display.getCurrent();
		display.timerExec(300, () -> {
			// In walk order, the first check box takes contents and the second takes all; Yes is
			// then pressed.
			click(display.getActiveShell(), SWT.CHECK, null, new boolean[] { contents, all }, new int[1]);
			click(display.getActiveShell(), SWT.PUSH, "Yes", null, null);
		});
		delete[0].run();
		// Deletion may end in the background, so the test waits up to 60 s for the project to
		// disappear.
		FSTreeTest.spin(60000, () -> !project.exists());
		assertFalse(project.exists());
		return project;
	}

	@Test
	public void deleteKeepsFilesDeletesContentsOrRunsMakeDelete() throws Exception {
		IProject keep = PlatformWizardsTest.createConfigured("del1");
		File keepDir = keep.getLocation().toFile();
		delete(keep, false, false);
		// With neither box checked, only the workspace project goes and its folder stays.
		assertTrue(keepDir.isDirectory());

		IProject contents = PlatformWizardsTest.createConfigured("del2");
		File contentsDir = contents.getLocation().toFile();
		File root = new WRLinuxProjectAttributes(contents).getRootDir().toFile();
		delete(contents, true, false);
		// Deleting contents removes the project folder, yet the build root's conf survives, so the
		// build root lies outside that folder.
		assertFalse(contentsDir.exists());
		assertTrue(new File(root, "conf").isDirectory());

		IProject all = PlatformWizardsTest.createConfigured("del3");
		root = new WRLinuxProjectAttributes(all).getRootDir().toFile();
		delete(all, false, true);
		assertEquals(0, root.list().length); // make delete emptied the build directory
	}

	@Test
	public void buildProjectOfTheMainMenuBuildsTheProjectSelectedLast() throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription description = workspace.getDescription();
		description.setAutoBuilding(false); // Build Project is offered only without automatic builds
		workspace.setDescription(description);
		try {
			// beta is selected first and alpha last, so only alpha's folder should receive a
			// build.log.
			IProject[] projects = { PlatformWizardsTest.createConfigured("beta"), PlatformWizardsTest.createConfigured("alpha") };
			CommonNavigator explorer = (CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER);
			explorer.selectReveal(new StructuredSelection(projects[0]));
			explorer.selectReveal(new StructuredSelection(projects[1]));
			Menu menuBar = explorer.getSite().getShell().getMenuBar();
			for (MenuItem menu : menuBar.getItems())
				if (menu.getText().replace("&", "").equals("Project")) {
					// SWT.Show is sent first so the menu refreshes its contributed items before
					// Build Project is looked up by its label without mnemonics.
					menu.getMenu().notifyListeners(SWT.Show, new Event());
					for (MenuItem item : menu.getMenu().getItems())
						if (item.getText().replace("&", "").startsWith("Build Project"))
							item.notifyListeners(SWT.Selection, new Event());
				}
			File[] logs = { projects[0].getLocation().append("build.log").toFile(), projects[1].getLocation().append("build.log").toFile() };
			// The test waits up to 30 s for either build.log.
			FSTreeTest.spin(30000, () -> logs[0].exists() || logs[1].exists());
			assertFalse(logs[0].exists()); // the project selected before is not built
			assertTrue(logs[1].exists());
		} finally {
			// Automatic building is switched back on in finally, even when the test fails.
			description.setAutoBuilding(true);
			workspace.setDescription(description);
		}
	}

	@Test
	public void deleteAllWithoutMakefileRemovesTheBuildDirectory() throws Exception {
		IProject project = PlatformWizardsTest.createConfigured("del4");
		File root = new WRLinuxProjectAttributes(project).getRootDir().toFile();
		// Asserting the delete's result proves the runtime makefile existed; without it, Delete
		// All removes the whole build root instead of emptying it.
		assertTrue(new WRLinuxProjectAttributes(project).getRuntimeMakefilePath().toFile().delete());
		delete(project, false, true);
		assertFalse(root.exists());
	}
}
