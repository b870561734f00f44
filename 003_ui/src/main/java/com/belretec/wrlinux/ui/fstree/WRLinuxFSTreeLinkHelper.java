/*
 * Links the file-system tree with editors both ways. A selected file node brings its open editor
 * forward. An editor on a local file is mapped back to a newly built chain of tree nodes, rooted
 * at the platform project that owns the file.
 */
package com.belretec.wrlinux.ui.fstree;

import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;
import com.belretec.wrlinux.core.model.WRLinuxProjectUtilsCoreManager;

import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.navigator.ILinkHelper;

public class WRLinuxFSTreeLinkHelper implements ILinkHelper {

	/**
	 * Only brings an already open editor forward; folders and selections that do not start with a
	 * tree node do nothing.
	 */
	public void activateEditor(IWorkbenchPage page, IStructuredSelection selection) {
		if (selection == null || selection.isEmpty()) {
			return;
		}
		if (selection.getFirstElement() instanceof WRLinuxFSTreeNode){
			WRLinuxFSTreeNode node = (WRLinuxFSTreeNode)selection.getFirstElement();
			if (node.isFolder()) {
				return;
			}
			IPath p = node.getFileLocation();
			FileStoreEditorInput input =
		     new FileStoreEditorInput(EFS.getLocalFileSystem().fromLocalFile(p.toFile()));
			// Matches only editors opened on a file-store input for the same local file.
			IEditorPart editor = page.findEditor(input);
			if (editor != null) {
				page.bringToTop(editor);
			}
		}
	}

	public IStructuredSelection findSelection(IEditorInput input) {
		if (input instanceof FileStoreEditorInput) {
            URI uri = ((FileStoreEditorInput)input).getURI();
            IPath p = new Path(uri.getPath());
            IProject platformProject = WRLinuxProjectUtilsCoreManager.getPlatformProjectOfLocation(p);
            if (platformProject != null) {
            	WRLinuxProjectAttributes attr = new WRLinuxProjectAttributes(platformProject);
            	IPath projectRootPath = attr.getRootDir();
            	if (projectRootPath != null) {
            		boolean rootLinked = false;
            		// Exactly one tree entry, ROOT, means the root directory is itself a top node,
            		// so its last segment stays in the relative path.
            		if (attr.getFSTreeList() != null && attr.getFSTreeList().size() == 1 && attr.getFSTreeList().get(0).equals("ROOT")) { //$NON-NLS-1$
            			rootLinked = true;
            		}
            		IPath relPath = null;
            		if (rootLinked) {
            			relPath = p.removeFirstSegments(projectRootPath.segmentCount() - 1);
            		} else {
            			relPath = p.removeFirstSegments(projectRootPath.segmentCount());
            		}
            		Object parent = platformProject;
            		WRLinuxFSTreeNode node = null;
            		// Builds nodes from the shallowest ancestor down to the file. Example: root
            		// /a/b and file /a/b/c/d.txt give relPath c/d.txt, so i=1 makes /a/b/c and i=0
            		// makes the file node. With ROOT, relPath is b/c/d.txt and /a/b comes first.
            		for (int i = relPath.segmentCount() - 1; i >= 0; i--) {
            			IPath pathSegment = p.removeLastSegments(i);
            			node = new WRLinuxFSTreeNode(platformProject, parent, pathSegment, projectRootPath);
            			parent = node;
            		}
            		return new StructuredSelection(node);
            	}
            }
		}
		return StructuredSelection.EMPTY;
	}
}
