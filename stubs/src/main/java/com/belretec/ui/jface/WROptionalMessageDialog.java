/*
 * Stand-in for the host IDE's optional message dialog: a message with a "do not show again"
 * toggle; once ticked, the dialog is skipped and its answer kept under the key.
 */
package com.belretec.ui.jface;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class WROptionalMessageDialog {

	/** Asks a yes/no question; returns IDialogConstants.YES_ID or NO_ID. A null store is the stand-ins' own. */
	public static int openYesNoDialog(Shell shell, String title, String message, String key, IPreferenceStore store) {
		return open(MessageDialog.QUESTION, shell, title, message, key, store);
	}

	/** Shows a warning; returns IDialogConstants.OK_ID. A null store is the stand-ins' own. */
	public static int openWarningDialog(Shell shell, String title, String message, String key, IPreferenceStore store) {
		return open(MessageDialog.WARNING, shell, title, message, key, store);
	}

	private static int open(int kind, Shell shell, String title, String message, String key, IPreferenceStore store) {
		if (store == null)
			store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.belretec.stubs"); //$NON-NLS-1$
		String kept = store.getString(key);
		if (MessageDialogWithToggle.NEVER.equals(kept))
			return IDialogConstants.NO_ID;
		if (MessageDialogWithToggle.ALWAYS.equals(kept))
			return kind == MessageDialog.QUESTION ? IDialogConstants.YES_ID : IDialogConstants.OK_ID;
		int answer = MessageDialogWithToggle.open(kind, shell, title, message, "Do not show this again", //$NON-NLS-1$
				false, store, key, SWT.NONE).getReturnCode();
		if (store.needsSaving() && store instanceof IPersistentPreferenceStore) {
			try {
				((IPersistentPreferenceStore) store).save();
			} catch (IOException e) {
				// the answer is still kept for this session
			}
		}
		return answer;
	}
}
