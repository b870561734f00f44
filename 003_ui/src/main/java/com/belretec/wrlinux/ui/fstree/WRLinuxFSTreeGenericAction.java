/*
 * Menu action for one selected FS tree node that, by its type string, either runs a make target
 * ("make") through the project's build helper or runs a script ("exec") whose path is expanded
 * against the project's platform. updateSelection enables it only for a single non-resource
 * selection that is a tree node matching the optional directory filter, and isEnabled further
 * requires that an exec script file exists. The script runs forked under a progress dialog, with
 * the node's folder as working directory and the project root directory as its argument when one
 * is set. After either kind of run, a "refresh" post action refreshes the node in the viewer on
 * the display thread.
 */
package com.belretec.wrlinux.ui.fstree;

import com.belretec.core.installregistry.WindUtils;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.wrlinux.core.build.WRLinuxBuiltTarget;
import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;
import com.belretec.wrlinux.core.model.WRLinuxProjectUtilsCoreManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.navigator.CommonViewer;

public class WRLinuxFSTreeGenericAction extends SelectionListenerAction {
	/**
	 * Make target name or unexpanded script path, depending on fType.
	 */
	private String fExec;
	/**
	 * Null means every tree node qualifies.
	 */
	private String fDirFilter;
	/**
	 * Only the value "refresh" has an effect.
	 */
	private String fPostAction;
	private CommonViewer fViewer;
	/**
	 * "make" or "exec"; with any other value run does nothing.
	 */
	private String fType;

	public WRLinuxFSTreeGenericAction(CommonViewer viewer, String menuTitle, String exec, String dirFilter, String postAction, String type) {
		super(menuTitle);
		fExec = exec;
		fDirFilter = dirFilter;
		setPostAction(postAction);
		setViewer(viewer);
		fType = type;
	}

	/**
	 * Runs the make target or executes the script for the selected node
	 */
	@Override
	public void run() {
		// Only a selection of exactly one non-resource item is acted on.
		final List<?> sel = getSelectedNonResources();
		if (sel.size() == 1) {
			for (Iterator<?> itr = sel.iterator(); itr.hasNext();) {
				Object o = itr.next();
				if (o instanceof WRLinuxFSTreeNode) {
					final WRLinuxFSTreeNode tn = (WRLinuxFSTreeNode) o;
					if (fType.equals("make")) {
						handleMake(tn.getProject(), tn);
					} else if (fType.equals("exec")) {
						handleExec(tn.getProject(), tn.getFolderLocation(), tn);
					}
				}
			}
		}
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		// The passed selection is not read; the same single-node check as run is applied, so for
		// example two selected nodes disable the action.
		List<?> sel = getSelectedNonResources();
		if (sel.size() == 1) {
			for (Iterator<?> itr = sel.iterator(); itr.hasNext();) {
				Object o = itr.next();
				if (o instanceof WRLinuxFSTreeNode) {
					WRLinuxFSTreeNode tn = (WRLinuxFSTreeNode) o;
					if (fDirFilter != null) {
						if (tn.isMatchingDirFilter(fDirFilter)) {
							return true;
						}
					} else
						return true;
				}
			}
		}
		return false;
	}

	private void handleMake(IProject project, final WRLinuxFSTreeNode node) {
		if (fType == null)
			return;

		if (fType.equals("make")) {
			WRLinuxBuiltTarget targetBuild = new WRLinuxBuiltTarget(project);
			// syncExec puts the refresh on the display thread, where viewer calls belong.
			targetBuild.runMakeTarget(fExec, null,
					new WRLinuxBuiltTarget.IWRLinuxBuildTargetHook() {

						public void doAfterMake() {
							PlatformUI.getWorkbench().getDisplay().syncExec(
									new Runnable() {
										public void run() {
											if (getPostAction() != null
													&& getPostAction().equals(
															"refresh")) {
												if (getViewer() != null)
													getViewer().refresh(node);
											}
										}
									});
						}
					});
		}
	}

