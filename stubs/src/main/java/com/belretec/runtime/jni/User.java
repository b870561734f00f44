/*
 * Stand-in for the host IDE's native user helper (not available outside the host IDE): user and
 * group names from /etc/passwd and /etc/group; an unknown id gives the number itself.
 */
package com.belretec.runtime.jni;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class User {

	public static String getUserName(int uid) {
		return lookup("/etc/passwd", uid); //$NON-NLS-1$
	}

	public static String getGroupName(int gid) {
		return lookup("/etc/group", gid); //$NON-NLS-1$
	}

	private static String lookup(String file, int id) {
		try {
			for (String line : Files.readAllLines(Path.of(file))) {
				String[] f = line.split(":"); //$NON-NLS-1$
				if (f.length > 2 && f[2].equals(String.valueOf(id)))
					return f[0];
			}
		} catch (IOException e) {
		}
		return String.valueOf(id);
	}
}
