package com.belretec.wrlinux.core.pixi;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.pb.core.api.build.WRPIXIAbstractBuildContextProvider;
import com.belretec.pb.core.api.build.WRPIXIBuildContextManager;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.wrlinux.core.WRLinuxCorePlugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Document;

/**
 * Provide WRPIXI build context for Wind River Linux project.
 */
public class WRPIXIWRLinuxBuildContextProvider extends
		WRPIXIAbstractBuildContextProvider {

	/*
	 * Perform initialization, this includes reading and parsing a static
	 * mapping file bundled with the plugin.
	 */
	@Override
	protected void initialize() {
		// The mapping file ships inside this plugin's bundle, so it is located through the bundle
		// rather than the workspace.
		String mappingFileLocation = "WRPIXI/WRPIXIWRLinuxBuildContextMapping.xml";
		URL url = WRLinuxCorePlugin.getDefault().getBundle().getEntry(mappingFileLocation);
		File mappingFile = null;
		
		// Get the mapping file.
		try {
			// FileLocator.toFileURL may extract the bundle entry to a local file so it can be
			// opened as a File; if that fails, no mapping is parsed and no error is reported.
			mappingFile = new File(FileLocator.toFileURL(url).getFile());
		} catch (IOException e) {
			return;
		}
		
		// A missing file or an unreadable document leaves the provider with no mappings, silently.
		if (mappingFile.exists()) {
			Document oMappingDoc  = WRPIXIBuildContextManager.getInstance().readInfo(mappingFile);
			if (oMappingDoc != null)
				parseMapping(oMappingDoc);
		}
	}

	/*
	 * Given an IProject and an IPath; if the given IProject is a WRLinux
	 * project and the given IPath resides inside it, return true.
	 */
	@Override
	public boolean pathBelongsToBuild(IProject project, IPath path) {
		// A null project or path, or a project whose platform is not WRLinux, gives false, so this
		// provider does not claim the path.
		if (project != null && path != null) {
			IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager.getInstance().getPlatform(project);
			if (checkPlatform(platform, "WRLinux")) {
				return WRPIXIBuildContextManager.pathResidesInProject(project, path); 
			}
		}
		return false;
	}

	/*
	 * @see com.belretec.pb.core.api.build.
	 *      WRPIXIAbstractBuildContextProvider#getBuildContext(org.eclipse
	 *      .core.resources.IProject, org.eclipse.core.runtime.IPath)
	 */
	@Override
	public WRPIXIBuildContextManager.WRPIXIBuildContext getBuildContext(IProject project, IPath path) {
		// WRLinux has not yet implemented this functionality
		return null;
	}

	/*
	 * @see com.belretec.pb.core.api.build. WRPIXIAbstractBuildContextProvider#
	 * getNormalizedString(com.belretec.core.installregistry.IWRInstallRegistry.IWRPlatform,
	 * com.belretec.pb.core.api.build.WRPIXIBuildContextManager.
	 * WRBUILDCONTEXTSLOT, java.lang.String)
	 */
	@Override
	public String getNormalizedString(IWRInstallRegistry.IWRPlatform p, WRPIXIBuildContextManager.WRBUILDCONTEXTSLOT slot,
			String specificString) {
		// Translation applies only to WRLinux platforms; null means this provider has no answer
		// for any other platform.
		if (checkPlatform(p, "WRLinux")) {
			return getNormalizedString (slot, specificString);
		} else {
			return null;
		}
	}

	/*
	 * @see com.belretec.pb.core.api.build. WRPIXIAbstractBuildContextProvider#
	 * getSpecificString(com.belretec.core.installregistry.IWRInstallRegistry.IWRPlatform,
	 * com.belretec.pb.core.api.build.WRPIXIBuildContextManager.
	 * WRBUILDCONTEXTSLOT, java.lang.String)
	 */
	@Override
	public String getSpecificString(IWRInstallRegistry.IWRPlatform p, WRPIXIBuildContextManager.WRBUILDCONTEXTSLOT slot,
			String normalizedString) {
		// Same platform gate as getNormalizedString; other platforms get null.
		if (checkPlatform(p, "WRLinux")) {
			return getSpecificString (slot, normalizedString);
		} else {
			return null;
		}
	}
	
	@Override
	public String getBSP(IProject project, IPath path) {
		// WRLinux has not yet implemented this functionality
		return null;
	}

	@Override
	public String getCPU(IProject project, IPath path) {
		// WRLinux has not yet implemented this functionality
		return null;
	}

	@Override
	public Map<String, IPath> getAllTargetsOutputPath(IProject project,
			boolean bAbsolute) {
		// Gives null, not an empty map, when the project is null or not a WRLinux project.
		if (project != null) {
			IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager.getInstance().getPlatform(project);
			if (checkPlatform(platform, "WRLinux")) {
				return (doGetAllTargetsOutputPath(project, bAbsolute));
			}
		}
		return null;
	}

	@Override
	public IPath getTargetOutputPath(IProject project, String target, boolean bAbsolute){
		// Gives null when the project is null or not WRLinux; the target name is passed on
		// unchecked.
		if (project != null) {
			IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager.getInstance().getPlatform(project);
			if (checkPlatform(platform, "WRLinux")) {
				return doGetTargetOutputPath(project, target, bAbsolute);
			}
		}
		return null;
	}

}
