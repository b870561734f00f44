/*
 * Provides the top-level kernel configuration menu entry and builds its menu-bar and toolbar menu
 * managers lazily. Each manager is built on its first request with the shared id
 * "kcl.ui.KclSubmenuAction" and this action's image, is filled once by `fillMenu`, and is reused
 * on later calls.
 */
package com.belretec.wrlinux.ui.editor.kce;

import com.belretec.kcl.ui.editor.KclConfigSubmenuAction;
import com.belretec.ui.util.WRCommonMenuManager;
import com.belretec.wrlinux.ui.WRLinuxUIImages;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import org.eclipse.jface.action.IMenuManager;

/**
 * Menu action of top level kcl menu item
 */
public class WRLinuxKernelSubmenuAction extends KclConfigSubmenuAction {

	/**
	 * Constructs the kernel configuration submenu action.
	 */
	public WRLinuxKernelSubmenuAction() {
		super(WRLinuxUIImages.getImageDescriptor("kconfig-node") , 
				"kcl.ui.KclSubmenuAction",
				WRLinuxUIMessages.getString("WRLinuxKernelSubmenuAction.2"),
				WRLinuxUIMessages.getString("WRLinuxKernelSubmenuAction.3"));
	}

	@Override
	public IMenuManager getMenuManager() {
		// Building the manager only once keeps `fillMenu` from adding the same items again on
		// later calls.
		if (fMenuManager == null) {
			fMenuManager = new WRCommonMenuManager(WRLinuxUIMessages.getString("WRLinuxKernelSubmenuAction.4"), //$NON-NLS-1$
					"kcl.ui.KclSubmenuAction",  //$NON-NLS-1$
					getImageDescriptor());
			fillMenu(fMenuManager);
		}
		return fMenuManager;
	}

	@Override
	public IMenuManager getToolbarMenuManager() {
		// This is separate from the menu-bar manager, so the toolbar drop-down has its own items,
		// label and tooltip.
		if (fToolbarMenuManager == null) {
			fToolbarMenuManager = new WRCommonMenuManager(WRLinuxUIMessages.getString("WRLinuxKernelSubmenuAction.6"), //$NON-NLS-1$
					"kcl.ui.KclSubmenuAction",  //$NON-NLS-1$
					getImageDescriptor());
			
			// Only the toolbar manager gets a tooltip, because a toolbar button has no visible
			// label to show text.
			fToolbarMenuManager.setTooltipText(WRLinuxUIMessages.getString("WRLinuxKernelSubmenuAction.8")); //$NON-NLS-1$
			fillMenu(fToolbarMenuManager);
		}
		return fToolbarMenuManager;
	}
}
