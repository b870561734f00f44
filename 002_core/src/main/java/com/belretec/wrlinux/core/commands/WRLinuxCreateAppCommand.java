/*
 * Command-line command that creates an ApplicationProject; it declares the -sdk option ahead of
 * the inherited parameters and passes that sysroot to the creation input.
 */
package com.belretec.wrlinux.core.commands;

import com.belretec.shell.core.commands.CmdParameterFactory;

public class WRLinuxCreateAppCommand extends AbstractWRLinuxCreateCommand {
	
	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		declareSysroot(factory);
		super.declareParameters(factory);
	}
	
	public String getProjectType() {
		return "ApplicationProject"; //$NON-NLS-1$
	}
	
	@Override
	protected void initInput() {
		WRLinuxCLIProjectCreationInput input = new WRLinuxCLIProjectCreationInput();
		// Set before init, and then the finished input is handed to the strategy.
		input.setSysroot(fSysroot.getValue());
		
		input.init(getProjectName(), getExternalProjectLocation(), 
				null, fPlatform, fStrategy.getProjectTypeID());
		
		fStrategy.setInput(input);
	}
}
