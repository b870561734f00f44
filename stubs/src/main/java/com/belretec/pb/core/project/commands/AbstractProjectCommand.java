/*
 * Stand-in for the host IDE's base of typed commands on a project: the project a command works on,
 * given as a workspace path or as a project folder.
 */
package com.belretec.pb.core.project.commands;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;

public abstract class AbstractProjectCommand extends AbstractCommand {

	private IProject fCurrentProject;

	/** Declares the positional <project> parameter. */
	protected CmdParameter declareProject(CmdParameterFactory factory, boolean required) {
		return factory.parameter("<project>", required, "the project"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Makes the project of the workspace path (e.g. "/name" or "/name/folder") the current one; with
	 * mustExist, a path to no existing resource leaves no current project.
	 */
	protected void setPath(String path, boolean projectOnly, boolean mustExist) {
		fCurrentProject = null;
		Path p = new Path(path);
		if (p.segmentCount() == 0 || (projectOnly && p.segmentCount() != 1))
			return;
		IResource r = ResourcesPlugin.getWorkspace().getRoot().findMember(p);
		if (r != null)
			fCurrentProject = r.getProject();
		else if (!mustExist)
			fCurrentProject = ResourcesPlugin.getWorkspace().getRoot().getProject(p.segment(0));
	}

	/** The current project, null when none is set. */
	protected IProject getProject() {
		return fCurrentProject;
	}

	/** The project whose folder is the file-system path, or null. */
	protected IProject getProject(String path) {
		Path p = new Path(path);
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			if (p.equals(project.getLocation()))
				return project;
		return null;
	}
}
