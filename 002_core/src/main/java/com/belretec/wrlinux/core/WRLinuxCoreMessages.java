/*
 * Looks up localized strings by key in one resource bundle loaded at class initialization; a
 * missing key yields the key wrapped in exclamation marks, e.g. !Foo.1!, instead of an exception.
 */
package com.belretec.wrlinux.core;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class WRLinuxCoreMessages {
	private static final String BUNDLE_NAME = "com.belretec.wrlinux.core.WRLinuxCoreMessages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private WRLinuxCoreMessages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
