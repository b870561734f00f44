/*
 * UI tests of the kernel configuration editor. Before each test, the platform's configure script
 * prepares a build directory under the workspace, a platform project is made over it, and the
 * editor is opened through the Kernel node's edit action. The tests cover the make run and the
 * reuse of an open editor, option values and the filter, save, save-as and revert, Kconfig problem
 * markers, links into Kconfig files, navigation history and the action bar contributions. Dialogs
 * are answered by polling on display timers, because the editor opens them modally on the UI
 * thread.
 */
package com.belretec.wrlinux.ui.editor.kce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.belretec.kcl.core.Menu;
import com.belretec.kcl.ui.KclTreeComponent;
import com.belretec.wrlinux.core.model.PlatformProjectTest;
import com.belretec.wrlinux.ui.navigator.WRLinuxKernelElementNode;

/** The kernel configuration editor on a platform project whose folder is its build directory. */
public class WRLinuxKernelEditorTest {

	static final IWorkspaceRoot ROOT = ResourcesPlugin.getWorkspace().getRoot();
	private IProject fProject;
	private WRLinuxKernelEditor fEditor;
	private WRLinuxKernelPage fPage;
	private KclTreeComponent fTree;

	@Before
	public void openEditor() throws Exception {
		// The project folder is kern under the workspace location, and the same folder is passed
		// to configure as the build directory.
		File dir = ROOT.getLocation().append("kern").toFile();
		dir.mkdirs();
		File configure = new File(new File(System.getProperty("wrlinux.platforms")).getParentFile(), "configure");
		// configure sits beside the folder named by wrlinux.platforms; it must exit with 0 before
		// any test can run.
		assertEquals(0, new ProcessBuilder(configure.getPath(), "--import", "--build-dir=" + dir).start().waitFor());
		fProject = PlatformProjectTest.strategy("PlatformProject", true, "kern", dir.getPath()).doPerform(null, new NullProgressMonitor());
		fEditor = open(true);
		fPage = (WRLinuxKernelPage) fEditor.getActivePageInstance();
		fTree = fEditor.getKclTreeComponent();
		fTree.setHideUnavailableMenuAction(true);
	}

	@After
	public void closeAll() throws Exception {
		// Closing without saving keeps a dirty editor from prompting, so teardown never waits on a
		// dialog.
		page().closeAllEditors(false);
		fProject.delete(true, true, null);
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Opens the editor as the Kernel node's Open does, answering Yes to the make question when asked. */
	private WRLinuxKernelEditor open(boolean askedToMake) {
		WRLinuxKernelEditAction action = new WRLinuxKernelEditAction();
		action.selectionChanged(new StructuredSelection(new WRLinuxKernelElementNode(fProject)));
		// The answer timer is armed before run, because run blocks in the modal question and only
		// a timer firing inside that dialog's event loop can press Yes.
		if (askedToMake)
			answer(null, "Yes");
		action.run();
		// The editor becomes active only after the action's work, so the display is pumped until
		// it does.
		waitFor(() -> page().getActiveEditor() instanceof WRLinuxKernelEditor);
		while (Display.getCurrent().readAndDispatch()) {
			// lets the workbench finish opening (the navigation history ignores marks until then)
		}
		return (WRLinuxKernelEditor) page().getActiveEditor();
	}

	static void waitFor(BooleanSupplier done) {
		Display d = Display.getCurrent();
		long end = System.currentTimeMillis() + 30000;
		// Polls at least every 50 ms: the empty timer wakes sleep so done is checked again even
		// when no other event arrives. After 30000 ms the assertion fails the test.
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			d.timerExec(50, () -> { });
			if (!d.readAndDispatch())
				d.sleep();
		}
	}

