/*
 * Shell command that updates a platform project and refreshes it in the workspace. execute
 * resolves the project from the optional project parameter or the command's current project, and
 * checks it. It refreshes one level before and after calling
 * WRLinuxProjectUtilsCoreManager.updatePlatformProject, and reports one error or success through
 * the callback.
 */
package com.belretec.wrlinux.ui.commands;

import com.belretec.pb.core.project.commands.AbstractProjectCommand;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.wrlinux.core.model.WRLinuxProjectUtilsCoreManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class UpdatePlatformProjectCommand extends AbstractProjectCommand {

    private CmdParameter fProject;
    
    @Override
    protected int getLicenseOptions() {
        return super.getLicenseOptions() | 2;
    }
    
    @Override
    protected void declareParameters(CmdParameterFactory factory) {
        fProject = declareProject(factory, false);
    }

    @Override
    public void execute(ICommand.DoneExecute callback) {
        IProject project = getProject();
        
        // A supplied path takes precedence: setPath moves the command's context to it, and if that
        // yields no project the path is looked up directly.
        String projectPath = fProject.getValue();
        if (projectPath != null) {
            setPath(projectPath, true, true);
            project = getProject();
            if (project == null) {
                project = getProject(projectPath);
            }
        }
        
        // The checks are ordered so the message tells a missing argument apart from an unresolved
        // path, a nonexistent project and a closed one; an unresolved path reports "Project does
        // not exist."
        if (project == null && projectPath == null) {
            reportError(callback, "No project specified."); //$NON-NLS-1$
            return;
        } else if (project == null || !project.exists()) {
            reportError(callback, "Project does not exist."); //$NON-NLS-1$
            return;
        } else if (!project.isOpen()) {
            reportError(callback, "Project is not open."); //$NON-NLS-1$
            return;
        } 
        
        try {
            // This first refresh syncs the workspace with the project's top-level files, and if it
            // fails the update never runs.
            project.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
        } catch (CoreException e) {
            reportError(callback, e);
            return;
        }
        WRLinuxProjectUtilsCoreManager.updatePlatformProject(project, true, null,
                new NullProgressMonitor());
        // Success is reported only after this second refresh lets the workspace see top-level
        // files the update wrote; if it fails, an error is reported instead.
        try {
            project.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
            reportSuccess(callback, ""); //$NON-NLS-1$
        } catch (CoreException e) {
            reportError(callback, e);
        }
    }
}
