/*
 * Stand-in for the host IDE's Kconfig library: look-ups in the parsed menu tree.
 */
package com.belretec.kcl.core;

import java.util.function.Predicate;

public class KclMenuManager {

	private final Menu fRoot;

	KclMenuManager(Menu root) {
		fRoot = root;
	}

	public Menu getRoot() {
		return fRoot;
	}

	public Menu findMenuWithPrompt(String text) {
		return findMenu(m -> text.equals(m.getPrompt()));
	}

	/** The first entry, in menu order, that matches. */
	public Menu findMenu(Predicate<Menu> test) {
		return find(fRoot, test);
	}

	private Menu find(Menu m, Predicate<Menu> test) {
		if (test.test(m))
			return m;
		for (Menu child : m.getChildren()) {
			Menu found = find(child, test);
			if (found != null)
				return found;
		}
		return null;
	}
}
