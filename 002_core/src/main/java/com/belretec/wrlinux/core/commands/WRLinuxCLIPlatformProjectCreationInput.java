package com.belretec.wrlinux.core.commands;

import com.belretec.pb.core.api.project.WRAbstractProjectCreationInput;

/**
 * Holds the folder to import from; it is null until setImportDirectory is called.
 */
public class WRLinuxCLIPlatformProjectCreationInput extends WRAbstractProjectCreationInput {
	private String fImportPath;
	
	@Override
	public String getImportDirectory() {
		return fImportPath;
	}
	
	public void setImportDirectory(String path) {
		fImportPath = path;
	}
}
