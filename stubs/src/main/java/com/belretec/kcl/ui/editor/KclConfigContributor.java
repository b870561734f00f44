/*
 * Stand-in for the host IDE's Kconfig library: the action bar contributor of a configuration
 * editor: its submenu in the menu bar and toolbar, and its revert action.
 */
package com.belretec.kcl.ui.editor;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorActionBarContributor;

public abstract class KclConfigContributor extends EditorActionBarContributor {

	private final KclConfigSubmenuAction fMenuAction = getActionMenu();

	protected abstract KclConfigSubmenuAction getActionMenu();

	public void contributeToMenu(IMenuManager menu) {
		menu.insertAfter(IWorkbenchActionConstants.MB_ADDITIONS, fMenuAction.getMenuManager());
	}

	public void contributeToToolBar(IToolBarManager toolBar) {
		toolBar.add(fMenuAction);
	}

	public void setActiveEditor(IEditorPart part) {
		if (part instanceof AbstractKclConfigEditor) {
			AbstractKclConfigEditor editor = (AbstractKclConfigEditor) part;
			editor.registerMenuAction(fMenuAction);
			fMenuAction.update(editor);
			getActionBars().setGlobalActionHandler(ActionFactory.REVERT.getId(), editor.getRevertAction());
		}
	}
}
