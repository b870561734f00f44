/*
 * Context action that starts a find-in-files search limited to one selected folder of the tree. It
 * is enabled only while exactly one non-resource element is selected and that element is a folder
 * node. Running it executes a workbench command by id, passing the folder's OS path as a
 * parameter.
 */
package com.belretec.wrlinux.ui.fstree;

import com.belretec.wrlinux.ui.WRLinuxUIMessages;
import com.belretec.wrlinux.ui.WRLinuxUIPlugin;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.commands.ICommandService;
import org.osgi.framework.Bundle;

/**
 * Opens the text search for a selected WRLinuxFSTreeNode folder
 * 
 */
@SuppressWarnings("restriction")
public class WRLinuxFSTreeOpenTextSearchAction extends SelectionListenerAction {

	private static final String SEARCHUI_PLUGINID = "com.belretec.ide.search.ui"; //$NON-NLS-1$
	private static final String TEXT_SEARCH_ICON_PATH =
		"icons/full/elcl16/tsearch_obj.gif"; //$NON-NLS-1$

	private static final String FIND_IN_FILES_COMMANDID =
		 "com.belretec.search.ui.internalPerformFindInFiles"; //$NON-NLS-1$
	private static final String EXTERNAL_SEARCH_LOCATION_PARAMETERID =
		"com.belretec.search.ui.externalSearchLocation"; //$NON-NLS-1$

	protected WRLinuxFSTreeOpenTextSearchAction() {
		super(WRLinuxUIMessages.getString("WRLinuxFSTreeOpenTextSearchAction_label")); //$NON-NLS-1$
		// The icon is taken from the search UI bundle and is set only if that bundle and image are
		// present; otherwise the action has no icon.
		Bundle searchUI = Platform.getBundle(SEARCHUI_PLUGINID);
		if (searchUI != null) {
			URL url = searchUI.getEntry(TEXT_SEARCH_ICON_PATH);
			if (url != null) {
				setImageDescriptor(ImageDescriptor.createFromURL(url));
			}
		}
	}

	protected boolean updateSelection(IStructuredSelection selection) {
		if (getSelectedFolder() != null) {
			return true;
		}
		return false;
	}

	private WRLinuxFSTreeNode getSelectedFolder() {
		List<?> sel = getSelectedNonResources();
		// Both enablement and run use this lookup, so a file node or a multiple selection leaves
		// the action disabled and makes run do nothing.
		if (sel.size() == 1) {
			Object o = sel.get(0);
			if (o instanceof WRLinuxFSTreeNode) {
				WRLinuxFSTreeNode fsnode = (WRLinuxFSTreeNode) o;
				if (fsnode.isFolder()) {
					return fsnode;
				}
			}
		}
		return null;
	}

	/* (non-Javadoc)
	* @see org.eclipse.jface.action.Action#run()
	*/
	public void run() {
		WRLinuxFSTreeNode fsnode = getSelectedFolder();
		if (fsnode != null) {
			ICommandService cmdService =
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(
					ICommandService.class);
			// A missing command service or an unknown command id makes run return silently.
			if (cmdService != null) {
				Command cmd = cmdService.getCommand(FIND_IN_FILES_COMMANDID);
				if (cmd != null) {
					try {
						Map<String, String> parameters = Collections.singletonMap(
							   EXTERNAL_SEARCH_LOCATION_PARAMETERID,
							   fsnode.getLocation().toOSString());
						cmd.executeWithChecks(new ExecutionEvent(cmd, parameters, null, null));
					} catch (Exception e) {
						// Any failure while executing is logged and shown in an error dialog. The
						// dialog title is the action label without its ellipsis, and the message
						// is the error text followed by the exception message.
						WRLinuxUIPlugin.getDefault().logError("Cannot open text search", e); //$NON-NLS-1$
						MessageDialog.openError(PlatformUI.getWorkbench().
							getActiveWorkbenchWindow().getShell(),
							getText().replace("...", ""), //$NON-NLS-1$ //$NON-NLS-2$
							(WRLinuxUIMessages.getString(
								"WRLinuxFSTreeOpenTextSearchAction.errorOpenTextSearch")) + e.getMessage()); //$NON-NLS-1$
					}
				}
			}
		}
	}
}
