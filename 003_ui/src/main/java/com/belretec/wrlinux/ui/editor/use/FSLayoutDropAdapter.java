/*
 * Adds one dropped file or folder into the FS layout tree. The source can be an operating-system
 * path from `FileTransfer` or a workspace resource from `ResourceTransfer`. Both `validateDrop`
 * and `performDrop` resolve the drop target to a directory entry with `getTargetEntry` and ask the
 * page, through `checkAddDirEntry`, whether entries may be added there. `performDrop` then checks
 * that the source exists on disk and calls `addDir` or `addFile` on the page.
 */
package com.belretec.wrlinux.ui.editor.use;

import com.belretec.wrlinux.core.fs.FSEntry;
import com.belretec.wrlinux.core.fs.FSTreeEntry;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;

public class FSLayoutDropAdapter extends ViewerDropAdapter {

	private FSLayoutPage fPage;
	protected FSLayoutDropAdapter(FSLayoutPage page,
			StructuredViewer viewer) {
		super(viewer);
		fPage = page;
	}

	/**
	 * Forcing `DROP_COPY` here and in `dragOperationChanged` means a move or link chosen with
	 * modifier keys is always turned into a copy.
	 */
	public void dragEnter(DropTargetEvent event) {
		// set the drop type to a specific operation
		event.detail = DND.DROP_COPY;
	}

	public void dragOperationChanged(DropTargetEvent event) {
		// set the drop type to a specific operation
		event.detail = DND.DROP_COPY;
	}

	/**
	 * Returns false, and adds nothing, for any of these: more than one item, a workspace resource
	 * that is not a file or folder, a resource with no local file system location, an unknown data
	 * type, an unresolvable target, a destination the page refuses, or a path that does not exist.
	 */
	public boolean performDrop(Object data) {
		
		String addFile = null;
		
		// file(s) drag/drop from the system
		if (data instanceof String[]) {
			String[] names = (String[]) data;
			if (names.length != 1) {
				return false;
			}
			addFile = names[0];
			
		} else if (data instanceof IResource[]) {
			IResource[] names = (IResource[]) data;
			if (names.length != 1) {
				return false;
			}
			IResource res = names[0];
			if (!(res instanceof IFile || res instanceof IFolder)) {
				return false;
			}
			// A resource without a local location cannot be opened as a `java.io.File`, so the
			// drop is refused.
			if (res.getLocation() == null) {
				return false;
			}
			addFile = res.getLocation().toString();
		}
		
		if (addFile == null) {
			return false;
		}
		
		Object target = getCurrentTarget();
		
		if (target == null) {
			return false;
		}
		FSEntry destEntry = getTargetEntry(target);
		if (destEntry == null) {
			return false;
		}
		String destination = destEntry.getPath();
		// This repeats the check from `validateDrop`, because the target can change between
		// validation and the actual drop.
		if (fPage.checkAddDirEntry(destination) == false) {
			return false;
		}
		
		
		File f = new File(addFile);
		if (f.exists()) {
			// This is non-null only when the drop landed on an `FSTreeEntry`; for an `FSEntry`
			// target the page receives null.
			FSTreeEntry selectedDir = getTargetDirEntry(target); 
			if (f.isDirectory()) {
				fPage.addDir(destination, f.getAbsolutePath(), selectedDir);
			} else {
				fPage.addFile(destination, f.getAbsolutePath(), selectedDir);
			}
			return true;
		} 
		return false;
	}

	/**
	 * Accepts any transfer type and operation; the decision depends only on whether the target
	 * resolves to an entry the page allows adding into.
	 */
	public boolean validateDrop(Object target, int operation,
			TransferData transferType) {
		
		FSEntry destEntry = getTargetEntry(target);
		if (destEntry == null) {
			return false;
		}
		String destination = destEntry.getPath();
		if (fPage.checkAddDirEntry(destination) == false) {
			return false;
		}
		return true;
	}
	
	/**
	 * Resolves the page entry the drop goes into. A file entry maps to its parent, e.g.
	 * "/etc/init.d/rcS" to "/etc/init.d"; a directory entry is the destination itself.
	 */
	private FSEntry getTargetEntry(Object target) {
		String destination = null;
		if (target instanceof FSEntry) {
			FSEntry selectedEntry = (FSEntry) target;
			String path = selectedEntry.getPath();
			// if the selection is a file then we are dropping onto its parent
			if (!selectedEntry.isDir()) {
				IPath parent = new Path(path).removeLastSegments(1);
				destination = parent.toString();
			} else {
				destination = path;
			}
		} else if (target instanceof FSTreeEntry) {
			FSTreeEntry selectedDir = (FSTreeEntry) target;
			destination = selectedDir.getEntry().getPath();
		}
		return fPage.getEntryOfPath(destination);
	}
	
	private FSTreeEntry getTargetDirEntry(Object target) {
		if (target instanceof FSTreeEntry) {
			return (FSTreeEntry) target;
		}
		return null;
	}
}
