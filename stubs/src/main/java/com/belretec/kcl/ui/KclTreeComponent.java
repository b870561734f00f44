/*
 * Stand-in for the host IDE's Kconfig library: the Kconfig menus and options of a parsed tree with
 * their values from a .config file, shown as a tree whose values the user can change.
 */
package com.belretec.kcl.ui;

import com.belretec.kcl.core.KclDriver;
import com.belretec.kcl.core.Menu;
import com.belretec.kcl.core.ResourceFileValidator;
import com.belretec.kcl.ui.editor.AbstractKclConfigEditor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;

public class KclTreeComponent {

	private final Display fDisplay;
	private final Shell fShell;
	private final ResourceFileValidator fValidator;
	private KclTreeHooks fHooks;
	private KclDriver fDriver;
	private File fConfigFile;
	private long fLastSaved;
	private boolean fModified;
	private boolean fShowAll;
	private boolean fFromHistory;
	private IEditorPart fEditor;
	private TreeViewer fViewer;

	public KclTreeComponent(Display display, Shell shell, KclTreeHooks hooks, ResourceFileValidator validator) {
		fDisplay = display;
		fShell = shell;
		fHooks = hooks;
		fValidator = validator;
	}

	/**
	 * Parses the Kconfig tree (sourced paths relative to rootDir, $VARs from env) and reads the
	 * values of configDir/configName (.config when null); report notes options of the file that
	 * the tree lacks. The parse messages stay until the hooks are set. False when the root Kconfig
	 * file cannot be read.
	 */
	public boolean loadKConfig(String rootDir, String kconfigFile, String configName, String configDir,
			Map<String, String> env, boolean report) {
		fDriver = new KclDriver(rootDir, env);
		fConfigFile = new File(configDir, configName != null ? configName : ".config"); //$NON-NLS-1$
		try {
			fDriver.parse(kconfigFile);
			fDriver.readConfig(fConfigFile, report);
		} catch (IOException e) {
			fHooks.handleError(fShell, e);
			return false;
		}
		fLastSaved = fConfigFile.lastModified();
		return true;
	}

	public void setHooks(KclTreeHooks hooks) {
		fHooks = hooks;
		hooks.fMessages = fDriver.getErrorHandler();
	}

	public KclDriver getDriver() {
		return fDriver;
	}

	/** Builds the tree of menus and options in the parent. */
	public void init(Composite parent, IEditorPart editor) {
		fEditor = editor;
		fViewer = new TreeViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		fViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		fViewer.getTree().setHeaderVisible(true);
		fViewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return getChildren(input);
			}

			public Object[] getChildren(Object element) {
				return ((Menu) element).getChildren().stream().filter(m -> fShowAll || fDriver.isAvailable(m)).toArray();
			}

			public Object getParent(Object element) {
				return ((Menu) element).getParent();
			}

