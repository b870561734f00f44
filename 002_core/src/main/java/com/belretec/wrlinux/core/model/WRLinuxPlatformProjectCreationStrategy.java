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

/**
 * This class provides a strategy for creating/configuring wrlinux projects.
 */
public class WRLinuxPlatformProjectCreationStrategy
        extends
            WRProjectCreationStrategy {
    /**
     * Constant for the Build directory suffix.
     */
    private static final String PROJECT_SUFFIX = "_build"; //$NON-NLS-1$

    /**
     * Since this class is in context of WRLinux platform projects, it must be
     * assigned the wrlinux platform nature.
     *
     * @return the natures installed for the project after creation.
     */
    public IWRProjectNature[] getNatures() {
        return new IWRProjectNature[] { new WRLinuxPlatformProjectNature() };
    }

    @Override
    protected int getLicenseOptions() {
        // add the wrlinux licensing flag
        return super.getLicenseOptions()
                | 2;
    }

    @Override
    public IProject doPerform(Object computationContext,
            IProgressMonitor monitor) {
        // Everything below is skipped when the parent returns null, and that null is returned
        // unchanged.
        IProject project = super.doPerform(computationContext, monitor);

        if (null != project) {

            // Build directory next to the project, named after the project plus the suffix.
            IPath prjDir =
                    project.getLocation().removeLastSegments(1).append(
                            getInput().getProjectHandle().getName()
                                    + PROJECT_SUFFIX);

            // The mkdirs result is not checked, so setup goes on whether or not the directory was
            // made.
            prjDir.toFile().mkdirs();

            WRLinuxProjectAttributes wrLinuxAttr =
                    new WRLinuxProjectAttributes(project);

            // Store the root dir relative to the workspace when it lies inside it.
            IPath relRootDirPath = null;
            IPath wsRoot =
                    ResourcesPlugin.getWorkspace().getRoot().getLocation();

            // Example: with workspace /ws and build directory /ws/app_build, the stored value is
            // app_build. A build directory outside the workspace is stored as its absolute path.
            if (wsRoot.isPrefixOf(prjDir)) {

                int matchingSegments = wsRoot.matchingFirstSegments(prjDir);

                relRootDirPath = prjDir.removeFirstSegments(matchingSegments);
            }

            // Now set the rootdir location.
            if (relRootDirPath == null) {
                wrLinuxAttr.setRootDirValue(prjDir.toString());
            } else {
                wrLinuxAttr.setRootDirValue(relRootDirPath.toString());
            }

            // The attributes go under the "wrlinux" key of the project's store, and the store is
            // set back before saving.
            IWRAttributesStore attr = WRResourcePropertyManager.getInstance()
                    .getAttributes(project);
            attr.setAttribute("wrlinux", //$NON-NLS-1$
                    wrLinuxAttr.getAttributes());
            WRResourcePropertyManager.getInstance().setAttributes(project,
                    attr);

            try {
                // A failed save is only logged, and the project is still returned.
                WRResourcePropertyManager.getInstance().save(project,
                        computationContext, monitor);
            } catch (CoreException e) {
                WRLinuxCorePlugin.getDefault().logError("Error saving project " //$NON-NLS-1$
                        + project.getName(), e);
            }
        }
        return project;
    }

    /**
     * Sets the build command, refresh type and build support attributes of
     * the project.
     * @param project
     * @param monitor
     */
    @Override
    protected void setBuildAttributes(IProject project,
            IProgressMonitor monitor) {

        getBuildInfo().setBuildCommand("make"); //$NON-NLS-1$

        getBuildInfo().setRefreshType(3);

        getAttributes().setAttribute("BuildSupportEnabled", 1); //$NON-NLS-1$

        // The store returned by saveBuildInfo replaces the current attributes. That happens before
        // they are set on the project.
        setAttributes(getBuildInfo().saveBuildInfo(getAttributes()));

        WRResourcePropertyManager.getInstance().setAttributes(project,
                getAttributes());
        // The parent runs last, after the project already holds these attributes.
        super.setBuildAttributes(project, monitor);
    }
}
