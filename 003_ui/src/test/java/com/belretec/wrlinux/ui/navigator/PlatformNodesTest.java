/*
 * Checks the platform nodes the Project Explorer shows under a project, meaning children that are
 * neither workspace resources nor build-tree nodes, and the actions behind them. Update rereads
 * the build root's .workbench.properties, Reconfigure writes it again, and selecting each node
 * installs its own Open handler. nodes and labels read children from a fresh content provider,
 * while shownNodes counts the rendered tree items after the event queue is drained. Projects come
 * from the wizard and model test helpers, and all are deleted after each test.
 */
package com.belretec.wrlinux.ui.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.ICommonActionConstants;
import org.eclipse.ui.navigator.INavigatorContentService;
import org.junit.After;
import org.junit.Test;

import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.wrlinux.core.model.PlatformProjectTest;
import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;
import com.belretec.wrlinux.ui.fstree.WRLinuxFSTreeNode;
import com.belretec.wrlinux.ui.wizards.PlatformWizardsTest;

/** The platform nodes of the Project Explorer, and the update and reconfigure actions. */
public class PlatformNodesTest {

	@After
	public void deleteProjects() throws CoreException {
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			p.delete(true, true, null);
	}

	/** The project's platform nodes in the Project Explorer (neither resources nor build tree nodes). */
	static List<Object> nodes(IProject project) throws Exception {
		// showView opens the Project Explorer if needed, so this helper also works before the view
		// has ever been shown.
		INavigatorContentService service = ((CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER)).getNavigatorContentService();
		List<Object> nodes = new ArrayList<Object>();
		for (Object o : service.createCommonContentProvider().getChildren(project))
			if (!(o instanceof org.eclipse.core.resources.IResource || o instanceof WRLinuxFSTreeNode))
				nodes.add(o);
		return nodes;
	}

	static List<String> labels(IProject project) throws Exception {
		// findView does not open the view, so the Project Explorer must already be open, as it is
		// after shownNodes or nodes.
		ILabelProvider labels = ((CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(IPageLayout.ID_PROJECT_EXPLORER)).getNavigatorContentService().createCommonLabelProvider();
		List<String> result = new ArrayList<String>();
		for (Object o : nodes(project))
			result.add(labels.getText(o));
		return result;
	}

	@Test
	public void nodesFollowTheUpdatedSettings() throws Exception {
		IProject bare = PlatformProjectTest.createPlatformProject("bare1");
		assertEquals(1, shownNodes(bare)); // not configured: the Configuration node
		// once its settings exist, Update shows the kernel and USE nodes in the Project Explorer
		Files.writeString(new File(new WRLinuxProjectAttributes(bare).getRootDir().toFile(), ".workbench.properties").toPath(), "BuildRule=all\n");
		WRLinuxUpdatePlatformProjectAction update = new WRLinuxUpdatePlatformProjectAction();
		update.selectionChanged(new StructuredSelection(bare));
		update.run();
		assertEquals(3, shownNodes(bare));

		IProject project = PlatformWizardsTest.createConfigured("nodes1");
		File settings = new File(new WRLinuxProjectAttributes(project).getRootDir().toFile(), ".workbench.properties");
		// Appending a build target to an existing project's settings must reach the build targets
		// once Update runs.
		Files.writeString(settings.toPath(), "BuildTarget.Name=extra\n", StandardOpenOption.APPEND);
		update.selectionChanged(new StructuredSelection(project));
		assertTrue(update.isEnabled());
		update.run();
		assertTrue(WRProjectPropertyManager.getInstance().getBuildTargets(project).stream().anyMatch(t -> t.getName().equals("extra")));
		assertEquals(List.of("Kernel Configuration", "User Space Configuration", "Configuration"), labels(project));
	}

	/** How many platform nodes the Project Explorer shows under the project, once pending UI work ran. */
	static int shownNodes(IProject project) throws Exception {
		CommonViewer viewer = ((CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(IPageLayout.ID_PROJECT_EXPLORER)).getCommonViewer();
		// Expanding creates the child items, and the loop drains every pending event without
		// sleeping, so work queued for the viewer has run before counting. Items without data are
		// skipped, as are resources and build-tree nodes.
		viewer.expandToLevel(project, 1);
		while (Display.getCurrent().readAndDispatch())
			;
		int nodes = 0;
		for (TreeItem top : viewer.getTree().getItems())
			if (top.getData() == project)
				for (TreeItem item : top.getItems())
					if (item.getData() != null && !(item.getData() instanceof org.eclipse.core.resources.IResource || item.getData() instanceof WRLinuxFSTreeNode))
						nodes++;
		return nodes;
	}

	@Test
	public void reconfigureRunsTheConfigureScriptAgain() throws Exception {
		IProject project = PlatformWizardsTest.createConfigured("reconf1");
		File settings = new File(new WRLinuxProjectAttributes(project).getRootDir().toFile(), ".workbench.properties");
		// The settings file is deleted first, so its reappearance proves the configure script ran
		// again. findFirst().get() throws if no configuration node is shown.
		assertTrue(settings.delete());
		WRLinuxConfigEditAction action = new WRLinuxConfigEditAction();
		action.selectionChanged(new StructuredSelection(nodes(project).stream().filter(n -> n instanceof WRLinuxConfigElementNode).findFirst().get()));
		assertTrue(action.isEnabled());
		action.run();
		assertTrue(settings.isFile());
	}

	@Test
	public void selectingANodeInTheProjectExplorerHandsOpenToItsEditAction() throws Exception {
		IProject project = PlatformWizardsTest.createConfigured("open1");
		CommonNavigator explorer = (CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(IPageLayout.ID_PROJECT_EXPLORER);
		explorer.getCommonViewer().expandToLevel(project, 1);
		List<String> handlers = new ArrayList<String>();
		// The first top-level item is the project, since it is the only one in the workspace.
		for (TreeItem item : explorer.getCommonViewer().getTree().getItems()[0].getItems())
			if (!(item.getData() instanceof org.eclipse.core.resources.IResource || item.getData() instanceof WRLinuxFSTreeNode)) {
				explorer.getCommonViewer().setSelection(new StructuredSelection(item.getData()));
				long end = System.currentTimeMillis() + 2000; // the action bars follow the selection in a UI job
				while (System.currentTimeMillis() < end)
					if (!Display.getCurrent().readAndDispatch())
						Thread.sleep(10);
				handlers.add(explorer.getViewSite().getActionBars().getGlobalActionHandler(ICommonActionConstants.OPEN).getClass().getSimpleName());
			}
		// Handlers are collected in tree order, one per platform node.
		assertEquals(List.of("WRLinuxConfigEditAction", "WRLinuxKernelEditAction", "WRLinuxUSEEditAction"), handlers);
	}
}
