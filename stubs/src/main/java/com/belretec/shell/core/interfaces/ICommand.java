/*
 * Stand-in for the host IDE's typed command interface.
 */
package com.belretec.shell.core.interfaces;

public interface ICommand {

	/** Told once when a command has finished: its success and its answer text. */
	interface DoneExecute {
		void done(boolean success, String message);
	}
}
