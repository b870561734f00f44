/*
 * Opens the WRLinuxUSE editor for the project of a selected WRLinuxUSEElementNode. updateSelection
 * records that project and enables the action; run then checks the license, picks the project's
 * package manager and, when interactive, offers to run the pkglist_reload make target before
 * opening. initAndOpenEditor loads package data under a progress dialog and then opens the editor,
 * skipping the load when an editor for the same input is already open. fProject and
 * fPackageManager are shared by these steps and by the editor input.
 */
package com.belretec.wrlinux.ui.editor.use;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.core.license.LicenseUtility;
import com.belretec.core.license.interfaces.ILicenseLease;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.runtime.utils.UtilityEnvironment;
import com.belretec.wrlinux.core.build.WRLinuxBuiltTarget;
import com.belretec.wrlinux.core.rpm.AbstractPackageManager;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;
import com.belretec.wrlinux.ui.WRLinuxUIPlugin;
import com.belretec.wrlinux.ui.navigator.WRLinuxUSEElementNode;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.SelectionListenerAction;

public class WRLinuxUSEEditAction extends SelectionListenerAction {

	private static final String PKGLIST_RELOAD = "pkglist_reload"; //$NON-NLS-1$
	private IProject fProject;
	private AbstractPackageManager fPackageManager;
	public static final String ID = "com.belretec.wrlinux.ui.WRLinuxUSEEditAction"; //$NON-NLS-1$

	public WRLinuxUSEEditAction() {
		super(WRLinuxUIMessages.getString("WRLinuxUSEEditAction.0")); //$NON-NLS-1$
		setToolTipText(WRLinuxUIMessages.getString("WRLinuxUSEEditAction.1")); //$NON-NLS-1$
		setId(ID);
	}

