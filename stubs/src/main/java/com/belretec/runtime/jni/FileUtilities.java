/*
 * Stand-in for the host IDE's native file helper (not available outside the host IDE): copying
 * and making writable through java.nio.file.
 */
package com.belretec.runtime.jni;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtilities {

	public static void copyFile(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	public static boolean setWritable(String path) {
		return new File(path).setWritable(true);
	}
}
