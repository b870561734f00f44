/*
 * Stand-in for the host IDE's glob matcher (not available outside the host IDE): shell globs on a
 * base name through the JDK's glob syntax; an invalid glob throws PatternSyntaxException.
 */
package com.belretec.runtime.utils;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;

public class GlobMatcher {

	private final PathMatcher fMatcher;
	private final boolean fCaseSensitive;

	public GlobMatcher(String glob) {
		this(glob, true);
	}

	public GlobMatcher(String glob, boolean caseSensitive) {
		fCaseSensitive = caseSensitive;
		fMatcher = FileSystems.getDefault().getPathMatcher("glob:" + (caseSensitive ? glob : glob.toLowerCase())); //$NON-NLS-1$
	}

	public boolean matches(String name) {
		return fMatcher.matches(Path.of(fCaseSensitive ? name : name.toLowerCase()));
	}
}
