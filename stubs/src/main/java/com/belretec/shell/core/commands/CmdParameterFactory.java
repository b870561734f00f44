/*
 * Stand-in for the host IDE's command parameter factory: declares a command's options and
 * positional parameters, then binds a command line's words to them.
 */
package com.belretec.shell.core.commands;

import java.util.ArrayList;
import java.util.List;

public class CmdParameterFactory {

	private final List<CmdParameter> fDeclared = new ArrayList<CmdParameter>();

	public CmdOption option(String name, String argName, boolean required, String help) {
		CmdOption o = new CmdOption(name, argName, required, help);
		fDeclared.add(o);
		return o;
	}

	public CmdParameter parameter(String argName, boolean required, String help) {
		CmdParameter p = new CmdParameter(argName, required, help);
		fDeclared.add(p);
		return p;
	}

	/** Gives the words to the declared options and parameters; returns an error text, or null. */
	public String bind(List<String> words) {
		int next = 0;
		for (int i = 0; i < words.size(); i++) {
			String word = words.get(i);
			CmdParameter target = null;
			for (CmdParameter p : fDeclared)
				if (p instanceof CmdOption && ((CmdOption) p).fName.equals(word))
					target = p;
			if (target != null) {
				if (++i == words.size())
					return word + " needs " + target.fArgName; //$NON-NLS-1$
				word = words.get(i);
			} else {
				while (next < fDeclared.size() && fDeclared.get(next) instanceof CmdOption)
					next++;
				if (next == fDeclared.size())
					return "Unexpected argument: " + word; //$NON-NLS-1$
				target = fDeclared.get(next++);
			}
			target.fValue = word;
		}
		for (CmdParameter p : fDeclared)
			if (p.fRequired && p.fValue == null)
				return "Missing " + (p instanceof CmdOption ? ((CmdOption) p).fName + " " : "") + p.fArgName + ": " + p.fHelp; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return null;
	}
}
