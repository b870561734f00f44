/*
 * Stand-in for the host IDE's native stat helper (not available outside the host IDE): the Linux
 * file attributes read through java.nio.file.
 */
package com.belretec.runtime.jni;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Map;

public class Stat {

	/** mode, inode, device, link count, uid, gid, device number, size; null when it cannot be read. */
	public static int[] lstat(String path) {
		try {
			return stat(path, LinkOption.NOFOLLOW_LINKS);
		} catch (IOException e) {
			return null;
		}
	}

	/** As lstat, but following a link. */
	public static int[] getStats(String path) throws FileNotFoundException {
		try {
			return stat(path);
		} catch (IOException e) {
			throw new FileNotFoundException(path);
		}
	}

	/** The target of a symbolic link, or null. */
	public static String readlink(String path) {
		try {
			return Files.readSymbolicLink(Path.of(path)).toString();
		} catch (IOException | UnsupportedOperationException e) {
			return null;
		}
	}

	private static int[] stat(String path, LinkOption... options) throws IOException {
		Map<String, Object> a = Files.readAttributes(Path.of(path), "unix:mode,ino,dev,nlink,uid,gid,rdev,size", options); //$NON-NLS-1$
		return new int[] { (Integer) a.get("mode"), ((Long) a.get("ino")).intValue(), ((Long) a.get("dev")).intValue(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				(Integer) a.get("nlink"), (Integer) a.get("uid"), (Integer) a.get("gid"), ((Long) a.get("rdev")).intValue(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				((Long) a.get("size")).intValue() }; //$NON-NLS-1$
	}
}
