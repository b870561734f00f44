/*
 * Looks up UI strings in the bundle. A missing key returns the key wrapped in exclamation marks,
 * for example !FSLayoutLinkDialog.4!, instead of throwing.
 */
package com.belretec.wrlinux.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class WRLinuxUIMessages {
	private static final String BUNDLE_NAME = "com.belretec.wrlinux.ui.WRLinuxUIMessages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private WRLinuxUIMessages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
