/*
 * Stand-in for the host IDE's Kconfig library: one entry of the Kconfig menu tree, a menu or a
 * config option (with its symbol's type and value).
 */
package com.belretec.kcl.core;

import java.util.ArrayList;
import java.util.List;

public class Menu {

	final Menu fParent;
	final List<Menu> fChildren = new ArrayList<Menu>();
	final String fName; // symbol name of a config option, null for a menu
	final String fFile;
	final int fLine;
	String fPrompt;
	String fType;
	String fDefault;
	String fDepends;
	String fHelp;
	String fValue;

	Menu(Menu parent, String name, String prompt, String file, int line) {
		fParent = parent;
		fName = name;
		fPrompt = prompt;
		fFile = file;
		fLine = line;
		if (parent != null)
			parent.fChildren.add(this);
	}

	public Menu getParent() {
		return fParent;
	}

	public List<Menu> getChildren() {
		return fChildren;
	}

	public String getName() {
		return fName;
	}

	public String getPrompt() {
		return fPrompt;
	}

	/** bool, tristate, string or int; null for a menu. */
	public String getType() {
		return fType;
	}

	public String getValue() {
		return fValue;
	}

	public String getHelp() {
		return fHelp;
	}

	public String getFile() {
		return fFile;
	}

	public int getLine() {
		return fLine;
	}

	public String toString() {
		return fPrompt != null ? fPrompt : fName;
	}
}
