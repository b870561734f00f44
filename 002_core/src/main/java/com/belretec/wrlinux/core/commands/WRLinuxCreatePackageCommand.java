/*
 * Command-line command that creates a UserProject in package mode; a required -folder option names
 * the platform project root, which the input uses as its sysroot in place of the -sdk option.
 */
package com.belretec.wrlinux.core.commands;

import com.belretec.shell.core.commands.CmdOption;
import com.belretec.shell.core.commands.CmdParameterFactory;

public class WRLinuxCreatePackageCommand extends AbstractWRLinuxCreateCommand {

	private CmdOption fPlatformProject;
	
	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		fPlatformProject = factory.option("-folder", "<folder>", true, "platform project root"); //$NON-NLS-1$  //$NON-NLS-2$
		super.declareParameters(factory);
	}
	
	public String getProjectType() {
		return "UserProject"; //$NON-NLS-1$
	}
	
	@Override
	protected void initInput() {
		WRLinuxCLIProjectCreationInput input = new WRLinuxCLIProjectCreationInput();
		// Package mode must be set before init, since init filters the build specs by it.
		input.setPkgMode(true);
		input.setPlatformProject(fPlatformProject.getValue());
		
		input.init(getProjectName(), getExternalProjectLocation(), 
				null, fPlatform, fStrategy.getProjectTypeID());
		
		fStrategy.setInput(input);
	}
}