			public boolean hasChildren(Object element) {
				return ((Menu) element).getChildren().stream().anyMatch(m -> fShowAll || fDriver.isAvailable(m));
			}
		});
		addColumn("Option", 400, m -> m.toString()); //$NON-NLS-1$
		addColumn("Value", 150, m -> m.getValue() != null ? m.getValue() : "").setEditingSupport(new EditingSupport(fViewer) { //$NON-NLS-1$ //$NON-NLS-2$
			protected boolean canEdit(Object element) {
				return ((Menu) element).getType() != null && fDriver.isAvailable((Menu) element);
			}

			protected CellEditor getCellEditor(Object element) {
				String[] items = KclDriver.choices((Menu) element);
				return items != null ? new ComboBoxCellEditor(fViewer.getTree(), items, SWT.READ_ONLY)
						: new TextCellEditor(fViewer.getTree());
			}

			protected Object getValue(Object element) {
				Menu m = (Menu) element;
				String[] choices = KclDriver.choices(m);
				return choices != null ? (Object) Arrays.asList(choices).indexOf(m.getValue()) : m.getValue();
			}

			protected void setValue(Object element, Object value) {
				Menu m = (Menu) element;
				if (value instanceof Integer && (Integer) value >= 0)
					KclTreeComponent.this.setValue(m, KclDriver.choices(m)[(Integer) value]);
				else if (value instanceof String)
					KclTreeComponent.this.setValue(m, (String) value);
			}
		});
		fViewer.addSelectionChangedListener(event -> {
			Menu m = getSelection();
			if (m == null) {
				fHooks.clearStatusLine();
			} else {
				String file = fEditor instanceof AbstractKclConfigEditor
						? ((AbstractKclConfigEditor) fEditor).findFile(m.getFile()).toString() : m.getFile();
				fHooks.setStatusLine(null, (m.getName() != null ? "CONFIG_" + m.getName() + ": " : "") + m //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ " (" + file + ":" + m.getLine() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (!fFromHistory)
					fHooks.addToHistory(m);
			}
			fHooks.fireMenuUpdate();
		});
		// a double click opens the Kconfig source of the entry
		fViewer.addDoubleClickListener(event -> {
			Menu m = getSelection();
			if (m != null)
				fHooks.handleLink(m.getFile(), m.getLine());
		});
		fViewer.setInput(fDriver.getMenuManager().getRoot());
	}

	private TreeViewerColumn addColumn(String title, int width, Function<Menu, String> text) {
		TreeViewerColumn column = new TreeViewerColumn(fViewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				return text.apply((Menu) element);
			}

			public Color getForeground(Object element) {
				return fDriver.isAvailable((Menu) element) ? null : fDisplay.getSystemColor(SWT.COLOR_DARK_GRAY);
			}
		});
		return column;
	}

	/** Sets an option's value as the user does; a value its type does not allow is refused. */
	public void setValue(Menu m, String value) {
		if (value.equals(m.getValue()))
			return;
		if (!fDriver.setValue(m, value)) {
			fHooks.setStatusLine(null, "Not a valid " + m.getType() + " value: " + value); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		setModified(true);
	}

	private void setModified(boolean modified) {
		fModified = modified;
		fViewer.refresh();
		fHooks.setModified(modified);
		fHooks.fireMenuUpdate();
	}

	public boolean isModified() {
		return fModified;
	}

	public void saveConfig() throws IOException {
		write(fConfigFile);
		fLastSaved = fConfigFile.lastModified();
		setModified(false);
	}

	/** Writes the configuration to a file the user names; the editor stays on its own file. */
	public void saveAsConfig() throws IOException {
		InputDialog dialog = new InputDialog(fShell, "Save Configuration As", "Configuration file:", //$NON-NLS-1$ //$NON-NLS-2$
				fConfigFile.getPath(), s -> s.isBlank() ? "Enter a file name" : null); //$NON-NLS-1$
		if (dialog.open() == Window.OK)
			write(new File(dialog.getValue()));
	}

	private void write(File file) throws IOException {
		fValidator.validateWrite(file);
		fDriver.writeConfig(file);
	}

	/** Rereads the values of the configuration file, dropping the unsaved changes (the parse messages stay as they are). */
	public void revert(boolean updateMarkers) {
		try {
			fDriver.readConfig(fConfigFile, false);
		} catch (IOException e) {
			fHooks.handleError(fShell, e);
			return;
		}
		setModified(false);
	}

	/** Asks for an option's name or part of its prompt and selects the first entry that matches. */
	public void findOption() {
		InputDialog dialog = new InputDialog(fShell, "Find Option", "Option name or prompt text:", "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (dialog.open() != Window.OK || dialog.getValue().isBlank())
			return;
		String text = dialog.getValue().trim();
		String name = text.startsWith("CONFIG_") ? text.substring(7) : text; //$NON-NLS-1$
		Menu m = fDriver.getMenuManager().findMenu(e -> name.equalsIgnoreCase(e.getName())
				|| e.getPrompt() != null && e.getPrompt().toLowerCase().contains(text.toLowerCase()));
		if (m == null) {
			fHooks.setStatusLine(null, "Option not found: " + text); //$NON-NLS-1$
			return;
		}
		if (!fShowAll && !fDriver.isAvailable(m))
			setHideUnavailableMenuAction(false);
		fViewer.setSelection(new StructuredSelection(m), true);
	}

	public boolean getShowAll() {
		return fShowAll;
	}

	public boolean getShowAllValue() {
		return fShowAll;
	}

	public void setHideUnavailableMenuAction(boolean hide) {
		fShowAll = !hide;
		if (fViewer != null)
			fViewer.refresh();
		fHooks.updateShowAll(fShowAll);
		fHooks.fireMenuUpdate();
	}

	public void collapse(Menu m) {
		fViewer.collapseToLevel(m, AbstractTreeViewer.ALL_LEVELS);
	}

	public void expand(Menu m) {
		fViewer.expandToLevel(m, 1);
	}

	public void collapseAll() {
		fViewer.collapseAll();
	}

	public void expandAll() {
		fViewer.expandAll();
	}

	/** Selects the entry without recording it in the navigation history (going back or forward). */
	public void setSelection(Menu m) {
		fFromHistory = true;
		try {
			fViewer.setSelection(new StructuredSelection(m), true);
		} finally {
			fFromHistory = false;
		}
	}

	public Menu getSelection() {
		return fViewer == null ? null : (Menu) fViewer.getStructuredSelection().getFirstElement();
	}

	public String getConfigFile() {
		return fConfigFile.getPath();
	}

	public long getLastSavedDate() {
		return fLastSaved;
	}
}
