/*
 * Imports an existing platform project folder as a PlatformProject from the command line. execute
 * resolves the platform and project type, installs the import strategy, then runs doExecute.
 * doExecute checks the name and location, verifies that the folder holds a platform project,
 * builds the import input, checks the license and creates the project. After creation it runs the
 * platform's configure script with import arguments, and success is reported only if every step,
 * the script included, succeeds.
 */
package com.belretec.wrlinux.core.commands;

import com.belretec.core.installregistry.WindUtils;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.pb.core.project.extensions.WRPlatformManager;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.shell.core.ipc.IPC;
import com.belretec.wrlinux.core.model.WRLinuxPlatformProjectImportStrategy;
import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;
import com.belretec.wrlinux.core.model.WRLinuxProjectUtilsCoreManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class WRLinuxImportPlatformCommand extends AbstractWRLinuxCreateCommand {
	private CmdParameter fPath;
	
	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		// Required positional folder; its value is validated in doExecute and passed to the input
		// as the import directory.
		fPath = factory.parameter("<folder>", true, "the absolute location of the Wind River Linux project"); //$NON-NLS-1$
		super.declareParameters(factory);
	}
	
	protected void execute(ICommand.DoneExecute callback){
		if(!setPlatform(callback))
			return;
		// Maps the platform's subtype and PlatformProject to a project type; null stops the
		// command with an error.
		fProjectType = WRPlatformManager.getInstance().getProjectType(fPlatform.getSubType(), getProjectType());
		if (fProjectType == null) {
			reportError(callback, "Project type not found."); //$NON-NLS-1$
			return;
		}
		fStrategy = new WRLinuxPlatformProjectImportStrategy();
		if (fStrategy == null) {
			reportError(callback, "Project creation strategy not found."); //$NON-NLS-1$
			return;
		}

		// Both IDs are set before doExecute, because initInput reads the type ID when it
		// initializes the input.
		fStrategy.setProjectTypeID("PlatformProject"); //$NON-NLS-1$
		fStrategy.setProjectTypeShortID("PlatformProject"); //$NON-NLS-1$

		
		// An empty success message is reported only when doExecute returns true; each failure path
		// has already reported its own error.
		if(doExecute(callback))
			reportSuccess(callback, ""); //$NON-NLS-1$
	}
	
	@Override
	protected boolean doExecute(ICommand.DoneExecute callback) {
		if (!setProjectNameAndLocation(fProject.getValue(), fName.getValue(), callback))
			return false;
		if (!checkProjectNameAndLocation(false, callback))
			return false;
		
		// Checks the given folder, not the new project's location, and fails before any input is
		// built or any project is created.
		if (!WRLinuxProjectUtilsCoreManager.isAPlatformProject(new Path(fPath.getValue()))) {
			reportError(callback, "This folder does not contain a valid Wind River Linux project"); //$NON-NLS-1$
			return false;
		}
		
		initInput();
		
		if(!checkLicense(callback))
			return false;
		
		IProject p = doCreateProject(fStrategy, null);
		if(p == null) {
			reportError(callback, "Project creation failed."); //$NON-NLS-1$
			cleanupLocation();
			return false;
		}
		// The configure script runs only after the project was created; its failure fails the
		// import.
		return doPerformPostFinish(callback, p);
	}

	public String getProjectType() {
		return "PlatformProject"; //$NON-NLS-1$
	}
	
	private boolean doPerformPostFinish(ICommand.DoneExecute callback, IProject project){
		// The platform is read from the project just created, so this must run after
		// doCreateProject.
		String scriptsPath = WindUtils.expandPath(WRProjectPropertyManager.getInstance().getPlatform(project), "$WIND_LINUX_CONFIGURE"); //$NON-NLS-1$
		
		// nothing to do when the configure script variable is not defined
		if (scriptsPath == null || scriptsPath.equals("$WIND_LINUX_CONFIGURE")) { //$NON-NLS-1$
			return true;
		}
		
		StringBuffer output = new StringBuffer();
		WRLinuxProjectAttributes attr = new WRLinuxProjectAttributes(project);
		IPath projRootDir = attr.getRootDir();

		// For project demo in workspace /ws with root /ws/demo this gives --import
		// --project-dir=/ws/demo --workspace=/ws --name=demo, with --port added only when the
		// server port is zero or more.
		List<String> args = new ArrayList<String>();
		args.add("--import"); //$NON-NLS-1$
		args.add("--project-dir=" + projRootDir.toString()); //$NON-NLS-1$
		args.add("--workspace=" //$NON-NLS-1$
				+ ResourcesPlugin.getWorkspace().getRoot().getLocation().toString());
		if(IPC.getInstance().getServerPort() >= 0)
			args.add("--port=" + IPC.getInstance().getServerPort()); //$NON-NLS-1$
		args.add("--name=" + project.getName()); //$NON-NLS-1$

		String javaHome = System.getProperty("java.home"); //$NON-NLS-1$
		// The JRE and architecture arguments are added together, and only when java.home is set.
		if (javaHome != null) {
			args.add("--with-jre=" + javaHome); //$NON-NLS-1$
			args.add("--arch=" + Platform.getOSArch()); //$NON-NLS-1$
		}

		try {
			// Only an InvocationTargetException counts as a script failure here; the script's
			// output goes into the buffer.
			WRLinuxProjectUtilsCoreManager.execScript(
				WRProjectPropertyManager.getInstance().getPlatform(project),
				scriptsPath,
				args,
				null, 
			    projRootDir.toFile(), 
			    output, 
			    new NullProgressMonitor());

		} catch (InvocationTargetException e) {
			// A script failure is reported, and doExecute returns false, so no success follows.
			reportError(callback, e);
			return false;
		}
		return true;
	}
	
	@Override
	protected void initInput() {
		// Uses the platform input type so the import directory reaches the strategy; fStrategy
		// must already be set by execute.
		WRLinuxCLIPlatformProjectCreationInput input = new WRLinuxCLIPlatformProjectCreationInput();
		input.setImportDirectory(fPath.getValue());
		
		input.init(getProjectName(), getExternalProjectLocation(), 
				null, fPlatform, fStrategy.getProjectTypeID());
		
		fStrategy.setInput(input);
	}
}
