/*
 * Stand-in for the host IDE's typed command parameter: a positional argument.
 */
package com.belretec.shell.core.commands;

public class CmdParameter {

	final String fArgName;
	final boolean fRequired;
	final String fHelp;
	String fValue;

	CmdParameter(String argName, boolean required, String help) {
		fArgName = argName;
		fRequired = required;
		fHelp = help;
	}

	/** The value given on the command line, null when none was. */
	public String getValue() {
		return fValue;
	}
}
