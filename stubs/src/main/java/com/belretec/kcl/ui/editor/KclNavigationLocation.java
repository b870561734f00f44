/*
 * Stand-in for the host IDE's Kconfig library: a menu of a Kconfig tree page as a place in the
 * workbench's navigation history; the subclass selects it again.
 */
package com.belretec.kcl.ui.editor;

import com.belretec.kcl.core.Menu;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.NavigationLocation;

public abstract class KclNavigationLocation extends NavigationLocation {

	protected AbstractKclTreePage fEditor;
	protected Menu fMenu;

	public KclNavigationLocation(AbstractKclTreePage editor, Menu m) {
		super(editor);
		fEditor = editor;
		fMenu = m;
	}

	public KclNavigationLocation(AbstractKclTreePage editor) {
		this(editor, null);
	}

	public boolean mergeInto(INavigationLocation location) {
		return location instanceof KclNavigationLocation && ((KclNavigationLocation) location).fMenu == fMenu;
	}

	public void saveState(IMemento memento) {
	}

	public void restoreState(IMemento memento) {
	}

	public void update() {
	}
}