	public void run() {
		IWorkbenchWindow window = WRLinuxUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			IWorkbenchPage page = window.getActivePage();
			if (page != null) {

				if (!isEditorAlreadyOpen()) {
					// Checks current user has a valid license before
					// initializing the editor
					IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager.getInstance().getPlatform(fProject);
					// ping the license.
					ILicenseLease license = LicenseUtility.pingLicense(
							LicenseUtility.getBasicFeature(platform), "OpenUSE", null); //$NON-NLS-1$
					// A failed license ping ends the action without opening anything.
					if (license.isOk() == false) {
						return;
					}

					fPackageManager = AbstractPackageManager.getPackageManager(fProject);
					// Without an interactive environment no dialogs are shown; data is loaded and
					// the editor opened directly.
					if (UtilityEnvironment.isInteractive() == false) {
						initAndOpenEditor();
						return;
					}
					IPath mappingFile = getPackageManager().getMappingFile();
					// A missing mapping file gets its own OK/Cancel prompt: OK (index 0) runs the
					// reload, Cancel (index 1) aborts, and any other result, such as closing the
					// dialog without a button, falls through to the second prompt.
					if (!mappingFile.toFile().exists()) {
						MessageDialog dialog = new MessageDialog(
								PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								WRLinuxUIMessages.getString("WRLinuxUSEEditAction.10"), //$NON-NLS-1$
								null, WRLinuxUIMessages.getString("WRLinuxUSEEditAction.13"), //$NON-NLS-1$
								MessageDialog.CONFIRM, new String[] { IDialogConstants.OK_LABEL,
										IDialogConstants.CANCEL_LABEL }, 0);
						switch (dialog.open()) {
						case 0: // yes
							runWithMakePkglistReload();
							return;
						case 1: // no
							return;
						default:
							break;
						}
					}

					// This prompt is shown whenever the first one did not decide; only OK (index
					// 0) reloads, while No or closing the dialog opens the editor with the current
					// data.
					MessageDialog dialog = new MessageDialog(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							WRLinuxUIMessages.getString("WRLinuxUSEEditAction.10"), //$NON-NLS-1$
							null, WRLinuxUIMessages.getString("WRLinuxUSEEditAction.14"), //$NON-NLS-1$
							MessageDialog.CONFIRM, new String[] { IDialogConstants.OK_LABEL,
									IDialogConstants.NO_LABEL }, 0);
					switch (dialog.open()) {
					case 0: // yes
						runWithMakePkglistReload();
						return;
					default:
						break;
					}
				}

				// Also reached when an editor is already open, in which case openEditor just
				// brings it to the front without reloading data.
				initAndOpenEditor();
			}
		}
	}

	/**
	 * The editor is opened only after make finishes, from the hook; syncExec runs
	 * initAndOpenEditor on the workbench display thread and waits for it, since it creates dialogs
	 * and editors.
	 */
	private void runWithMakePkglistReload() {
		WRLinuxBuiltTarget targetBuild = new WRLinuxBuiltTarget(fProject.getProject());
		WRLinuxBuiltTarget.IWRLinuxBuildTargetHook hook = new WRLinuxBuiltTarget.IWRLinuxBuildTargetHook() {
			public void doAfterMake() {
				WRLinuxUIPlugin.getDefault().getWorkbench().getDisplay().syncExec(new Runnable() {
					public void run() {
						initAndOpenEditor();
					}
				});
			}
		};
		targetBuild.runMakeTarget(PKGLIST_RELOAD, hook);
	}

	/**
	 * If loading fails or is cancelled, no editor is opened.
	 */
	public void initAndOpenEditor() {
		if (!isEditorAlreadyOpen()) {
			if (!loadRPMData()) {
				return;
			}
		}
		openEditor();
	}

	private void openEditor() {
		IWorkbenchWindow window = WRLinuxUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			IWorkbenchPage page = window.getActivePage();
			if (page != null) {
				// The input pairs the selected project with the current package manager.
				WRLinuxUSEEditorInput input = new WRLinuxUSEEditorInput(fProject, getPackageManager());
				try {
					page.openEditor(input, "com.belretec.wrlinux.ui.editor.use.WRLinuxUSE", true); //$NON-NLS-1$
				} catch (PartInitException e) {
					// An open failure is only logged; the user sees no dialog.
					WRLinuxUIPlugin.getDefault().logError(e.getMessage(), e);
				}
			}
		}
	}

	private boolean isEditorAlreadyOpen() {
		IWorkbenchWindow window = WRLinuxUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			IWorkbenchPage page = window.getActivePage();
			if (page != null) {
				WRLinuxUSEEditorInput input = new WRLinuxUSEEditorInput(fProject, getPackageManager());
				// findEditor compares against this freshly built input, so the result depends on
				// how WRLinuxUSEEditorInput defines equality.
				IEditorPart editor = page.findEditor(input);
				if (editor != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true only when init completes. The runnable runs forked and cancelable; an
	 * IOException is wrapped in InvocationTargetException to pass through the
	 * IRunnableWithProgress signature and is unwrapped below for display. Cancellation returns
	 * false with no message.
	 */
	private boolean loadRPMData() {
		ProgressMonitorDialog d = new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getShell());
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask("Loading", IProgressMonitor.UNKNOWN); //$NON-NLS-1$
				try {
					getPackageManager().init(monitor, true);
				} catch (IOException e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};

		try {
			d.run(true, true, op);
		} catch (InvocationTargetException e) {
			handleError(e.getTargetException());
			return false;
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}

	/**
	 * The exception message is shown in an error dialog and the full exception is logged.
	 */
	private void handleError(Throwable e) {
		MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Error", e //$NON-NLS-1$
				.getMessage());
		WRLinuxUIPlugin.getDefault().logError(WRLinuxUIMessages.getString("WRLinuxUSEEditAction.9"), e); //$NON-NLS-1$
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		// Only the first selected element counts; when it is not a node, fProject keeps its
		// previous value and the action is disabled.
		Object element = selection.getFirstElement();
		if (element instanceof WRLinuxUSEElementNode) {
			fProject = ((WRLinuxUSEElementNode) element).getProject();
			return true;
		} 
		return false;
	}

	/**
	 * Null until run has reached the package manager lookup.
	 */
	public AbstractPackageManager getPackageManager() {
		return fPackageManager;
	}
}
