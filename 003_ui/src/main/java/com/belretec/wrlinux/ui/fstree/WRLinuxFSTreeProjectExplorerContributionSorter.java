/*
 * Orders FS tree nodes in the viewer: folders come before files, and within each group names
 * compare ignoring case, so "a.c" precedes "B.c". Any pair that includes a non-node element
 * compares as 0 and is left unordered.
 */
package com.belretec.wrlinux.ui.fstree;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class WRLinuxFSTreeProjectExplorerContributionSorter extends ViewerSorter {
	public int compare(Viewer viewer, Object e1, Object e2) {
		int result = 0;
		if ( (e1 instanceof  WRLinuxFSTreeNode ) && (e2 instanceof WRLinuxFSTreeNode)){
			WRLinuxFSTreeNode node1= (WRLinuxFSTreeNode) e1;
			WRLinuxFSTreeNode node2= (WRLinuxFSTreeNode) e2;
			 if ( node1.isFolder() && node2.isFolder() )
			 {
				 result = node1.getNodeName().compareToIgnoreCase(node2.getNodeName());
				 return result;
			 }
			 else if (!node1.isFolder() && !node2.isFolder()) {
				 result = node1.getNodeName().compareToIgnoreCase(node2.getNodeName());
				 return result;
			 }
			 else if ( node1.isFolder())
				 return -1;
			 return 1;
		} else {
			return result;
		}
		
	}
}
