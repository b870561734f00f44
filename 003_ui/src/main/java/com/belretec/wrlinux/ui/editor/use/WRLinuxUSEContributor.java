/*
 * Routes the multi-page editor's revert-to-saved global action to the revert action supplied by
 * the active WRLinuxUSE editor. When an editor becomes active, setActiveEditor stores it, fetches
 * that editor's revert action and installs it through setActivePage, which binds it as the
 * REVERT_TO_SAVED handler and refreshes the action bars. The menu and toolbar contributions add
 * nothing beyond the superclass.
 */
package com.belretec.wrlinux.ui.editor.use;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

public class WRLinuxUSEContributor extends MultiPageEditorActionBarContributor {
	private IEditorPart activeEditorPart;
	private Action revertAction;

	/**
	 * Creates a new instance of <code>WRLinuxUSEContributor</code>.
	 */
	public WRLinuxUSEContributor() {
		super();
		createActions();
	}

	protected IAction getAction(ITextEditor editor, String actionID) {
		// A null editor yields null; otherwise the editor's own action registered under actionID
		// is returned.
		return (editor == null ? null : editor.getAction(actionID));
	}

	/**
	 * A null part leaves the earlier editor and revert action in place; a part that is not a
	 * WRLinuxUSE is stored, but the handler is not rebound here.
	 */
	public void setActiveEditor(IEditorPart part) {
		if (part == null) {
			return;
		}
		activeEditorPart = part;

		if (activeEditorPart instanceof WRLinuxUSE) {
			revertAction = ((WRLinuxUSE) activeEditorPart).getRevertAction();
			setActivePage(activeEditorPart);
		}
	}

	public void setActivePage(IEditorPart part) {
		// The part argument is not consulted, so every page switch re-installs the same
		// revertAction fetched in setActiveEditor.
		if (activeEditorPart == null) {
			return;
		}
		IActionBars actionBars = getActionBars();
		if (actionBars != null) {
			actionBars.setGlobalActionHandler(ITextEditorActionConstants.REVERT_TO_SAVED, revertAction);
			actionBars.updateActionBars();
		}
	}

	private void createActions() {
	}

	@Override
	public void contributeToMenu(IMenuManager menu) {
		super.contributeToMenu(menu);
	}

	@Override
	public void contributeToToolBar(IToolBarManager manager) {
		super.contributeToToolBar(manager);
	}

}
