/*
 * Answers the platform framework's capability queries for wrlinux project types, keyed on the type
 * string "PlatformProject". That type can't be refactored or import build settings, while other
 * types can. Structuring is allowed only with a platform parent and a non-platform child. Default
 * build settings are always an empty string.
 */
package com.belretec.wrlinux.core.model;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.pb.core.api.project.WRAbstractPlatformTypeExtension;

import org.eclipse.core.resources.IProject;

public class WRLinuxPlatformTypeExtension
        extends
            WRAbstractPlatformTypeExtension {

    public final static String PLATFORM_PROJECT_TYPE_ID = "PlatformProject"; //$NON-NLS-1$

    @Override
    public boolean canRefactorProject(String type) {
        if (type.equals(PLATFORM_PROJECT_TYPE_ID)) {
            return false;
        }
        // For all other project types, we handle them
        return true;
    }

    @Override
    public boolean canStructureProjects(String type, String subType,
            IProject project, IProject subProject,
            IWRInstallRegistry.IWRPlatform platform,
            IWRInstallRegistry.IWRPlatform subPlatform) {
        if (type.equals(PLATFORM_PROJECT_TYPE_ID)) {
            if (subType.equals(PLATFORM_PROJECT_TYPE_ID)) {
                // Platform project to platform project is not allowed...
                return false;
            }
            return true;
        }
        // Both branches return false, so a non-platform parent is refused whatever its sub type.
        if (subType.equals(PLATFORM_PROJECT_TYPE_ID)) {
            return false;
        }
        return false;
    }

    @Override
    public boolean canImportBuildSettings(String type) {
        // Uses the same type rule as canRefactorProject: true for every type except the platform
        // type.
        return !type.equals(PLATFORM_PROJECT_TYPE_ID);
    }

    @Override
    public String getDefaultBuildSettingsAsString(String type, IProject project) {
        // Always return no build settings...
        return ""; //$NON-NLS-1$
    }

}
