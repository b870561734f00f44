/*
 * Stand-in for the host IDE's workspace helpers: the editor input of a file in the file system.
 */
package com.belretec.resources.ui.util;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;

public class WorkspaceHelper {

	/** A file editor input when the file lies in the workspace, a file-store input outside; null when there is no file. */
	public static IEditorInput getEditorInputForLocation(IPath location) {
		if (!location.toFile().isFile())
			return null;
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(location.toFile().toURI());
		if (files.length > 0)
			return new FileEditorInput(files[0]);
		return new FileStoreEditorInput(EFS.getLocalFileSystem().getStore(location));
	}
}
