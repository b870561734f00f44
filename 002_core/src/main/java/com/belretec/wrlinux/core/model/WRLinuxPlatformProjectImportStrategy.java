/*
 * Imports an existing directory as a wrlinux platform project on top of the generic creation
 * strategy. doPerform lets the base class create the project, then records the import directory as
 * the project's root dir under the "wrlinux" attribute key. The path is stored relative to the
 * workspace root when it lies inside it, and absolute otherwise. The project is then updated as a
 * platform project and its attributes are saved. setBuildAttributes sets the build info and
 * build-support flag and stores them on the project before handing over to the base class.
 */
package com.belretec.wrlinux.core.model;

import com.belretec.pb.core.api.project.IWRAttributesStore;
import com.belretec.pb.core.api.project.IWRProjectNature;
import com.belretec.pb.core.api.project.WRProjectCreationStrategy;
import com.belretec.pb.core.api.project.WRResourcePropertyManager;
import com.belretec.wrlinux.core.WRLinuxCorePlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * This class provides a strategy for importing wrlinux projects.
 */
public class WRLinuxPlatformProjectImportStrategy
        extends
            WRProjectCreationStrategy {

    /**
     * Imported platform projects get the wrlinux platform nature.
     *
     * @return the natures installed for the project after import.
     */
    public IWRProjectNature[] getNatures() {
        return new IWRProjectNature[] { new WRLinuxPlatformProjectNature() };
    }

    /**
     * ORs the wrlinux flag into the base options, so it is set whatever the base returns; a base
     * value of 1 gives 1 | 2 = 3.
     */
    @Override
    protected int getLicenseOptions() {
        // add the wrlinux licensing flag
        return super.getLicenseOptions()
                | 2;
    }

    @Override
    public IProject doPerform(Object computationContext,
            IProgressMonitor monitor) {
        IProject project = super.doPerform(computationContext, monitor);

        // When the base creation yields null, nothing below runs and null is returned.
        if (null != project) {

            WRLinuxProjectAttributes wrLinuxAttr =
                    new WRLinuxProjectAttributes(project);

            // Store the import directory relative to the workspace when it lies inside it.
            IPath relRootDirPath = null;
            String importDir = getInput().getImportDirectory();
            IPath prjDir = new Path(importDir);
            IPath wsRoot =
                    ResourcesPlugin.getWorkspace().getRoot().getLocation();

            // With workspace /ws and import dir /ws/a/b, one segment matches and
            // removeFirstSegments(1) leaves the relative path a/b.
            if (wsRoot.isPrefixOf(prjDir)) {

                int matchingSegments = wsRoot.matchingFirstSegments(prjDir);

                relRootDirPath = prjDir.removeFirstSegments(matchingSegments);
            }

            // Now set the rootdir location.
            if (relRootDirPath == null) {
                // A directory outside the workspace is kept as the full absolute path.
                wrLinuxAttr.setRootDirValue(prjDir.toString());
            } else {
                wrLinuxAttr.setRootDirValue(relRootDirPath.toString());
            }

            // The wrlinux attributes are merged into the project's existing store and put back
            // before the update and save below, so the save persists them.
            IWRAttributesStore attr = WRResourcePropertyManager.getInstance()
                    .getAttributes(project);
            attr.setAttribute("wrlinux", //$NON-NLS-1$
                    wrLinuxAttr.getAttributes());
            WRResourcePropertyManager.getInstance().setAttributes(project,
                    attr);

            WRLinuxProjectUtilsCoreManager.updatePlatformProject(project,
                    false, computationContext, monitor);

            try {
                WRResourcePropertyManager.getInstance().save(project,
                        computationContext, monitor);
            } catch (CoreException e) {
                // A failed save is only logged, and the created project is still returned to the
                // caller.
                WRLinuxCorePlugin.getDefault().logError("Error saving project " //$NON-NLS-1$
                        + project.getName(), e);
            }
        }
        return project;
    }

    /**
     * Sets the build command, refresh type and build support attributes of
     * the imported project.
     */
    @Override
    protected void setBuildAttributes(IProject project,
            IProgressMonitor monitor) {

        // map-based configurable attributes ...
        getBuildInfo().setBuildCommand("make"); //$NON-NLS-1$
        getBuildInfo().setRefreshType(3);
        getAttributes().setAttribute("BuildSupportEnabled", 1); //$NON-NLS-1$

        // saveBuildInfo folds the build command and refresh type into the attribute store, so it
        // must run after the setters above.
        setAttributes(getBuildInfo().saveBuildInfo(getAttributes()));

        WRResourcePropertyManager.getInstance().setAttributes(project,
                getAttributes());
        // The attributes are already stored on the project when the base implementation runs.
        super.setBuildAttributes(project, monitor);

    }

}
