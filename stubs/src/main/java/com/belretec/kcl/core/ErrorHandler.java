/*
 * Stand-in for the host IDE's Kconfig library: the errors, warnings and notes of a parse.
 */
package com.belretec.kcl.core;

import java.util.ArrayList;
import java.util.List;

public class ErrorHandler {

	public static final int ERROR = 0;
	public static final int WARNING = 1;
	public static final int INFO = 2;

	public static class ErrorEntry {
		private final int fType;
		private final String fFile;
		private final int fLine;
		private final String fMsg;

		ErrorEntry(int type, String file, int line, String msg) {
			fType = type;
			fFile = file;
			fLine = line;
			fMsg = msg;
		}

		public int getType() {
			return fType;
		}

		public String getFile() {
			return fFile;
		}

		public int getLine() {
			return fLine;
		}

		public String getMsg() {
			return fMsg;
		}

		public String toString() {
			return fFile + ":" + fLine + ": " + fMsg; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private final List<ErrorEntry> fEntries = new ArrayList<ErrorEntry>();

	void add(int type, String file, int line, String msg) {
		fEntries.add(new ErrorEntry(type, file, line, msg));
	}

	public List<ErrorEntry> getEntries() {
		return fEntries;
	}
}
