/*
 * Stand-in for the host IDE's Kconfig library: what the Kconfig tree calls back as the user works.
 * The plain hooks do nothing but report errors; an editor overrides them.
 */
package com.belretec.kcl.ui;

import com.belretec.kcl.core.ErrorHandler;
import com.belretec.kcl.core.Menu;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class KclTreeHooks {

	/** The parse messages of the tree the hooks are set on. */
	ErrorHandler fMessages;

	/** Hands the kept parse messages to logError, logWarning and logInfo. */
	public void handleParserMessages() {
		if (fMessages == null)
			return;
		for (ErrorHandler.ErrorEntry e : fMessages.getEntries()) {
			if (e.getType() == ErrorHandler.ERROR)
				logError(e);
			else if (e.getType() == ErrorHandler.WARNING)
				logWarning(e);
			else
				logInfo(e);
		}
	}

	public void handleError(Shell shell, Exception e) {
		MessageDialog.openError(shell, "Error", e.getMessage()); //$NON-NLS-1$
	}

	public void logError(ErrorHandler.ErrorEntry msg) {
	}

	public void logWarning(ErrorHandler.ErrorEntry msg) {
	}

	public void logInfo(ErrorHandler.ErrorEntry msg) {
	}

	public void setModified(boolean val) {
	}

	public void handleLink(String file, int line) {
	}

	public void addToHistory(Menu m) {
	}

	public void updateShowAll(boolean val) {
	}

	public void fireMenuUpdate() {
	}

	public void setStatusLine(Image image, String msg) {
	}

	public void clearStatusLine() {
	}
}
