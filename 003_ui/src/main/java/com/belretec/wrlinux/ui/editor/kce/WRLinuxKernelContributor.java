/*
 * Editor contributor that returns a new WRLinuxKernelSubmenuAction each time the base class asks
 * for its submenu action.
 */
package com.belretec.wrlinux.ui.editor.kce;

import com.belretec.kcl.ui.editor.KclConfigContributor;
import com.belretec.kcl.ui.editor.KclConfigSubmenuAction;

public class WRLinuxKernelContributor extends KclConfigContributor  {

	protected KclConfigSubmenuAction getActionMenu() {
		return new WRLinuxKernelSubmenuAction();
	}
}
