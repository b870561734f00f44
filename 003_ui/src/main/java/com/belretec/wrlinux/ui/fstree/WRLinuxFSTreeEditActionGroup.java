/*
 * Narrows the inherited edit action group for the FS tree view: its context menu gets the copy,
 * paste and delete actions in the standard edit group, and each one is added only while it is
 * enabled.
 */
package com.belretec.wrlinux.ui.fstree;

import com.belretec.pb.ui.actions.WREditActionGroup;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.navigator.ICommonMenuConstants;

public class WRLinuxFSTreeEditActionGroup extends WREditActionGroup {

	public WRLinuxFSTreeEditActionGroup(IViewPart viewPart) {
		super(viewPart);
	}
	
	 /*
     * Only copy, paste and delete are offered for the Linux FS tree.
     */
	@Override
	public void fillContextMenu(IMenuManager manager) {
		if (fCopyAction.isEnabled())
			manager.appendToGroup(ICommonMenuConstants.GROUP_EDIT,
					fCopyAction);
		if (fPasteAction.isEnabled())
			manager.appendToGroup(ICommonMenuConstants.GROUP_EDIT,
					fPasteAction);
		if (fDeleteAction.isEnabled())
			manager.appendToGroup(ICommonMenuConstants.GROUP_EDIT,
					fDeleteAction);
	}
}
