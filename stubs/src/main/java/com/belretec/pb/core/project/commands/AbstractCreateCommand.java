/*
 * Stand-in for the host IDE's base of the project creation commands: <project> (a project name or
 * an absolute project folder) and [<name>], the platform, the project type and its strategy.
 */
package com.belretec.pb.core.project.commands;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.core.installregistry.WRInstallRegistryFactory;
import com.belretec.pb.core.api.project.WRProjectCreationStrategy;
import com.belretec.pb.core.project.extensions.WRPlatformManager;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

public abstract class AbstractCreateCommand extends AbstractProjectCommand {

	protected CmdParameter fProject;
	protected CmdParameter fName;
	protected IWRInstallRegistry.IWRPlatform fPlatform;
	protected WRPlatformManager.WRProjectType fProjectType;
	protected WRProjectCreationStrategy fStrategy;
	private String fProjectName;
	private IPath fLocation;
	private boolean fLocationExisted;

	/** The project type id this command creates. */
	public abstract String getProjectType();

	protected abstract boolean doExecute(ICommand.DoneExecute callback);

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
	}

	protected void declareProject(CmdParameterFactory factory) {
		fProject = factory.parameter("<project>", true, "project name, or absolute project folder"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected void declareName(CmdParameterFactory factory) {
		fName = factory.parameter("<name>", false, "project name (default: the folder's name)"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The platform subtypes the command accepts (the first installed one is used). */
	protected String[] getValidPlatformSubTypes() {
		return new String[0];
	}

	@Override
	protected void execute(ICommand.DoneExecute callback) {
		if (!setPlatform(callback))
			return;
		fProjectType = WRPlatformManager.getInstance().getProjectType(fPlatform.getSubType(), getProjectType());
		fStrategy = fProjectType == null ? null : fProjectType.getProjectCreationStrategy();
		if (fStrategy == null) {
			reportError(callback, "Project type " + getProjectType() + " not found."); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		if (doExecute(callback))
			reportSuccess(callback, "Created project " + fProjectName + "."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected boolean setPlatform(ICommand.DoneExecute callback) {
		for (String subType : getValidPlatformSubTypes()) {
			fPlatform = WRInstallRegistryFactory.getInstance().getDefaultPlatform(subType);
			if (fPlatform != null)
				return true;
		}
		reportError(callback, "No platform of the types " + String.join(", ", getValidPlatformSubTypes()) + " is installed."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return false;
	}

	/** A name gives a project in the workspace; an absolute folder a project there, named after it by default. */
	protected boolean setProjectNameAndLocation(String project, String name, ICommand.DoneExecute callback) {
		IPath path = new Path(project);
		fLocation = path.isAbsolute() ? path : null;
		fProjectName = name != null ? name : path.lastSegment();
		if (fProjectName == null) {
			reportError(callback, "No project name in " + project); //$NON-NLS-1$
			return false;
		}
		if (fLocation != null && fLocation.equals(ResourcesPlugin.getWorkspace().getRoot().getLocation().append(fProjectName)))
			fLocation = null;
		fLocationExisted = getLocation().toFile().exists();
		return true;
	}

	/** The name must be valid and free; with newLocation the folder must not hold a project yet. */
	protected boolean checkProjectNameAndLocation(boolean newLocation, ICommand.DoneExecute callback) {
		IStatus status = ResourcesPlugin.getWorkspace().validateName(fProjectName, IResource.PROJECT);
		if (!status.isOK()) {
			reportError(callback, status.getMessage());
			return false;
		}
		if (ResourcesPlugin.getWorkspace().getRoot().getProject(fProjectName).exists()) {
			reportError(callback, "A project named " + fProjectName + " already exists."); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		if (newLocation && getLocation().append(".project").toFile().exists()) { //$NON-NLS-1$
			reportError(callback, "The folder " + getLocation() + " already holds a project."); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		return true;
	}

	protected String getProjectName() {
		return fProjectName;
	}

	/** The project folder outside the workspace's default place, null for the default. */
	protected String getExternalProjectLocation() {
		return fLocation == null ? null : fLocation.toString();
	}

	private IPath getLocation() {
		return fLocation != null ? fLocation : ResourcesPlugin.getWorkspace().getRoot().getLocation().append(fProjectName);
	}

	/** Creates the project through the strategy's public entry (which asks the licence); null on failure. */
	protected IProject doCreateProject(WRProjectCreationStrategy strategy, Object computationContext) {
		try {
			return strategy.perform(computationContext, new NullProgressMonitor());
		} catch (CoreException e) {
			Platform.getLog(AbstractCreateCommand.class).log(e.getStatus());
			return null;
		}
	}

	/** Removes what a failed creation left: the project handle, and the folder unless it was there before. */
	protected void cleanupLocation() {
		try {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(fProjectName);
			if (project.exists())
				project.delete(false, true, null);
			if (!fLocationExisted && getLocation().toFile().exists())
				try (var walk = Files.walk(getLocation().toFile().toPath())) {
					walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
				}
		} catch (CoreException | IOException e) {
			Platform.getLog(AbstractCreateCommand.class).error("Cannot clean up " + getLocation(), e); //$NON-NLS-1$
		}
	}
}
