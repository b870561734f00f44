/*
 * Stand-in for the host IDE's platform utilities: expands platform variables in a text.
 */
package com.belretec.core.installregistry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WindUtils {

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{?([A-Za-z_][A-Za-z0-9_]*)\\}?"); //$NON-NLS-1$

	/** Replaces each $NAME (or ${NAME}) defined by the platform with its value; others stay as they are. */
	public static String expandPath(IWRInstallRegistry.IWRPlatform platform, String text) {
		if (platform == null || text == null)
			return text;
		Matcher m = VARIABLE.matcher(text);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			String value = platform.getVariable(m.group(1));
			m.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(result);
		return result.toString();
	}
}
