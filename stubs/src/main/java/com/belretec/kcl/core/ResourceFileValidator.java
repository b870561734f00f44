/*
 * Stand-in for the host IDE's Kconfig library: checks that a configuration file may be written.
 */
package com.belretec.kcl.core;

import java.io.File;
import java.io.IOException;

public class ResourceFileValidator {

	public void validateWrite(File file) throws IOException {
		if (file.exists() ? !file.canWrite() : !file.getAbsoluteFile().getParentFile().canWrite())
			throw new IOException("Cannot write " + file); //$NON-NLS-1$
	}
}
