/*
 * Context-menu group for FS tree views that adds the inherited move and rename actions, each only
 * when it is currently enabled. Both go into the reorganize group, move first, so rename always
 * follows move there.
 */
package com.belretec.wrlinux.ui.fstree;

import com.belretec.pb.ui.actions.WRRefactorActionGroup;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.navigator.ICommonMenuConstants;

public class WRLinuxFSTreeRefactorActionGroup extends
		 WRRefactorActionGroup {

	public WRLinuxFSTreeRefactorActionGroup(IViewPart viewPart) {
		super(viewPart);
	}

	/**
	 * Move goes into the reorganize group, and rename is appended after it.
	 */
	public void fillContextMenu(IMenuManager manager) {
		if( fMoveAction.isEnabled())
		manager.appendToGroup(
				ICommonMenuConstants.GROUP_REORGANIZE,
				fMoveAction);
	
		if( fRenameAction.isEnabled())
		manager.appendToGroup(ICommonMenuConstants.GROUP_REORGANIZE, fRenameAction);
	}
	

}
