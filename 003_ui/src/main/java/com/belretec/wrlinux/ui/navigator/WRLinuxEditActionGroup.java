/*
 * Contributes platform-project delete and update actions to a navigator's context menu and action
 * bars, on top of the inherited edit actions. Both actions are built once in the constructor and
 * registered as selection listeners, so their enablement follows the viewer selection. Each menu
 * or action-bar fill passes the current selection to the delete action again. If the delete action
 * accepts it, it takes the place of the inherited delete action; if it rejects a platform-project
 * selection, the inherited delete is disabled instead.
 */
package com.belretec.wrlinux.ui.navigator;

import com.belretec.pb.ui.actions.WREditActionGroup;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.navigator.ICommonMenuConstants;

public class WRLinuxEditActionGroup extends WREditActionGroup {

	/* Fields */
	private WRLinuxDeletePlatformProjectAction fDeletePlatformAction;
	private WRLinuxUpdatePlatformProjectAction fUpdateProjectAction;

	/* Interface Methods */
	public WRLinuxEditActionGroup(IViewPart part) {
		super(part);
		// The actions must exist before any fill call, since both fill methods use the fields
		// directly.
		makeActions();
	}

	public void dispose() {
		super.dispose();
	}

	private void makeActions() {
		fDeletePlatformAction = new WRLinuxDeletePlatformProjectAction(
				(getSite().getShell()));
		fDeletePlatformAction.setDisabledImageDescriptor(PlatformUI
				.getWorkbench().getSharedImages().getImageDescriptor(
						ISharedImages.IMG_TOOL_DELETE_DISABLED));
		fDeletePlatformAction.setImageDescriptor(PlatformUI.getWorkbench()
				.getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		// Binding to the standard delete command lets the workbench Delete key binding reach this
		// action.
		fDeletePlatformAction
				.setActionDefinitionId("org.eclipse.ui.edit.delete");
		addSelectionChangedListener(fDeletePlatformAction);

		fUpdateProjectAction = new WRLinuxUpdatePlatformProjectAction();
		addSelectionChangedListener(fUpdateProjectAction);
	}

	public void fillContextMenu(IMenuManager mgr) {
		super.fillContextMenu(mgr);

		// Enablement is recomputed here rather than taken from the listener, so the menu matches
		// the selection at the moment it opens.
		if (getContext().getSelection() instanceof IStructuredSelection) {
			fDeletePlatformAction
					.selectionChanged((IStructuredSelection) getContext()
							.getSelection());
			if (fDeletePlatformAction.isEnabled()) {
				// Removing the item that wraps the inherited delete action keeps the menu from
				// showing two delete entries for one selection.
				mgr.remove(new ActionContributionItem(getDeleteAction()));
				mgr.appendToGroup(ICommonMenuConstants.GROUP_EDIT,
						fDeletePlatformAction);
			} else if (fDeletePlatformAction.isPlatformProjectSelection()) {
				// A platform-project selection that the platform action rejects gets no delete at
				// all, not the generic one.
				getDeleteAction().setEnabled(false);
			}
		}
		// This enablement comes only from the selection listener registered in makeActions.
		if (fUpdateProjectAction.isEnabled())
			mgr.insertAfter(ICommonMenuConstants.GROUP_ADDITIONS,
					fUpdateProjectAction);

	}

	@SuppressWarnings( ( "deprecation" ) )
	public void fillActionBars(IActionBars actionBars) {
		super.fillActionBars(actionBars);
		if (getContext().getSelection() instanceof IStructuredSelection) {
			fDeletePlatformAction
					.selectionChanged((IStructuredSelection) getContext()
							.getSelection());
			if (fDeletePlatformAction.isEnabled()) {
				actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(),
						fDeletePlatformAction);
			}
			else if (fDeletePlatformAction.isPlatformProjectSelection()) {
				// Clearing the global handler leaves the Delete key with no handler for platform
				// projects the platform action rejects.
				actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(),
						null);
			}
		}

	}

}