	/** Answers the next dialog that has the button: types the text (when given), then presses it. */
	static void answer(String text, String button) {
		Display d = Display.getCurrent();
		Runnable[] poll = new Runnable[1];
		int[] tries = { 0 };
		// The poll runs on UI timers, so it can fire inside a modal dialog's event loop. It looks
		// through every shell for a button whose text, with mnemonic ampersands removed, equals
		// the label.
		poll[0] = () -> {
			for (Shell s : d.getShells()) {
				Button b = (Button) find(s, c -> c instanceof Button && ((Button) c).getText().replace("&", "").equals(button));
				if (b != null) {
					if (text != null)
						((Text) find(s, c -> c instanceof Text)).setText(text);
					// A Selection event sent directly runs the button's listeners as a press
					// would.
					b.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
			// Retries up to 300 times, 100 ms apart (about 30 seconds), then stops polling without
			// pressing anything.
			if (tries[0]++ < 300)
				d.timerExec(100, poll[0]);
		};
		d.timerExec(100, poll[0]);
	}

	/**
	 * Depth-first search that tests c itself before its children, children in order; returns null
	 * when nothing matches.
	 */
	static Control find(Control c, Predicate<Control> test) {
		if (test.test(c))
			return c;
		if (c instanceof Composite) {
			for (Control child : ((Composite) c).getChildren()) {
				Control found = find(child, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private TreeItem item(String text) {
		// Expanding first creates the child items that the search needs; the Tree searched is the
		// first one found in the page control.
		fTree.expandAll();
		Tree tree = (Tree) find(fPage.getPartControl(), c -> c instanceof Tree);
		return find(tree.getItems(), text);
	}

	private static TreeItem find(TreeItem[] items, String text) {
		for (TreeItem i : items) {
			// Matches on the first column's text, a parent before its children.
			TreeItem found = text.equals(i.getText(0)) ? i : find(i.getItems(), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Selects a tree entry as a click does. */
	private void click(String text) {
		TreeItem i = item(text);
		// setSelection alone sends no event, so a Selection event carrying the item is sent to
		// reach the listeners as a real click would.
		i.getParent().setSelection(i);
		Event e = new Event();
		e.item = i;
		i.getParent().notifyListeners(SWT.Selection, e);
	}

	@Test
	public void openRunsTheMakeTargetsAndThenBringsTheOpenEditorToTheTop() throws Exception {
		assertTrue(fProject.getLocation().append("kernel-source/arch/x86/Kconfig").toFile().isFile());
		assertEquals(fProject, ((WRLinuxKernelEditorInput) fEditor.getEditorInput()).getProject());
		assertEquals(fProject.getLocation().append("kernel-build/.config").toString(), fEditor.getConfigFile());
		// A text editor on a Kconfig file becomes active; opening the kernel editor again must
		// bring back the same instance without the make question, leaving two editors open.
		IDE.openEditor(page(), fProject.getFile("kernel-source/Kconfig"), "org.eclipse.ui.DefaultTextEditor");
		assertSame(fEditor, open(false));
		assertEquals(2, page().getEditorReferences().length);
	}

	@Test
	public void optionValuesShowChangeAndFindWithTheirDependents() throws Exception {
		Menu smp = fPage.findMenuWithPrompt("Symmetric multi-processing support");
		assertEquals("n", smp.getValue());
		assertEquals("17", fPage.findMenuWithPrompt("Kernel log buffer size (16 => 64KB, 17 => 128KB)").getValue());
		assertNotNull(item("Symmetric multi-processing support"));
		// While the filter action is checked the CPU count option is absent; running the action
		// unchecks it and the option shows, and running it again hides the option.
		assertEquals(null, item("Maximum number of CPUs"));
		fPage.fToggleFilterAction.run();
		assertFalse(fPage.fToggleFilterAction.isChecked());
		assertNotNull(item("Maximum number of CPUs"));
		fPage.fToggleFilterAction.run();
		assertEquals(null, item("Maximum number of CPUs"));
		assertFalse(fEditor.isDirty());
		// Setting SMP to y makes the editor dirty and shows the dependent option even with the
		// filter back on.
		fTree.setValue(smp, "y");
		assertTrue(fEditor.isDirty());
		assertNotNull(item("Maximum number of CPUs"));
		// Armed before findOption, which opens its dialog modally; the typed symbol name selects
		// that option.
		answer("NR_CPUS", "OK");
		fEditor.findOption();
		assertEquals("NR_CPUS", fPage.getSelection().getName());
		assertTrue(fPage.fCollapse.isEnabled());
	}

	@Test
	public void saveWritesAndFinalizesSaveAsCopiesAndRevertRestoresTheSavedValues() throws Exception {
		File config = new File(fEditor.getConfigFile());
		Menu swap = fPage.findMenuWithPrompt("Support for paging of anonymous memory (swap)");
		fTree.setValue(swap, "n");
		fEditor.doSave(new NullProgressMonitor());
		assertFalse(fEditor.isDirty());
		// A disabled option is saved in the .config comment form.
		assertTrue(Files.readString(config.toPath()).contains("# CONFIG_SWAP is not set"));
		File finalized = new File(config.getPath() + ".finalized");
		// The .finalized file appears some time after the save, so the test waits for it before
		// comparing contents.
		waitFor(finalized::isFile);
		assertEquals(Files.readString(config.toPath()), Files.readString(finalized.toPath()));

		fTree.setValue(swap, "y");
		File copy = new File(config.getParent(), "copy.config");
		// The save-as dialog takes the target path typed into its text field.
		answer(copy.getPath(), "OK");
		fEditor.doSaveAs();
		assertTrue(Files.readString(copy.toPath()).contains("CONFIG_SWAP=y"));

		// Revert is reached through the global action handler the editor registers, and it
		// restores the saved n although y was set since.
		IAction revert = fEditor.getEditorSite().getActionBars().getGlobalActionHandler(ActionFactory.REVERT.getId());
		assertTrue(revert.isEnabled());
		revert.run();
		assertEquals("n", swap.getValue());
		assertFalse(fEditor.isDirty());
	}

	@Test
	public void kconfigWarningBecomesAProblemMarkerReplacedOnTheNextParse() throws Exception {
		IFile arch = fProject.getFile("kernel-source/arch/x86/Kconfig");
		IMarker[] markers = arch.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		assertEquals(1, markers.length);
		assertEquals("com.belretec.wrlinux.ui.KCLParseProblemMarker", markers[0].getType());
		assertEquals(6, markers[0].getAttribute(IMarker.LINE_NUMBER, 0));
		assertEquals(IMarker.SEVERITY_WARNING, markers[0].getAttribute(IMarker.SEVERITY, 0));
		// Closing and reopening parses again; the count stays 1, so the marker is replaced, not
		// added to.
		page().closeAllEditors(false);
		open(false);
		assertEquals(1, arch.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO).length);
	}

	@Test
	public void linkOpensTheKconfigFileAtTheOptionsLine() {
		Menu smp = fPage.findMenuWithPrompt("Symmetric multi-processing support");
		// The text editor counts lines from 0 while the option's line is 1-based, hence the minus
		// one.
		new WRLinuxKernelHooks(fPage, fEditor).handleLink(smp.getFile(), smp.getLine());
		ITextEditor text = (ITextEditor) page().getActiveEditor();
		assertEquals(fProject.getFile("kernel-source/arch/x86/Kconfig"), text.getEditorInput().getAdapter(IFile.class));
		assertEquals(smp.getLine() - 1, ((ITextSelection) text.getSelectionProvider().getSelection()).getStartLine());
	}

	@Test
	public void backAndForwardReturnToTheMenusVisited() throws Exception {
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		// Each click leaves a navigation mark; back then returns to the first menu and forward to
		// the second.
		click("General setup");
		click("Networking support");
		handlers.executeCommand("org.eclipse.ui.navigate.backwardHistory", null);
		assertEquals("General setup", fPage.getSelection().getPrompt());
		handlers.executeCommand("org.eclipse.ui.navigate.forwardHistory", null);
		assertEquals("Networking support", fPage.getSelection().getPrompt());
	}

	@Test
	public void kernelSubmenuInMenuBarAndToolbarActsOnTheEditor() {
		IActionBars bars = fEditor.getEditorSite().getActionBars();
		assertNotNull(bars.getToolBarManager().find("kcl.ui.KclSubmenuAction"));
		IMenuManager menu = (IMenuManager) bars.getMenuManager().find("kcl.ui.KclSubmenuAction");
		// The second item of the kernel submenu is the show-all toggle; setChecked before run does
		// what a menu click does to a check item.
		IAction showAll = ((ActionContributionItem) menu.getItems()[1]).getAction();
		assertFalse(showAll.isChecked());
		showAll.setChecked(true);
		showAll.run();
		assertTrue(fEditor.getShowAllCheckState());
	}
}
