/*
 * Sets up the directory option component for layers, stored under the "layers" preference key,
 * with a Defaults button and no project selection.
 */
package com.belretec.wrlinux.app;

public class WRLinuxLayerComponent extends WRLinuxDirectoryOptionComponent {

	public WRLinuxLayerComponent(boolean addPreferencesLink, boolean addReloadButton) {
		super(addPreferencesLink, false, true, addReloadButton, null);
		this.fTableLabel = WRLinuxAppMessages.getString("WRLinuxLayerComponent.0");
		this.fPrefKey = "layers"; //$NON-NLS-1$
	}

	public static final String getOptionKey() {
		return "--with-layer";
	}
}
