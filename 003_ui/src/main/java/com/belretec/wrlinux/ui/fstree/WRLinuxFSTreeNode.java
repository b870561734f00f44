/*
 * Represents one file or directory on disk as a tree node whose children are listed from the
 * directory anew on each getChildren call. Each child inherits the project and project root from
 * its parent. Folder status is read from disk on every query. Equality goes by path, so nodes
 * rebuilt elsewhere, such as by the link helper, match those already shown in the viewer.
 */
package com.belretec.wrlinux.ui.fstree;

import com.belretec.runtime.utils.GlobMatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeMatcher;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * A file system node in the WRLinux FS tree
 */
public class WRLinuxFSTreeNode extends PlatformObject implements IWorkbenchAdapter {

	private IPath fPath;
	private IProject fProject;
	protected Object fParent;
	private IPath fProjectRoot;

	public WRLinuxFSTreeNode(IProject project, Object parent, IPath path, IPath projectRoot) {
		fProject = project;
		fParent = parent;
		fPath = path;
		// When no root is given, the parent must be a tree node, since its root is copied; a
		// parent of another type with a null root would fail the cast.
		if (projectRoot != null) {
			fProjectRoot = projectRoot;
		} else {
			if (parent != null) {
				fProjectRoot = ((WRLinuxFSTreeNode)parent).getProjectRoot();
			}
		}
	}

	public Object[] getChildren(Object o) {
		List<WRLinuxFSTreeNode> children = new ArrayList<WRLinuxFSTreeNode>();
		// A file, or a path no longer on disk, yields no children; listFiles may also return null
		// for a directory that cannot be read.
		if (fPath.toFile().isDirectory()) {
			File[] files = fPath.toFile().listFiles();
			if (files != null) {
				for (int i=0; i<files.length; i++) {
					children.add(new WRLinuxFSTreeNode(getProject(), this, new Path(files[i].getAbsolutePath()), null));
				}
			}
		}
		return children.toArray();
	}

	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}

	public ImageDescriptor getBaseImage() {
		if (isFolder()) {
			return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FOLDER);
		} else {
			// Picks the editor icon for the content type the project matches from the file name,
			// and falls back to the generic file icon.
			IContentType contentType = guessContentType();
			ImageDescriptor image = null;
			if (contentType != null) {
				image = PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(fPath.lastSegment(), contentType);
			}
			if (image == null) {
				image = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FILE);
			}
			return image;
		}
	}

	private IContentType guessContentType() {
		String fileName = fPath.lastSegment();
		try {
			IContentTypeMatcher matcher = getProject().getContentTypeMatcher();
			return matcher.findContentTypeFor(fileName);
		} catch (CoreException e) {
			// ignore
		}
		return null;
	}

	public String getLabel(Object o) {
		return fPath.lastSegment();
	}

	public Object getParent(Object o) {
		return fParent;
	}

	public boolean isFolder() {
		return fPath.toFile().isDirectory();
	}

	public String getNodeName() {
		 return getLabel(null);
	}

	/**
	 * For a file this is its containing directory; for example, /w/p/src/a.c gives /w/p/src.
	 */
	public IPath getFolderLocation() {
		if (!isFolder()) {
			return fPath.removeLastSegments(1);
		}
		return fPath;
	}

	public IPath getFileLocation() {
		if (!isFolder()) {
			return fPath;
		}
		// Folders have no file location, so callers must check for null.
		return null;
	}

	public IPath getLocation() {
		return fPath;
	}

	public String toString() {
		return getNodeName();
	}

	public boolean isBuildTree() {
		return isMatchingDirFilter("build*"); //$NON-NLS-1$
	}

	public boolean isDistTree() {
		return isMatchingDirFilter("dist"); //$NON-NLS-1$
	}

	public boolean isExportTree() {
		return isMatchingDirFilter("export"); //$NON-NLS-1$
	}

	protected IPath getProjectRoot() {
		return fProjectRoot;
	}

	/**
	 * Removes the leading segments shared with the project root from the folder location.
	 */
	private IPath getProjectRelativePath() {
		IPath p = getFolderLocation();
		int i = p.matchingFirstSegments(getProjectRoot());
		return p.removeFirstSegments(i);
	}


	/**
	 * Tests only the first directory below the project root, either exactly or as a glob. Example:
	 * root /w/p and file /w/p/build_x86/a.c give build_x86, which matches build*. The root itself
	 * has no segments and never matches.
	 */
	public boolean isMatchingDirFilter(String dirFilter) {
		IPath p = getProjectRelativePath();
		if (p != null && p.segmentCount() != 0) {
			if (p.segment(0).equals(dirFilter)) {
				return true;
			} else {
				GlobMatcher matcher = new GlobMatcher(dirFilter);
				if (matcher.matches(p.segment(0))) {
					return true;
				}
			}
		}

		return false;
	}

	public Object getParent() {
		return fParent;
	}

	public IProject getProject() {
		return fProject;
	}

	public boolean equals(Object object) {
		if (object != null && object instanceof WRLinuxFSTreeNode) {
			if (object == this) {
				return true;
			} else {
				WRLinuxFSTreeNode item = (WRLinuxFSTreeNode) object;
				if (getLocation().equals(item.getLocation())) {
					return true;
				}
			}
		}

		return false;
	}

	public int hashCode() {
		return getLocation().hashCode();
	}
}
