/*
 * UI tests of the USE layout editor. Each test opens the editor on a project from StandInPlatform
 * and drives FSLayoutPage through its context menu, filter controls, dialogs and, by reflection,
 * its private fields. Modal dialogs are answered by onDialog, which polls the active shell on UI
 * timers and runs a callback on it, so onDialog is called before the step that opens the dialog.
 * The tree's rows are read back as text to check what the layout shows after each change. After
 * each test fTest advances so a poll left from that test ends, editors close unsaved and the
 * project is deleted.
 */
package com.belretec.wrlinux.ui.editor.use;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

import com.belretec.wrlinux.core.fs.FSEntry;
import com.belretec.wrlinux.core.fs.FSTreeEntry;
import com.belretec.wrlinux.core.rpm.StandInPlatform;
import com.belretec.wrlinux.ui.fstree.FSTreeTest;
import com.belretec.wrlinux.ui.navigator.WRLinuxUSEElementNode;

/** The USE editor on the platform stand-in's RPMs, driven through its page, menu and dialogs. */
public class USEEditorTest {

	/**
	 * Folder under the project root where saving writes changelist.xml and profile.xml.
	 */
	private static final String SAVED = "layers/local/conf/image_final/";

	private IProject fProject;
	private File fRoot;
	private WRLinuxUSE fEditor;
	private FSLayoutPage fPage;

	/**
	 * Test counter; a pending dialog poll stops once this differs from the value it captured when
	 * armed.
	 */
	private static int fTest;

	/** The dialogs being answered: a dialog opened from one is answered on its own shell, not on its opener's. */
	private static final Set<Shell> fAnswering = new HashSet<Shell>();