	private void handleExec(final IProject project, final IPath folder, final WRLinuxFSTreeNode node) {
		if (fType == null)
			return;

		// Execs the scripts
		if (fType.equals("exec")) {
			// A null expansion means no script can be found, so nothing runs.
			String scriptsPath = WindUtils.expandPath(
					WRProjectPropertyManager.getInstance()
							.getPlatform(project), fExec);
			if (scriptsPath != null) {
				StringBuffer output = new StringBuffer();
				List<String> args = new ArrayList<String>();
				WRLinuxProjectAttributes attr = new WRLinuxProjectAttributes(
						project);
				IPath ppRoot = attr.getRootDir();
				// Without a root directory the script is started with no arguments.
				if (ppRoot != null) {
					args.add(ppRoot.toString());
				}
				// The node's folder is the working directory; no extra environment is passed.
				execScript(project, scriptsPath, args, null, folder.toFile(),
						output, new Runnable() {
							public void run() {
								if (getPostAction() != null
										&& getPostAction().equals("refresh")) {
									if (getViewer() != null)
										getViewer().refresh(node);
								}
							}
						});
			}
		}
	}

	private boolean execScript(final IProject project, final String scriptPath,
			final List<String> args, final List<String> env,
			final File projectDirFile, final StringBuffer resultBuffer,
			final Runnable postAction) {

		try {
			final ProgressMonitorDialog dialog = new ProgressMonitorDialog(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getShell());
			// Forked with no cancel button; the post action sits in finally, so the refresh
			// happens even when the script throws. It runs on the display thread, as the viewer
			// requires.
			dialog.run(true, false, new IRunnableWithProgress() {
				public void run(final IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					// IProgressMonitor.UNKNOWN gives an indeterminate progress bar.
					monitor.beginTask("Executing " + scriptPath, IProgressMonitor.UNKNOWN);
					monitor.worked(1);
					try {
						WRLinuxProjectUtilsCoreManager.execScript(
								WRProjectPropertyManager.getInstance()
										.getPlatform(project), scriptPath,
								args, env, projectDirFile, resultBuffer,
								monitor);
					} finally {
						PlatformUI.getWorkbench().getDisplay().syncExec(postAction);
						monitor.done();
					}
				}
			});
		} catch (InterruptedException e) {

		} catch (InvocationTargetException e) {
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), getText(),
					e.getTargetException().getMessage());
			return false;
		}
		return true;
	}

	/**
	 * @return the fViewer
	 */
	public CommonViewer getViewer() {
		return fViewer;
	}

	/**
	 * @param viewer
	 *            the fViewer to set
	 */
	public void setViewer(CommonViewer viewer) {
		fViewer = viewer;
	}

	
	/**
	 * @return the fPostAction
	 */
	public String getPostAction() {
		return fPostAction;
	}

	/**
	 * @param action the fPostAction to set
	 */
	public void setPostAction(String action) {
		fPostAction = action;
	}

	/**
	 * Same single-node rule as run; null when it does not hold.
	 */
	private IProject getSelectedProject() {
		List<?> sel = getSelectedNonResources();
		if (sel.size() == 1) {
			for (Iterator<?> itr = sel.iterator(); itr.hasNext();) {
				Object o = itr.next();
				if (o instanceof WRLinuxFSTreeNode) {
					WRLinuxFSTreeNode tn = (WRLinuxFSTreeNode) o;
					return tn.getProject();
				}
			}
		}
		return null;
	}
	
	@Override
	public boolean isEnabled() {
		// The inherited state already reflects updateSelection.
		boolean enabled = super.isEnabled();
		if (!enabled)
			return enabled;
		
		// Exec actions are disabled when there is no script path or the expanded one does not
		// exist; other types, or no single node selected, keep the inherited state.
		if (fType.equals("exec")) {
			IProject p = getSelectedProject();
			if (p != null) {			
				String scriptsPath = WindUtils.expandPath(
						WRProjectPropertyManager.getInstance().getPlatform(p), fExec);
				if (scriptsPath == null)
					return false;
				IPath script = new Path(scriptsPath);
				// For example, a platform path that expands to a file missing on disk disables the
				// action.
				if (script.toFile() == null || !script.toFile().exists())
					return false;
				else
					return true;
			}
		}
		
		return enabled;
	}
	

}
