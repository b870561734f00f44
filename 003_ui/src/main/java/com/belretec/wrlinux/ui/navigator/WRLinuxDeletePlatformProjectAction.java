/*
 * Action that deletes selected platform projects. It is enabled only when the selection holds
 * nothing but accessible platform projects. run opens a Yes/Cancel dialog with two linked
 * checkboxes, copies the choices into finals, and schedules a check job that in turn schedules the
 * delete job. The delete job has three paths. With no content deletion, a DeleteResourcesOperation
 * goes through the workbench operation history. With content deletion, the operation's status is
 * first computed on the UI thread and the operation is then executed directly. With full deletion,
 * each project either has its root directory removed from disk or runs the make "delete" target,
 * and the project is then deleted. The dialog choices, the platform-project flag and the model
 * provider ids are kept in fields between these steps.
 */
package com.belretec.wrlinux.ui.navigator;

import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.wrlinux.core.build.WRLinuxBuiltTarget;
import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.ide.undo.DeleteResourcesOperation;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;
import org.eclipse.ui.progress.WorkbenchJob;

public class WRLinuxDeletePlatformProjectAction extends SelectionListenerAction {
/**
 * Make target name passed to runMakeTarget for projects whose runtime makefile exists.
 */
private static final String DELETE_TARGET = "delete";
    /**
     * Parent shell for the dialog and for the UI info adapter given to the operation; the
     * constructor rejects null.
     */
    private Shell fShell;
    /**
     * The id of this action.
     */
    public static final String ID = "com.belretec.wrlinux.ui.WRLinuxDeletePlatformProjectAction"; //$NON-NLS-1$
    /**
     * Yes is button 0 and the default. Because Window.OK is also 0, open() returns OK only when
     * Yes is chosen; Cancel or closing the dialog gives another code.
     */
    static class WRDeletePlatformProjectDialog extends MessageDialog {

        // Create widget
        Button fDeleteContentCheck;

        Button fDeleteAllCheck;

        /**
         * These two flags mirror the checkbox states so the choices can still be read through the
         * getters once the dialog and its widgets are gone.
         */
        boolean fDeleteContent = false;

        boolean fDeleteWRLinuxContent = false;

        WRDeletePlatformProjectDialog(Shell parentShell, IResource[] projects) {
            super(parentShell, getTitle(projects), null, getMessage(projects),
                    MessageDialog.QUESTION, new String[] {
                            IDialogConstants.YES_LABEL,
                            IDialogConstants.CANCEL_LABEL }, 0);
        }

        /**
         * One project gets the singular title; any other count, including zero, gets the plural
         * one.
         */
        static String getTitle(IResource[] projects) {
            if (projects.length == 1) {
                return  WRLinuxUIMessages.getString("WRLinuxDeletePlatformProjectAction.0");
            }
            return WRLinuxUIMessages.getString("WRLinuxDeletePlatformProjectAction.1");
        }

        /**
         * The single-project case casts to IProject, so callers must pass only projects;
         * confirmDelete checks this before the dialog is built. For three projects the message is
         * message 4, then "3", then message 5.
         */
        static String getMessage(IResource[] projects) {
            if (projects.length == 1) {
                IProject project = (IProject) projects[0];
                return WRLinuxUIMessages.getString("WRLinuxDeletePlatformProjectAction.2") + project.getName()
                        + WRLinuxUIMessages.getString("WRLinuxDeletePlatformProjectAction.3");
            }
            return
            	    WRLinuxUIMessages.getString("WRLinuxDeletePlatformProjectAction.4") + new Integer(projects.length)
            		+ WRLinuxUIMessages.getString("WRLinuxDeletePlatformProjectAction.5");
        }

