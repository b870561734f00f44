/*
 * Base for the command-line create commands. It declares the project and name parameters and runs
 * creation in a fixed order: set and check the name and location, let the subclass build its input
 * via initInput, check the license, then create the project, removing the location again if
 * creation returns null.
 */
package com.belretec.wrlinux.core.commands;

import com.belretec.pb.core.project.commands.AbstractCreateCommand;
import com.belretec.shell.core.commands.CmdOption;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import org.eclipse.core.resources.IProject;

public abstract class AbstractWRLinuxCreateCommand extends
		AbstractCreateCommand {
	private static final String[] VALID_PLATFORM_SUBTYPES = {"wrlinux"}; //$NON-NLS-1$
	protected CmdOption fSysroot;
	
	
	
	/**
	 * Subclasses call this from declareParameters to add the optional -sdk option; if they don't,
	 * fSysroot stays null.
	 */
	protected final void declareSysroot(CmdParameterFactory factory) {
		fSysroot = factory.option("-sdk", "<folder>", false, "additional Wind River Linux SDK to use"); //$NON-NLS-1$
	}
	
	@Override
	protected void declareParameters(CmdParameterFactory factory){
		super.declareParameters(factory);
		declareProject(factory);
		declareName(factory);
	}
	
	protected boolean doExecute(ICommand.DoneExecute callback) {
		if (!setProjectNameAndLocation(fProject.getValue(), fName.getValue(), callback))
			return false;		
		
		if (!checkProjectNameAndLocation(true, callback))
			return false;
		
		initInput();
		
		if(!checkLicense(callback))
			return false;
		
		IProject p = doCreateProject(fStrategy, null);
		if(p == null) {
			reportError(callback, "Project creation failed."); //$NON-NLS-1$
			cleanupLocation();
			return false;
		}
		return true;
	}

	
	
	protected abstract void initInput();
	
	protected String[] getValidPlatformSubTypes() {
		return VALID_PLATFORM_SUBTYPES;
	}
}
