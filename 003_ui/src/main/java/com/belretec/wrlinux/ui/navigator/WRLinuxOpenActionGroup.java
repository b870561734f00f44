/*
 * Builds three editor-opening actions, keeps their enablement in step with the viewer selection,
 * and exposes the enabled ones in two places. They appear in the context menu's open group, and
 * they are installed as the navigator's OPEN handler. All three are registered as selection
 * listeners in the constructor, before any fill call reads their state.
 */
package com.belretec.wrlinux.ui.navigator;

import com.belretec.ui.navigator.actions.WRActionGroup;
import com.belretec.wrlinux.ui.editor.kce.WRLinuxKernelEditAction;
import com.belretec.wrlinux.ui.editor.use.WRLinuxUSEEditAction;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.navigator.ICommonActionConstants;
import org.eclipse.ui.navigator.ICommonMenuConstants;

public class WRLinuxOpenActionGroup extends WRActionGroup {

	/* Fields */
	private WRLinuxKernelEditAction fKernelAction;
	private WRLinuxUSEEditAction fUSEAction;
	private WRLinuxConfigEditAction fConfigAction;

	/* Interface Methods */
	public WRLinuxOpenActionGroup(IViewPart part) {
		super(part);
		makeActions();
	}

	private void makeActions() {
		fKernelAction = new WRLinuxKernelEditAction();
		addSelectionChangedListener(fKernelAction);
		fUSEAction = new WRLinuxUSEEditAction();
		addSelectionChangedListener(fUSEAction);
		fConfigAction = new WRLinuxConfigEditAction();
		addSelectionChangedListener(fConfigAction);
	}

	public void fillContextMenu(IMenuManager mgr) {
		// insertAfter puts each item right after the group marker, so when several are enabled the
		// last one inserted, the config action, appears first.
		if (fKernelAction.isEnabled()) {
			mgr.insertAfter(ICommonMenuConstants.GROUP_OPEN, fKernelAction);
		}
		if (fUSEAction.isEnabled()) {
			mgr.insertAfter(ICommonMenuConstants.GROUP_OPEN, fUSEAction);
		}
		if (fConfigAction.isEnabled()) {
			mgr.insertAfter(ICommonMenuConstants.GROUP_OPEN, fConfigAction);
		}
	}

	@SuppressWarnings( ( "deprecation" ) )
	public void fillActionBars(IActionBars bars) {
		// handle double clicks for opening
		super.fillActionBars(bars);
		
		// All three write the same OPEN handler slot, so when more than one is enabled the config
		// action wins over USE, and USE over kernel.
		if (fKernelAction.isEnabled()) {

			bars.setGlobalActionHandler(ICommonActionConstants.OPEN,
					fKernelAction);
		}
		if (fUSEAction.isEnabled()) {

			bars.setGlobalActionHandler(ICommonActionConstants.OPEN, fUSEAction);
		}
		if (fConfigAction.isEnabled()) {

			bars.setGlobalActionHandler(ICommonActionConstants.OPEN,
					fConfigAction);
		}
		// Pushes the new handler to the action bars at once.
		bars.updateActionBars();
	}

}
