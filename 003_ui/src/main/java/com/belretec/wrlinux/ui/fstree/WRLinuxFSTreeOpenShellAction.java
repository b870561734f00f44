/*
 * Opens a shell for a single selected tree node, in the node's folder or, for a file, its
 * containing directory. It uses the platform configured for the node's project.
 */
package com.belretec.wrlinux.ui.fstree;

import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.pb.ui.actions.WROpenShellAction;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;

public class WRLinuxFSTreeOpenShellAction extends WROpenShellAction {

	protected boolean updateSelection(IStructuredSelection selection) {
		List<?> sel = getSelectedNonResources();
		if (sel.size() == 1) {
			Iterator<?> itr = sel.iterator();
			while (itr.hasNext()) {
				Object o = itr.next();
				if (o instanceof WRLinuxFSTreeNode) {
					IProject project = ((WRLinuxFSTreeNode)o).getProject();
					if (project != null && project.isOpen()) {
						setActionText(project);
					}
					// The action is enabled for any single node; the label names the project only
					// when that project is open.
					return true;
				}
			}
		}
		return false;
	}

	protected void doRun(boolean bForceSelectionMode) {
		List<?> sel = getSelectedNonResources();
		if (sel.size() == 1) {
			Iterator<?> itr = sel.iterator();
			while (itr.hasNext()) {
				Object o = itr.next();
				if (o instanceof WRLinuxFSTreeNode) {
					WRLinuxFSTreeNode tn = (WRLinuxFSTreeNode) o;
					IPath location = tn.getFolderLocation();
					openShell(WRProjectPropertyManager.getInstance().getPlatform(tn.getProject()), tn.getProject(), location);
				}
			}
		}
	}
}
