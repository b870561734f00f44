/*
 * Stand-in for the host IDE's process factory: starts processes in a platform's environment.
 */
package com.belretec.core.installregistry;

import java.io.File;
import java.io.IOException;

public interface IWREnvProcessFactory {

	/** Runs argv in dir with the inherited environment, the platform's variables and then envp ("NAME=value"). */
	Process exec(IWRInstallRegistry.IWRPlatform platform, String[] argv, String[] envp, File dir) throws IOException;
}
