/*
 * Drives the platform build-tree content of the Project Explorer on the UI thread. Before each
 * test, a fresh configured platform project is set up whose build root holds a tmp folder with one
 * subfolder and two text files. The tests then exercise the tree's children, labels, property
 * pages, editor linking, actions, context submenu and refactor group. Helpers build tree nodes
 * from files, read children from a content provider or from the rendered tree, wait on the event
 * loop with spin, and script modal dialogs by queuing a timer callback before the blocking call
 * that opens them. After each test, editors are closed and every workspace project is deleted.
 */
package com.belretec.wrlinux.ui.fstree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.ICommonActionConstants;
import org.eclipse.ui.navigator.ICommonMenuConstants;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;
import com.belretec.wrlinux.core.rpm.StandInPlatform;
import com.belretec.wrlinux.ui.wizards.PlatformWizardsTest;

/** The platform build tree under a platform project in the Project Explorer and its actions. */
public class FSTreeTest {

	IProject project;
	File root, tmp;
	CommonNavigator explorer;
	/**
	 * JUnit 4 builds a new instance for each test, so the page is fetched again each time. This
	 * needs the test to run on the UI thread with an active workbench window.
	 */
	IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	@Before
	public void createProject() throws Exception {
		// The nanoTime remainder keeps the suffix to at most five digits, so repeated runs in one
		// workspace rarely collide. For example, a nanoTime ending in 1234567 gives the name
		// tree34567.
		project = PlatformWizardsTest.createConfigured("tree" + System.nanoTime() % 100000);
		root = new WRLinuxProjectAttributes(project).getRootDir().toFile();
		tmp = new File(root, "tmp");
		// mkdirs also creates tmp itself, so the two writes that follow have a parent directory to
		// write into.
		new File(tmp, "z-dir").mkdirs();
		Files.writeString(new File(tmp, "a.txt").toPath(), "hello world");
		Files.writeString(new File(tmp, "b.txt").toPath(), "other");
		explorer = (CommonNavigator) page.showView(IPageLayout.ID_PROJECT_EXPLORER);
	}

	@After
	public void deleteProjects() throws CoreException {
		// Passing false closes the editors without a save prompt, so an editor left dirty by a
		// test cannot block the project deletion below.
		page.closeAllEditors(false);
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			p.delete(true, true, null);
	}

	/**
	 * Pumps the SWT event loop until done is true or millis have passed. It returns at once if
	 * done already holds, and it returns silently on timeout, so callers assert afterwards. It
	 * must run on the UI thread, because Display.getCurrent() is null elsewhere.
	 */
	public static void spin(long millis, BooleanSupplier done) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// The empty timer wakes display.sleep() after about 100 ms even when no other event
			// arrives, so the condition is polled at least that often.
			display.timerExec(100, () -> { });
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * Rebuilds a tree node by recursing up to the build root, making the project the parent of
	 * anything directly under the root. For example, tmp/z-dir/a.txt gets parent node(tmp/z-dir),
	 * whose parent is node(tmp), whose parent is the project. The file must lie under root;
	 * otherwise getParentFile eventually returns null and the equals call throws.
	 */
	WRLinuxFSTreeNode node(File file) {
		File top = file.getParentFile().equals(root) ? null : file.getParentFile();
		return new WRLinuxFSTreeNode(project, top == null ? project : node(top), new Path(file.getPath()), new Path(root.getPath()));
	}

	/**
	 * Asks a fresh content provider of the navigator content service rather than the viewer, so
	 * nothing is expanded. Only build-tree nodes are kept, by their node names.
	 */
	List<String> children(Object parent) {
		List<String> labels = new ArrayList<String>();
		for (Object o : explorer.getNavigatorContentService().createCommonContentProvider().getChildren(parent))
			if (o instanceof WRLinuxFSTreeNode)
				labels.add(((WRLinuxFSTreeNode) o).getNodeName());
		return labels;
	}

	/** The labels the Project Explorer shows under the node, in order. */
	List<String> shown(Object node) {
		// Expanding one level makes the viewer create the child items. The cast fails if the node
		// has no item in the tree.
		explorer.getCommonViewer().expandToLevel(node, 1);
		List<String> labels = new ArrayList<String>();
		for (TreeItem item : ((TreeItem) explorer.getCommonViewer().testFindItem(node)).getItems())
			labels.add(item.getText());
		return labels;
	}

