// Stand-in for the host IDE's navigator refactor action group (move, rename).
package com.belretec.pb.ui.actions;

import com.belretec.ui.navigator.actions.WRActionGroup;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.navigator.ICommonMenuConstants;

/** Move and rename of the view's selection: resources through Eclipse, tree nodes on their files. */
public class WRRefactorActionGroup extends WRActionGroup {

	protected SelectionListenerAction fMoveAction;
	protected SelectionListenerAction fRenameAction;

	public WRRefactorActionGroup(IViewPart part) {
		super(part);
		fMoveAction = WRNodeActions.move(getSite(), this::refreshView);
		fMoveAction.setActionDefinitionId("org.eclipse.ui.edit.move"); //$NON-NLS-1$
		fRenameAction = WRNodeActions.rename(getSite(), this::refreshView);
		fRenameAction.setActionDefinitionId("org.eclipse.ui.edit.rename"); //$NON-NLS-1$
		addSelectionChangedListener(fMoveAction);
		addSelectionChangedListener(fRenameAction);
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		menu.appendToGroup(ICommonMenuConstants.GROUP_REORGANIZE, fMoveAction);
		menu.appendToGroup(ICommonMenuConstants.GROUP_REORGANIZE, fRenameAction);
	}

	@Override
	public void fillActionBars(IActionBars actionBars) {
		actionBars.setGlobalActionHandler(ActionFactory.MOVE.getId(), fMoveAction);
		actionBars.setGlobalActionHandler(ActionFactory.RENAME.getId(), fRenameAction);
	}
}
