/*
 * Looks up this plug-in's localized strings in one resource bundle loaded when the class
 * initializes.
 */
package com.belretec.wrlinux.app;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class WRLinuxAppMessages {
	private static final String BUNDLE_NAME = "com.belretec.wrlinux.app.WRLinuxAppMessages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private WRLinuxAppMessages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key does not throw but shows up marked in the UI, e.g. key "x" yields
			// "!x!".
			return '!' + key + '!';
		}
	}
}