	/** Selects the node in the Project Explorer and gives the global action handler it installs. */
	IAction handler(Object node, String id, Class<?> type) {
		// The global handler follows the selection asynchronously, so the handler is polled until
		// it is an instance of type. The one-element array lets the lambda store the last handler
		// it read, and passing IAction.class accepts any handler.
		explorer.selectReveal(new StructuredSelection(node));
		IAction[] action = new IAction[1];
		spin(5000, () -> type.isInstance(action[0] = explorer.getViewSite().getActionBars().getGlobalActionHandler(id)));
		assertTrue(type.isInstance(action[0]));
		return action[0];
	}

	/** Later, in the active dialog: types the text into its first text field, then presses the button. */
	static void answer(String text, String button) {
		// Must be called before the blocking call that opens the dialog: the timer fires 500 ms
		// later, inside that dialog's event loop. With a null text, only the button is pressed.
		Display display = Display.getCurrent();
		display.timerExec(500, () -> {
			if (text != null)
				find(display.getActiveShell(), Text.class, null).setText(text);
			Button b = find(display.getActiveShell(), Button.class, button);
			b.notifyListeners(SWT.Selection, new Event());
		});
	}

	/**
	 * Searches depth-first in pre-order and returns the first control of the type. The label check
	 * casts to Button and ignores & mnemonics, so a non-null text is only meaningful when type is
	 * Button. A null control returns null.
	 */
	static <T extends Control> T find(Control c, Class<T> type, String text) {
		if (type.isInstance(c) && (text == null || ((Button) c).getText().replace("&", "").equals(text)))
			return type.cast(c);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void treeShowsFoldersSortedAndFollowsThePropertyPages() throws Exception {
		assertEquals(List.of("conf", "tmp"), children(project)); // tmp-glibc does not exist
		// Folders come before files, and each group is sorted by name, so z-dir precedes a.txt.
		assertEquals(List.of("z-dir", "a.txt", "b.txt"), shown(node(tmp)));
		WRLinuxFSTreeProjectExplorerLabelProvider labels = new WRLinuxFSTreeProjectExplorerLabelProvider();
		for (Object n : new Object[] { node(tmp), node(new File(tmp, "a.txt")) })
			assertSame(labels.getImage(n), labels.getImage(n)); // one image, not a new one per call

		PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(null, project,
				"com.belretec.wrlinux.ui.fstree.WRLinuxFSTreeConfigPropertyPage", null, null);
		// Non-blocking open returns at once, so the test can drive the selected page directly and
		// close the dialog itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		WRLinuxFSTreeConfigPropertyPage config = (WRLinuxFSTreeConfigPropertyPage) dialog.getSelectedPage();
		// Checking only tmp and applying with performOk limits the project's top-level tree
		// folders to tmp.
		config.getCheckboxViewer().setCheckedElements(new Object[] { "tmp" });
		config.performOk();
		assertEquals(List.of("tmp"), children(project));
		// performDefaults checks both folders again in the viewer; that state is only applied by
		// the later performOk.
		config.performDefaults();
		assertEquals(List.of("conf", "tmp"), List.of(config.getCheckboxViewer().getCheckedElements()));
		config.getShowRootButton().setSelection(true);
		// setSelection fires no event, so the selection is notified by hand for the page's
		// listener to see the change. After OK, the tree shows the build root itself as the
		// project's only child.
		config.getShowRootButton().notifyListeners(SWT.Selection, new Event());
		config.performOk();
		dialog.close();
		assertEquals(List.of(root.getName()), children(project));

		// The resource property page for a tree node shows the node's absolute file-system path in
		// its first text field.
		dialog = PreferencesUtil.createPropertyDialogOn(null, node(tmp),
				"com.belretec.wrlinux.ui.fstree.WRLinuxFSTreeResourcePropertyPage", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		assertEquals(tmp.getPath(), find(((IDialogPage) dialog.getSelectedPage()).getControl(), Text.class, null).getText());
		dialog.close();
	}

	@Test
	public void openedFilesLinkWithTheTreeBothWays() throws Exception {
		handler(node(new File(tmp, "a.txt")), ICommonActionConstants.OPEN, WRLinuxFSTreeOpenFileAction.class).run();
		IEditorInput a = page.getActiveEditor().getEditorInput();
		// The file is opened through a file-store input, not as a workspace file resource.
		assertTrue(a instanceof FileStoreEditorInput);
		handler(node(new File(tmp, "b.txt")), ICommonActionConstants.OPEN, WRLinuxFSTreeOpenFileAction.class).run();
		assertEquals("b.txt", page.getActiveEditor().getEditorInput().getName());

		IEditorPart editorB = page.getActiveEditor();

		explorer.setLinkingEnabled(true);
		// With linking on, activating a.txt's editor selects its node in the tree. a.txt's editor
		// then covers b.txt's editor, which is why editorB is no longer visible.
		page.activate(page.findEditor(a));
		spin(5000, () -> node(new File(tmp, "a.txt")).equals(explorer.getCommonViewer().getStructuredSelection().getFirstElement()));
		assertEquals(node(new File(tmp, "a.txt")), explorer.getCommonViewer().getStructuredSelection().getFirstElement());
		assertFalse(page.isPartVisible(editorB));
		page.activate(explorer);
		// In the other direction, selecting b.txt's node brings its already open editor back to
		// the top.
		explorer.selectReveal(new StructuredSelection(node(new File(tmp, "b.txt"))));
		spin(5000, () -> page.isPartVisible(editorB));
		assertTrue(page.isPartVisible(editorB));
		explorer.setLinkingEnabled(false);
	}

	@Test
	public void shellRefreshAndSearchOnAFolder() throws Exception {
		WRLinuxFSTreeOpenShellAction shell = new WRLinuxFSTreeOpenShellAction();
		shell.selectionChanged(new StructuredSelection(node(tmp)));
		assertTrue(shell.getText().contains("wrlinux"));
		// Running the action starts a terminal process; it is found by a command line that
		// mentions xterm and the folder's path, then destroyed so it does not outlive the test.
		shell.run();
		Optional<ProcessHandle> xterm = ProcessHandle.allProcesses()
				.filter(p -> p.info().commandLine().orElse("").matches(".*xterm.*" + tmp.getPath() + ".*")).findFirst();
		assertTrue(xterm.isPresent());
		xterm.get().destroy();

		// A file written outside the workbench is not shown until the Refresh handler rereads the
		// folder.
		assertFalse(shown(node(tmp)).contains("new.txt"));
		Files.writeString(new File(tmp, "new.txt").toPath(), "hello again");
		handler(node(tmp), ActionFactory.REFRESH.getId(), WRLinuxFSTreeRefreshAction.class).run();
		assertTrue(shown(node(tmp)).contains("new.txt"));

		WRLinuxFSTreeOpenTextSearchAction search = new WRLinuxFSTreeOpenTextSearchAction();
		search.selectionChanged(new StructuredSelection(node(tmp)));
		List<String> hits = new ArrayList<String>();
		Display display = Display.getCurrent();
		// Both answers are queued before search.run(), which blocks. At 500 ms, hello is typed
		// into the search dialog and OK is pressed; at 1500 ms, the file names are read from the
		// result table and that dialog is closed.
		answer("hello", "OK");
		display.timerExec(1500, () -> {
			for (org.eclipse.swt.widgets.TableItem item : find(display.getActiveShell(), Table.class, null).getItems())
				hits.add(new File(item.getText()).getName());
			find(display.getActiveShell(), Button.class, "OK").notifyListeners(SWT.Selection, new Event());
		});
		search.run();
		// Only a.txt ("hello world") and new.txt ("hello again") contain hello; b.txt ("other")
		// does not.
		assertEquals(List.of("a.txt", "new.txt"), hits);
	}

	@Test
	public void platformSubmenuRunsItsMakeAndExecEntries() throws Exception {
		MenuManager menu = new MenuManager();
		// fillMenu returns true when it added entries for the selection. The first two items are
		// the make and exec entries, in layout order.
		assertTrue(WRLinuxFSTreeMenuConfigManager.fillMenu(menu, null, new StructuredSelection(node(tmp)), explorer.getCommonViewer()));
		IContributionItem[] items = menu.getItems();
		IAction make = ((ActionContributionItem) items[0]).getAction(), exec = ((ActionContributionItem) items[1]).getAction();
		assertEquals("Build File System", make.getText());
		assertEquals("Create Package Project", exec.getText());

		assertFalse(shown(node(tmp)).contains("package-project"));
		// The exec entry lays out package-project with a Makefile under the selected folder.
		exec.run();
		assertTrue(new File(tmp, "package-project/Makefile").isFile());
		assertTrue(shown(node(tmp)).contains("package-project")); // refreshed by the post action

		// The make entry runs in the background, so the test waits up to 60 s for fs.stamp to
		// appear in the build root.
		make.run();
		spin(60000, () -> new File(root, "fs.stamp").isFile());
		assertTrue(new File(root, "fs.stamp").isFile());
	}

	@Test
	public void submenuLeavesOutEntriesWithABadNumberOrNoScript() throws Exception {
		File layout = new File(tmp, "submenu.layout");
		// Entry 1 is complete, entry x has a non-numeric index, and entry 2 is an exec entry
		// without an exec script.
		Files.writeString(layout.toPath(), "menu.1.name=\"Build File System\"\nmenu.1.exec=\"fs\"\nmenu.1.type=\"make\"\n"
				+ "menu.x.name=\"Typo\"\nmenu.2.name=\"No Script\"\nmenu.2.type=\"exec\"\n");
		// The private static load flag is cleared so that fillMenu reads the layout named by the
		// variable. It is cleared again in finally, so later tests reload the default layout.
		Field loaded = WRLinuxFSTreeMenuConfigManager.class.getDeclaredField("fConfigLoaded");
		loaded.setAccessible(true);
		// setVariable returns the previous value, which is restored in finally.
		String old = StandInPlatform.setVariable("WIND_WRLINUX_FSTREE_SUBMENU_LAYOUT", layout.getPath());
		MenuManager menu = new MenuManager();
		try {
			loaded.set(null, false);
			assertTrue(WRLinuxFSTreeMenuConfigManager.fillMenu(menu, null, new StructuredSelection(node(tmp)), explorer.getCommonViewer()));
		} finally {
			StandInPlatform.setVariable("WIND_WRLINUX_FSTREE_SUBMENU_LAYOUT", old);
			loaded.set(null, false);
		}
		assertEquals(1, menu.getItems().length); // the exec entry without a script is left out
	}

	@Test
	public void copyPasteRenameAndDeleteTreeFiles() throws Exception {
		handler(node(new File(tmp, "a.txt")), ActionFactory.COPY.getId(), IAction.class).run();
		// Paste on a folder writes a copy of the copied file into that folder.
		handler(node(new File(tmp, "z-dir")), ActionFactory.PASTE.getId(), IAction.class).run();
		assertEquals("hello world", Files.readString(new File(tmp, "z-dir/a.txt").toPath()));
		assertTrue(shown(node(new File(tmp, "z-dir"))).contains("a.txt"));

		// Queued before the blocking rename, this types the new name into the rename dialog and
		// confirms.
		answer("c.txt", "OK");
		handler(node(new File(tmp, "z-dir/a.txt")), ActionFactory.RENAME.getId(), IAction.class).run();
		assertTrue(new File(tmp, "z-dir/c.txt").isFile());

		// The delete confirmation has no text field, so only OK is pressed.
		answer(null, "OK");
		handler(node(new File(tmp, "a.txt")), ActionFactory.DELETE.getId(), IAction.class).run();
		assertFalse(new File(tmp, "a.txt").exists());
	}

	@Test
	public void renameWithoutMoveStillFillsTheMenu() {
		MenuManager menu = new MenuManager();
		menu.add(new GroupMarker(ICommonMenuConstants.GROUP_REORGANIZE));
		// An anonymous subclass with an instance initializer reaches the protected move and rename
		// actions. The GROUP_REORGANIZE marker gives fillContextMenu a group to add into, and
		// dispose releases the group once the check is done.
		new WRLinuxFSTreeRefactorActionGroup(explorer) {
			{
				fMoveAction.setEnabled(false);
				fRenameAction.setEnabled(true);
				fillContextMenu(menu);
				assertNotNull(menu.find(fRenameAction.getId()));
				dispose();
			}
		};
	}
}
