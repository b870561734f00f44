/*
 * Context-menu refresh for FS tree nodes. SelectionListenerAction calls updateSelection on each
 * selection change to enable or disable the action, and run asks the common viewer to refresh each
 * selected node.
 */
package com.belretec.wrlinux.ui.fstree;

import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.navigator.CommonViewer;

/*
 * This class handles context menu's "Refresh"
 */
public class WRLinuxFSTreeRefreshAction extends SelectionListenerAction {

	private CommonViewer fViewer;

	public WRLinuxFSTreeRefreshAction(Shell shell,CommonViewer viewer) {
		super(WRLinuxUIMessages.getString("WRLinuxFSTreeRefreshAction.0"));

		fViewer = viewer;
	}

	/**
	 * Reads the superclass's non-resource part of the selection rather than the argument. An empty
	 * list, or one holding any object that is not a node, disables the action.
	 */
	protected boolean updateSelection(IStructuredSelection selection) {
		List<?> sel = getSelectedNonResources();
		if (sel.size() == 0) {
			return false;
		} else {
			// Enable only when every selected item is an FS tree node
			Iterator<?> nextSel = sel.iterator();
			while (nextSel.hasNext()) {
				Object o = nextSel.next();
				if (!(o instanceof WRLinuxFSTreeNode)) {
					return false;
				}
			}
		}
		return true;
	}

	public void run() {
		List<?> sel = getSelectedNonResources();
		if (sel.size() == 0)
			return;

		// Non-node entries are skipped. Refreshing a node makes the viewer ask the content
		// provider for that node's children again.
		Iterator<?> nextSel = getSelectedNonResources().iterator();
		while (nextSel.hasNext()) {
			Object o = nextSel.next();
			if (o instanceof WRLinuxFSTreeNode) {
				WRLinuxFSTreeNode node = (WRLinuxFSTreeNode) o;
				fViewer.refresh(node);
			}
		}
	}
}
