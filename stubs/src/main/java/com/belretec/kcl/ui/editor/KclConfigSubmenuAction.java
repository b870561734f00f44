/*
 * Stand-in for the host IDE's Kconfig library: the submenu of a configuration editor (find an
 * option, show all options, revert), in the menu bar and as a toolbar drop-down.
 */
package com.belretec.kcl.ui.editor;

import com.belretec.ui.util.WRCommonMenuManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public class KclConfigSubmenuAction extends Action implements IMenuCreator {

	protected WRCommonMenuManager fMenuManager;
	protected WRCommonMenuManager fToolbarMenuManager;
	private AbstractKclConfigEditor fEditor;

	private final Action fFind = new Action("Find Option...") { //$NON-NLS-1$
		public void run() {
			fEditor.findOption();
		}
	};
	private final Action fShowAll = new Action("Show All Options", IAction.AS_CHECK_BOX) { //$NON-NLS-1$
		public void run() {
			fEditor.getKclTreeComponent().setHideUnavailableMenuAction(!isChecked());
		}
	};
	private final Action fRevert = new Action("Revert") { //$NON-NLS-1$
		public void run() {
			fEditor.getRevertAction().run();
		}
	};

	public KclConfigSubmenuAction(ImageDescriptor image, String id, String text, String tooltip) {
		super(text, IAction.AS_DROP_DOWN_MENU);
		setId(id);
		setImageDescriptor(image);
		setToolTipText(tooltip);
		setMenuCreator(this);
	}

	public IMenuManager getMenuManager() {
		if (fMenuManager == null) {
			fMenuManager = new WRCommonMenuManager(getText(), getId(), getImageDescriptor());
			fillMenu(fMenuManager);
		}
		return fMenuManager;
	}

	public IMenuManager getToolbarMenuManager() {
		if (fToolbarMenuManager == null) {
			fToolbarMenuManager = new WRCommonMenuManager(getText(), getId(), getImageDescriptor());
			fillMenu(fToolbarMenuManager);
		}
		return fToolbarMenuManager;
	}

	protected void fillMenu(IMenuManager menu) {
		menu.add(fFind);
		menu.add(fShowAll);
		menu.add(fRevert);
	}

	/** Follows the state of the active editor. */
	public void update(AbstractKclConfigEditor editor) {
		fEditor = editor;
		boolean visible = editor.isKConfigPageVisible();
		setEnabled(visible);
		fFind.setEnabled(visible);
		fShowAll.setEnabled(visible);
		fShowAll.setChecked(editor.getShowAllCheckState());
		fRevert.setEnabled(editor.getRevertAction().isEnabled());
	}

	/** The toolbar button itself finds an option. */
	public void run() {
		fFind.run();
	}

	public Menu getMenu(Control parent) {
		return ((WRCommonMenuManager) getToolbarMenuManager()).createContextMenu(parent);
	}

	public Menu getMenu(Menu parent) {
		return null;
	}

	public void dispose() {
		if (fToolbarMenuManager != null)
			fToolbarMenuManager.dispose();
	}
}
