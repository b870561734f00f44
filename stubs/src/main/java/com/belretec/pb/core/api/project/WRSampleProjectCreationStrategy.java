/*
 * Stand-in for the host IDE's sample project creation strategy: creates a project like the base
 * strategy and copies the sample folder its input names (getImportDirectory()) into it.
 */
package com.belretec.pb.core.api.project;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class WRSampleProjectCreationStrategy extends WRProjectCreationStrategy {

	@Override
	public IProject doPerform(Object computationContext, IProgressMonitor monitor) {
		IProject project = super.doPerform(computationContext, monitor);
		String sample = getInput().getImportDirectory();
		if (project != null && sample != null) {
			try {
				copy(new File(sample), project, monitor);
			} catch (CoreException | IOException e) {
				Platform.getLog(WRSampleProjectCreationStrategy.class).error("Cannot copy the sample " + sample, e); //$NON-NLS-1$
			}
		}
		return project;
	}

	private static void copy(File from, IContainer to, IProgressMonitor monitor) throws CoreException, IOException {
		File[] files = from.listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (f.isDirectory()) {
				IFolder folder = to.getFolder(new Path(f.getName()));
				folder.create(IResource.FORCE, true, monitor);
				copy(f, folder, monitor);
			} else {
				IFile file = to.getFile(new Path(f.getName()));
				try (InputStream in = new FileInputStream(f)) {
					file.create(in, IResource.FORCE, monitor);
				}
			}
		}
	}
}