  /*
         * @see Dialog.configureShell
         */
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);

        }

        /*
         * @see MessageDialog#createCustomArea(Composite)
         */
        protected Control createCustomArea(Composite parent) {
            Composite composite = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout();
            composite.setLayout(layout);

            // add check box: delete contents
            fDeleteContentCheck = new Button(composite, SWT.CHECK);
            fDeleteContentCheck.addSelectionListener(selectionListener);

            String deleteContentsText = WRLinuxUIMessages.getString("WRLinuxDeletePlatformProjectAction.7");
            fDeleteContentCheck.setText(deleteContentsText);
            fDeleteContentCheck.setFont(parent.getFont());
            // add check box "also delete all wrlinux content"
            // this check box is only enabled if "delete contents" is also checked
            Composite deleteAllSubComponent = new Composite(composite, SWT.NONE);
            deleteAllSubComponent.setLayout(new GridLayout());
            GridData data = new GridData();
            data.horizontalIndent = 10;
            deleteAllSubComponent.setLayoutData(data);
            fDeleteAllCheck = new Button(deleteAllSubComponent, SWT.CHECK);
            fDeleteAllCheck.addSelectionListener(selectionListener);
            String wrLinuxDeleteContentsText = WRLinuxUIMessages.getString("WRLinuxDeletePlatformProjectAction.18");
            fDeleteAllCheck.setText(wrLinuxDeleteContentsText);
            fDeleteAllCheck.setFont(parent.getFont());

            fDeleteAllCheck.setSelection(fDeleteWRLinuxContent);
            fDeleteContentCheck.setSelection(fDeleteContent);
            fDeleteAllCheck.setEnabled(fDeleteContent);

            // An empty label adds a blank row below the checkboxes.
            new Label(composite, SWT.LEFT);

            return composite;

        }

        /**
         * the listener to catch events for custom check boxes.
         */
        private SelectionListener selectionListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Button button = (Button) e.widget;
                if (button == fDeleteContentCheck) {
                    if (!fDeleteContentCheck.getSelection()) {
                        fDeleteAllCheck.setSelection(false);
                    }
                }

                if (button == fDeleteAllCheck) {
                    if (fDeleteAllCheck.getSelection()) {
                    	fDeleteContentCheck.setSelection(true);
                    }
                }
                fDeleteContent = fDeleteContentCheck.getSelection();
                fDeleteWRLinuxContent = fDeleteAllCheck.getSelection();
                fDeleteAllCheck.setEnabled(fDeleteContent);
            }
        };

        boolean getDeleteContent() {
            return fDeleteContent;
        }

        boolean getDeleteWRLinuxContent() {
            return fDeleteWRLinuxContent;
        }
    }

    /**
     * Copied from the dialog after it closes, whether the user chose Yes or Cancel.
     */
    private boolean fDeleteContent = false;

    private boolean fDeleteWRLinuxContent = false;

	/**
	 * Recomputed on every selection update. It is true if any selected resource is a platform
	 * project, even in a mixed selection that leaves the action disabled.
	 */
	private boolean fContainsAPlatformProject;

    /**
	 * the ids of model providers involved in the deletion, possibly
	 * <code>null</code>
	 */
	private String[] modelProviderIds;

    /**
     * Create a new <code>WRLinuxDeletePlatformProjectAction</code>.
     *
     * @param shell
     *            The shell for this action
     */
    public WRLinuxDeletePlatformProjectAction( Shell shell) {
        super(WRLinuxUIMessages.getString("WRLinuxDeletePlatformProjectAction.12")); //$NON-NLS-1$
        setToolTipText(WRLinuxUIMessages.getString("WRLinuxDeletePlatformProjectAction.13")); //$NON-NLS-1$
        setId(ID);

        // The label, tooltip and id are set before this check, but a null shell still ends
        // construction with IllegalArgumentException.
        if (shell == null) {
            throw new IllegalArgumentException();
        }
        this.fShell = shell;
    }

    /**
     * Returns true if the given resources are all accessible platform projects
     * and at least one is given.
     *
     * @param resources
     *            the resources to delete
     */
    private boolean canDelete(IResource[] resources) {
        // An empty array passes this test, because the loop in containsOnlyPlatformProjects never
        // runs; the length check below is what turns an empty selection into false.
        if (!containsOnlyPlatformProjects(resources)) {
            return false;
        }
        // Accessibility is read from the action's current selection list rather than from the
        // parameter; updateSelection builds both from the same selection.
        Iterator i = getSelectedResources().iterator();
        while (i.hasNext()) {
            IResource r = (IResource) i.next();
            if (!r.isAccessible()) {
                return false;
            }
        }

        if (resources.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * Return true if the resources contain only platform projects.
     * @param resources
     * @return boolean
     */
    private boolean containsOnlyPlatformProjects(IResource[] resources) {
        for (int i = 0; i < resources.length; i++) {
            // The type test comes before the cast, so a folder or file returns false instead of
            // failing the cast.
            if (resources[i].getType() != IResource.PROJECT) {
                return false;
            }
            IProject prj = (IProject) resources[i];
            if (!WRProjectPropertyManager.getInstance().getProjectType(prj).equals("PlatformProject")) { //$NON-NLS-1$
                return false;
            }
        }
        return true;
    }
    
    /**
     * Checks if a selection contains a platform project
     * 
     * @param resources
     * 
     */
    private void containsAPlatformProject(IResource[] resources) {
    	// Reset first so that a platform project in an earlier selection does not leave the flag
    	// set. Non-project resources are skipped, and the scan stops at the first platform
    	// project.
    	fContainsAPlatformProject = false;
        for (int i = 0; i < resources.length; i++) {
            if (resources[i].getType() != IResource.PROJECT) {
                continue;
            }
            IProject prj = (IProject) resources[i];
            if (WRProjectPropertyManager.getInstance().getProjectType(prj).equals("PlatformProject")) { //$NON-NLS-1$
                fContainsAPlatformProject = true;
                break;
            }
        }    	    	
    }

    /**
     * Returns true if the selection contains a platform project.
     * 
     * @return <code>true</code> if the selection contains a platform
     *         project
     */
     public boolean isPlatformProjectSelection() {
      return fContainsAPlatformProject;
    }
     
    /**
     * Ask the user for confirmation to delete the provided resources.
     *
     * @param resources
     * @return boolean
     */
    private boolean confirmDelete(IResource[] resources) {
        boolean proceed = false;
        // A selection with anything other than platform projects gets no dialog and yields false.
        if (containsOnlyPlatformProjects(resources)) {
            proceed = confirmDeleteProjects(resources);
        }

        return proceed;
    }

    /**
     * Ask the user for confirmation to delete the provided wrlinux project.
     *
     * @param resources
     * @return boolean
     */
    private boolean confirmDeleteProjects(IResource[] resources) {
        WRDeletePlatformProjectDialog dialog = new WRDeletePlatformProjectDialog(fShell, resources);
        // open() is modal and blocks until the user answers; the checkbox choices are copied below
        // whatever the return code is.
        int code = dialog.open();
        fDeleteContent = dialog.getDeleteContent();
        fDeleteWRLinuxContent = dialog.getDeleteWRLinuxContent();
        if (code == Window.OK) {
            return true;
        }
        return false;
    }

    /**
     * An array version of getSelectedResources().
     *
     * @return the selected resources.
     */
    private IResource[] getSelectedResourcesArray() {
        // Copies the action's selected resource list into a typed array of the same size.
        List selection = getSelectedResources();
        IResource[] resources = new IResource[selection.size()];
        selection.toArray(resources);
        return resources;
    }

    /*
     * (non-Javadoc) Method declared on Action.
     */
    public void run() {
        // The resources are taken from the selection at the moment run is called.
        final IResource[] resources = getSelectedResourcesArray();

        if (!confirmDelete(resources)) {
            return;
        }
        // The choices are snapshotted into finals now, so a later dialog cannot change what the
        // jobs below do.
        final boolean deleteContent = fDeleteContent;
        final boolean deleteFullContent = fDeleteWRLinuxContent;

        // The check job runs off the UI thread. It cancels on an empty array; otherwise it
        // schedules the delete job and returns OK at once, without waiting for the deletion.
        Job deletionCheckJob = new Job(WRLinuxUIMessages.getString("WRLinuxDeletePlatformProjectAction.14")) { //$NON-NLS-1$
            protected IStatus run(IProgressMonitor monitor) {

                if (resources.length == 0) {
                    return Status.CANCEL_STATUS;
                }
                scheduleDeleteJob(resources, deleteContent, deleteFullContent);

                // by default return OK_Status
                return Status.OK_STATUS;
            }

            // Matching the localized family string lets callers find, join or cancel this job by
            // family.
            public boolean belongsTo(Object family) {
                if (WRLinuxUIMessages.getString("WRLinuxDeletePlatformProjectAction.15").equals(family)) { //$NON-NLS-1$
                    return true;
                }
                return super.belongsTo(family);
            }
        };
        deletionCheckJob.schedule();
    }

    /**
     * The two flags are independent parameters here; the dialog only ever supplies full deletion
     * together with content deletion.
     */
    void scheduleDeleteJob(final IResource[] resourcesToDelete, final boolean deleteContent,
            final boolean deleteFullContent) {
        // The shell is captured for use inside the job.
        final Shell shell = fShell;
        // use deletion job so it can show progress and success
        Job deleteJob = new Job(WRLinuxUIMessages.getString("WRLinuxDeletePlatformProjectAction.16")) { //$NON-NLS-1$
            public IStatus run(final IProgressMonitor monitor) {
                try {
                    // The operation is told to delete content only through deleteContent; the
                    // full-delete path below does not execute it.
                    DeleteResourcesOperation op = new DeleteResourcesOperation(
                            resourcesToDelete, WRLinuxUIMessages.getString("WRLinuxDeletePlatformProjectAction.17"), deleteContent); //$NON-NLS-1$

                    // The ids may be null when setModelProviderIds was never called.
                    op.setModelProviderIds(getModelProviderIds());

                    if (deleteContent || deleteFullContent) {
                        // compute the execution status in the UI thread
                        WorkbenchJob statusJob = new WorkbenchJob(
                                "Status checking") { //$NON-NLS-1$

                            public IStatus runInUIThread(
                                    IProgressMonitor monitor) {
                                return op.computeExecutionStatus(monitor);
                            }
                        };
                        // A system job is hidden from the user, and join below blocks this worker
                        // until the UI thread has produced the status.
                        statusJob.setSystem(true);
                        statusJob.schedule();

                        try {
                            statusJob.join();
                        } catch (InterruptedException e) {
                        }

                        // Deletion goes ahead only when the status is OK and the monitor is not
                        // canceled. Otherwise the status job's result is returned, which is OK
                        // when cancellation was the only reason.
                        if (statusJob.getResult().isOK()
                                && !monitor.isCanceled()) {
                            // Full deletion handles each project by hand instead of executing the
                            // operation.
                            if (deleteFullContent) {
                                // Starts with no children; only failed project deletions are added
                                // to it.
                                MultiStatus result = new MultiStatus("com.belretec.wrlinux.ui", 0, //$NON-NLS-1$
                                        WRLinuxUIMessages.getString("WRLinuxDeletePlatformProjectAction.17"), null); //$NON-NLS-1$
                                for ( int i=0; i<resourcesToDelete.length; i++) {
                                    IResource res = resourcesToDelete[i];
                                    if (res instanceof IProject) {
                                        final IProject prj = (IProject) res;
                                        WRLinuxProjectAttributes prjAttr  = new WRLinuxProjectAttributes(prj);
                                        IPath makefile = prjAttr.getRuntimeMakefilePath();
                                        // A null makefile path fails this test and takes the make
                                        // branch. With a path whose file is missing, the root
                                        // directory is removed from disk first and errors from
                                        // that step are dropped, then the project is deleted with
                                        // its content and forced.
                                        if(makefile !=null && !makefile.toFile().exists()){
                                            try {
                                                EFS.getLocalFileSystem().getStore(prjAttr.getRootDir())
                                                        .delete(EFS.NONE, monitor);
                                            } catch (CoreException e) {
                                            	// ignore
                                            }
                                            try {
                                                prj.delete(IResource.ALWAYS_DELETE_PROJECT_CONTENT
                                                        | IResource.FORCE, monitor);
                                            } catch (CoreException e) {
                                                // The failure is added to the result, so that
                                                // project's status is reported in what the job
                                                // returns.
                                                result.add(e.getStatus());
                                            }
                                        } else {
                                        	// When the makefile exists, the make "delete" target
                                        	// runs first and the hook deletes the project
                                        	// afterwards; errors from that delete are dropped.
                                        	WRLinuxBuiltTarget targetBuild = new WRLinuxBuiltTarget(prj);
                                            targetBuild.runMakeTarget(DELETE_TARGET, new WRLinuxBuiltTarget.IWRLinuxBuildTargetHook(){

                                                public void doAfterMake() {
                                                    try {
                                                        prj.delete(IResource.ALWAYS_DELETE_PROJECT_CONTENT
                                                                | IResource.FORCE, monitor);
                                                    } catch (CoreException e1) {
                                                    	// ignore
                                                    }

                                                }

												// Returning true asks the build target to run even
												// when it would otherwise skip.
												public boolean forceRun() {
													return true;
												}

                                            });
                                        }
                                   }
                                }
                              // A project that could not be deleted here makes the result an
                              // error; those left to the hook after make delete are not counted.
                              return result;
                            }
                            // Content deletion without full deletion executes the operation
                            // directly, after its status was computed, instead of through the
                            // operation history.
                            return op.execute(monitor,
                                    WorkspaceUndoUtil.getUIInfoAdapter(shell));
                        }
                        return statusJob.getResult();
                    }
                    // Without content deletion the operation is executed through the workbench
                    // operation history, which records it for undo.
                    return PlatformUI.getWorkbench().getOperationSupport()
                            .getOperationHistory().execute(op, monitor,
                                    WorkspaceUndoUtil.getUIInfoAdapter(shell));
                } catch (ExecutionException e) {
                    // The status of a wrapped CoreException is returned as is; any other cause
                    // becomes an error status carrying the exception's message.
                    if (e.getCause() instanceof CoreException) {
                        return ((CoreException) e.getCause()).getStatus();
                    }
                    return new Status(IStatus.ERROR, "com.belretec.wrlinux.ui", //$NON-NLS-1$
                            e.getMessage(), e);
                }
            }

            // The family string lets callers find or wait for running delete jobs.
            public boolean belongsTo(Object family) {
                if (WRLinuxUIMessages.getString("WRLinuxDeletePlatformProjectAction.20").equals(family)) {
                    return true;
                }
                return super.belongsTo(family);
            }
        };
        // A user job shows its progress to the user rather than running silently.
        deleteJob.setUser(true);
        deleteJob.schedule();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.actions.SelectionListenerAction#updateSelection(org.eclipse.jface.viewers.IStructuredSelection)
     */
    protected boolean updateSelection(IStructuredSelection selection) {
    	// The platform-project flag is refreshed first, on every selection change. Because &&
    	// short-circuits, canDelete runs only when the superclass check passes.
    	containsAPlatformProject(getSelectedResourcesArray());
        return super.updateSelection(selection)
            && canDelete(getSelectedResourcesArray());
    }

	/**
	 * May return null; the value is handed unchanged to each delete operation.
	 */
	public String[] getModelProviderIds() {
		return modelProviderIds;
	}
	/**
	 * @param modelProviderIds the modelProviderIds to set
	 */
	public void setModelProviderIds(String[] modelProviderIds) {
		this.modelProviderIds = modelProviderIds;
	}
}
