/*
 * Stand-in for the host IDE's typed command option: "-name value".
 */
package com.belretec.shell.core.commands;

public class CmdOption extends CmdParameter {

	final String fName;

	CmdOption(String name, String argName, boolean required, String help) {
		super(argName, required, help);
		fName = name;
	}
}
