/*
 * Stand-in for the host IDE's native user helper (not available outside the host IDE): user and
 * group names from /etc/passwd and /etc/group; an unknown id gives the number itself.
 */
package com.belretec.runtime.jni;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class User {

	/** The names of each file by id, read once. */
	private static final Map<String, Map<String, String>> NAMES = new ConcurrentHashMap<>();

	public static String getUserName(int uid) {
		return lookup("/etc/passwd", uid); //$NON-NLS-1$
	}

	public static String getGroupName(int gid) {
		return lookup("/etc/group", gid); //$NON-NLS-1$
	}

	private static String lookup(String file, int id) {
		return NAMES.computeIfAbsent(file, User::read).getOrDefault(String.valueOf(id), String.valueOf(id));
	}

	private static Map<String, String> read(String file) {
		Map<String, String> names = new HashMap<>();
		try {
			for (String line : Files.readAllLines(Path.of(file))) {
				String[] f = line.split(":"); //$NON-NLS-1$
				if (f.length > 2)
					names.putIfAbsent(f[2], f[0]);
			}
		} catch (IOException e) {
		}
		return names;
	}
}
