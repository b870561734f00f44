/*
 * Stand-in for the host IDE's install registry interfaces: the installed build platforms.
 */
package com.belretec.core.installregistry;

public interface IWRInstallRegistry {

	/** An installed build platform with its variables. */
	interface IWRPlatform {
		String getName();

		/** The platform kind, e.g. "wrlinux". */
		String getSubType();

		/** The platform type, e.g. "WRLinux". */
		String getType();

		/** The value of a platform variable, null when undefined. */
		String getVariable(String name);
	}

	/** The host's environment: how platform processes are started. */
	interface IWREnv {
		IWREnvProcessFactory getProcessFactory();
	}
}
