/*
 * Stand-in for the host IDE's glob matcher (not available outside the host IDE): shell globs on a
 * name, as fnmatch without FNM_PATHNAME ("*" and "?" match "/" too); an invalid glob throws
 * PatternSyntaxException.
 */
package com.belretec.runtime.utils;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class GlobMatcher {

	private final Pattern fPattern;

	public GlobMatcher(String glob) {
		this(glob, true);
	}

	public GlobMatcher(String glob, boolean caseSensitive) {
		fPattern = Pattern.compile(toRegex(glob), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	public boolean matches(String name) {
		return fPattern.matcher(name).matches();
	}

	private static String toRegex(String glob) {
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < glob.length(); i++) {
			char c = glob.charAt(i);
			if (c == '*')
				regex.append(".*"); //$NON-NLS-1$
			else if (c == '?')
				regex.append('.');
			else if (c == '\\' && i + 1 < glob.length())
				regex.append(Pattern.quote(String.valueOf(glob.charAt(++i))));
			else if (c == '[') {
				int end = glob.indexOf(']', i + 2);
				if (end < 0)
					throw new PatternSyntaxException("Missing ']'", glob, i); //$NON-NLS-1$
				String set = glob.substring(i + 1, end);
				boolean negated = set.startsWith("!") || set.startsWith("^"); //$NON-NLS-1$ //$NON-NLS-2$
				regex.append(negated ? "[^" : "["); //$NON-NLS-1$ //$NON-NLS-2$
				for (char s : (negated ? set.substring(1) : set).toCharArray())
					regex.append(s == '-' || Character.isLetterOrDigit(s) ? String.valueOf(s) : "\\" + s); //$NON-NLS-1$
				regex.append(']');
				i = end;
			} else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		return regex.toString();
	}
}