	@After
	public void close() throws Exception {
		// Advanced first, so polls still pending from this test stop before the editors close.
		fTest++;
		page().closeAllEditors(false);
		fProject.delete(true, true, null);
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** The editor as the edit action opens it behind the licence check. */
	private void open(String name, String packageList) throws Exception {
		fProject = StandInPlatform.project(name);
		fRoot = fProject.getLocation().toFile();
		// A given package list is written as pkgrpmlist.properties before the editor loads the
		// packages.
		if (packageList != null)
			StandInPlatform.write(new File(fRoot, "pkgrpmlist.properties"), packageList);
		fEditor = (WRLinuxUSE) page().openEditor(new WRLinuxUSEEditorInput(fProject, StandInPlatform.packages(fProject)), WRLinuxUSE.EDITOR_ID);
		fPage = (FSLayoutPage) fEditor.getActivePageInstance();
		// Expanding creates every tree item, which the row and node lookups depend on.
		viewer().expandAll();
		// no filter is set: Remove, Properties... and Reset ask nothing
		Method filtered = FSLayoutPage.class.getDeclaredMethod("isFiltered");
		filtered.setAccessible(true);
		assertFalse((Boolean) filtered.invoke(fPage));
	}

	private Object field(String name) throws Exception {
		// The name must match a field declared on FSLayoutPage itself; the value is read from the
		// current page.
		Field f = FSLayoutPage.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(fPage);
	}

	private TreeViewer viewer() throws Exception {
		return (TreeViewer) field("fTreeViewer");
	}

	/** Runs with the next dialog the code under test opens, from inside its event loop. */
	private static void onDialog(Consumer<Shell> answer) {
		Shell main = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		int test = fTest;
		// The poll reschedules itself every 100 ms until a new dialog is the active shell.
		Display.getCurrent().timerExec(100, new Runnable() {
			public void run() {
				if (test != fTest)
					return;
				Shell s = Display.getCurrent().getActiveShell();
				// Skips the workbench window, hidden shells, progress dialogs and shells already
				// being answered, so a nested onDialog waits for the dialog opened from its opener
				// instead of taking the opener again.
				if (s == null || s == main || !s.isVisible() || s.getData() instanceof ProgressMonitorDialog || fAnswering.contains(s))
					Display.getCurrent().timerExec(100, this);
				else
					try {
						fAnswering.add(s);
						answer.accept(s);
					} finally {
						// The shell is closed after the callback if still open, so a dialog the
						// callback leaves open does not block the test.
						fAnswering.remove(s);
						if (!s.isDisposed())
							s.close();
					}
			}
		});
	}

	private static void ok(Shell s) {
		// The dialog must have a default button; sending it Selection presses it.
		s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
	}

	private static <T extends Control> List<T> find(Composite c, Class<T> type, List<T> found) {
		// Collects matches depth-first into found, each child before its own children, so indexes
		// follow the layout order.
		for (Control child : c.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				find((Composite) child, type, found);
		}
		return found;
	}

	private void menu(String text, FSEntry selected) throws Exception {
		viewer().expandAll();
		Object node = node(viewer().getTree().getItems(), selected.getPath());
		// A path with no tree element gives an empty selection.
		viewer().setSelection(node == null ? StructuredSelection.EMPTY : new StructuredSelection(node), true);
		Menu menu = viewer().getTree().getMenu();
		// The Show event lets the menu's listeners fill it for the current selection before the
		// item is looked up; an item that is not found makes the next line throw
		// NullPointerException.
		menu.notifyListeners(SWT.Show, new Event());
		item(menu, text).notifyListeners(SWT.Selection, new Event());
	}

	private static MenuItem item(Menu menu, String text) {
		for (MenuItem i : menu.getItems()) {
			if (i.getText().equals(text))
				return i;
			// Submenus are searched too, depth-first.
			if (i.getMenu() != null && item(i.getMenu(), text) != null)
				return item(i.getMenu(), text);
		}
		return null;
	}

	/** The visible rows, each "path: column texts". */
	private List<String> rows() throws Exception {
		viewer().expandAll();
		List<String> rows = new ArrayList<String>();
		for (TreeItem i : viewer().getTree().getItems())
			rows(i, rows);
		return rows;
	}

	private static void rows(TreeItem item, List<String> rows) {
		StringBuilder row = new StringBuilder();
		// Joins columns 0 to 7 with '|', keeping empty columns, for example
		// hostname|-rw-r--r--|0||ASCII text|root/root|base-files-1.0-noarch|.
		for (int c = 0; c < 8; c++)
			row.append(c == 0 ? "" : "|").append(item.getText(c));
		rows.add(row.toString());
		for (TreeItem i : item.getItems())
			rows(i, rows);
	}

	/** The tree element of the path: a directory node or a file entry. */
	private static Object node(TreeItem[] items, String path) {
		for (TreeItem i : items) {
			Object data = i.getData();
			// Directory rows hold FSTreeEntry data and file rows FSEntry; any other data would
			// fail the cast.
			String p = data instanceof FSEntry ? ((FSEntry) data).getPath() : ((FSTreeEntry) data).getPath();
			if (p.equals(path))
				return data;
			Object found = node(i.getItems(), path);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Types into the dialog's text fields in order, then presses OK. */
	private static Consumer<Shell> type(String... texts) {
		return s -> {
			List<Text> fields = find(s, Text.class, new ArrayList<Text>());
			// texts[i] fills the i-th Text found in layout order; a null leaves that field as it
			// is.
			for (int i = 0; i < texts.length; i++)
				if (texts[i] != null)
					fields.get(i).setText(texts[i]);
			ok(s);
		};
	}

	private FSEntry entry(String path) {
		return fPage.getEntryOfPath(path);
	}

	@Test
	public void theEditActionIsRefusedByTheLicenceAndTheEditorOpensOncePerProject() throws Exception {
		open("use1", null);
		page().closeAllEditors(false);
		WRLinuxUSEEditAction action = new WRLinuxUSEEditAction();
		action.selectionChanged(new StructuredSelection(new WRLinuxUSEElementNode(fProject)));
		assertTrue(action.isEnabled());
		action.run();
		assertNull(page().findEditor(new WRLinuxUSEEditorInput(fProject, null)));
		IEditorPart first = page().openEditor(new WRLinuxUSEEditorInput(fProject, StandInPlatform.packages(fProject)), WRLinuxUSE.EDITOR_ID);
		assertSame(first, page().openEditor(new WRLinuxUSEEditorInput(fProject, null), WRLinuxUSE.EDITOR_ID));
		assertEquals(1, page().getEditorReferences().length);
	}

	@Test
	public void theLayoutShowsThePackagesFilesTheirErrorsAndTheChangesBars() throws Exception {
		// The second list entry names an RPM that is absent, so the log gets one error line for it
		// while base-files still loads.
		open("use2", "base-files:base-files:noarch/base-files-1.0-r0.noarch.rpm\nhello:hello:noarch/gone.rpm\n");
		Text log = (Text) field("fLogText");
		FSTreeTest.spin(20000, () -> log.getText().length() > 0);
		assertEquals("Error loading rpm " + fRoot + "/bitbake_build/tmp/deploy/rpm/noarch/gone.rpm\n", log.getText());
		List<String> rows = rows();
		assertTrue(rows.toString(), rows.contains("hostname|-rw-r--r--|0||ASCII text|root/root|base-files-1.0-noarch|"));
		assertTrue(rows.toString(), rows.contains("console (c 5,1)|-rw-------|0||char device|root/tty|base-files-1.0-noarch|"));
		List<Throwable> thrown = new ArrayList<Throwable>();
		// Exceptions raised while painting with total sizes on are collected in thrown instead of
		// escaping; the finally block restores a handler that rethrows.
		Display.getCurrent().setRuntimeExceptionHandler(thrown::add);
		try {
			Button totals = find((Composite) fPage.getPartControl(), Button.class, new ArrayList<Button>()).stream()
					.filter(b -> "Show total sizes".equals(b.getText())).findFirst().get();
			totals.setSelection(true);
			totals.notifyListeners(SWT.Selection, new Event());
			viewer().getTree().redraw();
			viewer().getTree().update();
			long end = System.currentTimeMillis() + 1000;
			// Spins the display for one second so deferred painting takes place.
			FSTreeTest.spin(20000, () -> System.currentTimeMillis() > end);
		} finally {
			Display.getCurrent().setRuntimeExceptionHandler(e -> { throw e; });
		}
		assertEquals("[]", thrown.toString());
	}

	private List<String> names() throws Exception {
		List<String> names = new ArrayList<String>();
		for (String row : rows())
			names.add(row.substring(0, row.indexOf('|')));
		return names;
	}

	private static Consumer<Shell> check(String... labels) {
		return s -> {
			for (TableItem i : find(s, Table.class, new ArrayList<Table>()).get(0).getItems())
				i.setChecked(List.of(labels).contains(i.getText()));
			ok(s);
		};
	}

	@Test
	public void filtersByNameStatusTypeAndPackageThenReset() throws Exception {
		open("use3", null);
		org.eclipse.swt.widgets.Combo pattern = (org.eclipse.swt.widgets.Combo) field("fPatternFilterCombo");
		pattern.setText("HOST*");
		// The pattern applies on DefaultSelection, as Enter sends; HOST* keeps hostname with its
		// ancestors, so the match ignores case.
		pattern.notifyListeners(SWT.DefaultSelection, new Event());
		assertEquals(List.of("/", "etc", "hostname"), names());
		menu("Reset Filters", entry("/etc"));
		// Checking only directories and links keeps the directories and the lib link and drops
		// every file.
		onDialog(check("Directories", "Symbolic links"));
		menu("Filter Files...", entry("/etc"));
		assertEquals(List.of("/", "dev", "etc", "lib->usr/lib", "usr", "bin", "lib"), names());
		// Added entries and regular files together match nothing in the unchanged layout, so
		// status and type both narrow the view and the tree is empty.
		onDialog(check("Added entries", "Regular files"));
		menu("Filter Files...", entry("/etc"));
		assertEquals(List.of(), names());
		menu("Reset Filters", entry("/etc"));
		// Checking only hello-1.0-noarch leaves its two files and their folders.
		onDialog(check("hello-1.0-noarch"));
		menu("Filter Packages...", entry("/etc"));
		assertEquals(List.of("/", "etc", "hello.conf", "usr", "bin", "hello"), names());
		menu("Reset Filters", entry("/etc"));
		// After the reset all 13 rows show again.
		assertEquals(13, names().size());
	}

	@Test
	public void theLayoutIsChangedThroughTheMenuDialogsAndHostFiles() throws Exception {
		open("use4", null);
		File host = StandInPlatform.write(new File(fRoot, "host/dir/data.txt"), "data");
		menu("Remove", entry("/etc/hello.conf"));
		// Each onDialog is armed before the menu item that opens its dialog; the new entries land
		// in /etc, beside the selected /etc/hostname.
		onDialog(type("daemon", "tty"));
		menu("Properties...", entry("/etc/hostname"));
		onDialog(type("conf.d"));
		menu("Directory...", entry("/etc/hostname"));
		onDialog(type("/etc/hn"));
		menu("Symbolic Link...", entry("/etc/hostname"));
		onDialog(type("ttyS0", "4", "64"));
		menu("Device...", entry("/etc/hostname"));
		onDialog(type("pipe"));
		menu("FIFO...", entry("/etc/hostname"));
		fPage.addFiles("/etc/conf.d", List.of(host.getPath()), null);
		// Host files are added under a layout path, and a copy dropped onto a directory entry is
		// accepted.
		assertTrue(new FSLayoutDropAdapter(fPage, viewer()).validateDrop(entry("/etc/conf.d"), DND.DROP_COPY, null)); // onto a directory
		// addDir copies the host folder dir, with its data.txt, under /usr.
		fPage.addDir("/usr", host.getParent(), null);
		menu("Touch", entry("/usr/bin/hello"));
		assertTrue(fEditor.isDirty());
		// The removed hello.conf still shows in the tree, marked as removed.
		assertEquals(List.of("/", "dev", "console (c 5,1)", "etc", "conf.d", "data.txt", "hello.conf", "hn->/etc/hostname", "hostname", "pipe",
				"ttyS0 (c 4,64)", "lib->usr/lib", "libfoo.so.1", "usr", "bin", "hello", "dir", "data.txt", "lib", "libfoo.so.1"), names());
		assertTrue(entry("/etc/hello.conf").isRemoved());
		assertEquals("daemon/tty", entry("/etc/hostname").getOwnerLabel());
		assertTrue(entry("/usr/bin/hello").isTouched());
		// Reset undoes the owner change, back to root/root.
		menu("Reset", entry("/etc/hostname"));
		assertEquals("root/root", entry("/etc/hostname").getOwnerLabel());
	}

	private String read(String saved) throws Exception {
		return Files.readString(new File(fRoot, SAVED + saved).toPath());
	}

	@Test
	public void saveWritesTheChangeListAndProfileRevertDropsChangesReloadRebuilds() throws Exception {
		open("use5", null);
		// Armed first; the answer makes Directory... create /etc/opt.
		onDialog(type("opt"));
		menu("Directory...", entry("/etc/hostname"));
		menu("Touch", entry("/etc/hostname"));
		menu("Save", entry("/etc/hostname"));
		assertFalse(fEditor.isDirty());
		// Saving writes added entries to changelist.xml and touched ones to profile.xml, both
		// under SAVED.
		assertTrue(read("changelist.xml"), read("changelist.xml").contains("<cl action=\"adddir\" gid=\"root\" name=\"/etc/opt\" size=\"4096\" uid=\"root\" umode=\"777\"/>"));
		assertTrue(read("profile.xml"), read("profile.xml").contains("<cl action=\"touched\" name=\"/etc/hostname\"/>"));
		menu("Remove", entry("/etc/opt"));
		assertTrue(fEditor.isDirty() && fEditor.getRevertAction().isEnabled());
		// Revert returns to the saved state: the removal of /etc/opt is dropped while the saved
		// addition stays.
		fEditor.getRevertAction().run();
		assertFalse(fEditor.isDirty());
		assertTrue(entry("/etc/opt").isAdded());
		// With the hello RPM deleted, Reload rebuilds without /usr/bin/hello, rewrites the package
		// list and keeps the saved touch mark on hostname.
		new File(fRoot, "bitbake_build/tmp/deploy/rpm/noarch/hello-1.0-r0.noarch.rpm").delete();
		menu("Reload", entry("/etc/hostname"));
		// Reload works in jobs, so the wait ends only when the entry is gone and the job manager
		// is idle.
		FSTreeTest.spin(20000, () -> entry("/usr/bin/hello") == null && Job.getJobManager().isIdle());
		assertNull(entry("/usr/bin/hello"));
		assertEquals("base-files:base-files:noarch/base-files-1.0-r0.noarch.rpm", Files.readAllLines(new File(fRoot, "pkgrpmlist.properties").toPath()).get(1));
		assertTrue(entry("/etc/hostname").isTouched());
	}

	@Test
	public void profileDataIsImported() throws Exception {
		open("use6", null);
		File profile = StandInPlatform.write(new File(fRoot, "profile-in.xml"), "<layout_change_list version=\"1\"><change_list>"
				+ "<cl action=\"touched\" name=\"/usr/lib/libfoo.so.1\"/></change_list></layout_change_list>");
		fPage.importTouchDataFile(profile.getPath(), false);
		assertTrue(entry("/usr/lib/libfoo.so.1").isTouched());
		assertTrue(fEditor.isDirty());
	}

	@Test
	public void targetFilesOpenFromTheLocalCopyTheDistTreeOrTheirRPM() throws Exception {
		open("use7", null);
		// Without its dist copy, hello.conf has to be taken from elsewhere than the dist tree.
		new File(fRoot, "export/dist/etc/hello.conf").delete();
		for (String path : new String[] { "/etc/hostname", "/etc/hello.conf" }) {
			// Double-clicking asks a question first; the answer is OK for each path.
			onDialog(s -> ok(s));
			fPage.handleDoubleClick(new DoubleClickEvent(viewer(), new StructuredSelection(entry(path))));
			// Opening makes a writable local copy under the local layer at the same target path
			// and marks the entry changed.
			File local = new File(fRoot, "layers/local/recipes-local/fs-local-pkg/files" + path);
			FSTreeTest.spin(20000, () -> local.exists());
			assertTrue(path, local.canWrite());
			assertTrue(path, entry(path).isChanged());
			assertEquals(path, local.getName(), page().getActiveEditor().getEditorInput().getName());
		}
		// Delete Local Copy asks for confirmation, answered here, and then removes the file.
		onDialog(s -> ok(s));
		menu("Delete Local Copy", entry("/etc/hostname"));
		assertFalse(new File(fRoot, "layers/local/recipes-local/fs-local-pkg/files/etc/hostname").exists());
	}

	@Test
	public void theLinkTargetIsBrowsedInTheLayoutTree() throws Exception {
		open("use8", null);
		// The dialog is given /etc as the node it starts from.
		FSTreeEntry etc = (FSTreeEntry) node(viewer().getTree().getItems(), "/etc");
		FSLayoutLinkDialog d = new FSLayoutLinkDialog(fEditor.getSite().getShell(), "/etc/hostname", (FSTreeEntry) field("fRootNode"), etc,
				null, fPage, t -> null);
		onDialog(s -> {
			// Armed while the link dialog is being answered; fAnswering keeps this poll off the
			// link dialog, so it takes the browse dialog.
			onDialog(select -> ok(select)); // opened on /etc, which it selects
			find(s, Button.class, new ArrayList<Button>()).stream().filter(b -> "Browse...".equals(b.getText())).findFirst().get()
					.notifyListeners(SWT.Selection, new Event());
			find(s, Text.class, new ArrayList<Text>()).get(0).setText("/lnk");
			ok(s);
		});
		List<IStatus> logged = new ArrayList<IStatus>();
		// Captures anything logged while the dialog runs; the test requires that nothing is.
		ILogListener log = (status, plugin) -> logged.add(status);
		Platform.addLogListener(log);
		try {
			assertEquals(Window.OK, d.open());
		} finally {
			Platform.removeLogListener(log);
		}
		assertEquals("[]", logged.toString());
		assertEquals("/lnk", d.getLinkSource());
		// The source is the typed /lnk, and the target is /etc, the node the browse dialog kept
		// selected.
		assertEquals("/etc", d.getLinkTarget());
	}
}
