/*
 * Supplies log-file locations for an open project whose type is PlatformProject. It returns five
 * fixed files under the project's root directory, keyed by the project name. A non-project input,
 * a closed project or another project type gets an empty map. The stream entries and plain log
 * locations are always empty, and the expiry notification does nothing.
 */
package com.belretec.wrlinux.core;

import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.runtime.interfaces.feedback.IWRLogProvider2;
import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

/** 
 *  WRLinuxLogProvider
 *  A class to provide information for WR-Log
 *  
 */

public class WRLinuxLogProvider implements IWRLogProvider2 {
	
	/**
	 * A hashmap containing the file names and the path of the WRLinux generated logs
	 */
	public Map<String, List<IPath>> getDirectoryLogLocations(IAdaptable adaptable) {
		// The map starts empty and is returned empty on every path that does not reach the put
		// below.
		Map<String, List<IPath>> contents = new HashMap<String, List<IPath>>();
		if(adaptable instanceof IProject) {
			IProject p = (IProject) adaptable;
			// A closed project returns before its type or attributes are read.
			if(!p.isOpen()) 
				return contents;
			String projectType = WRProjectPropertyManager.getInstance().getProjectType(p);
			if (projectType.equals("PlatformProject")) { //$NON-NLS-1$
				List<IPath> files = new ArrayList<IPath>();
				WRLinuxProjectAttributes attr = new WRLinuxProjectAttributes(p);
				// Each file path is appended to this root, e.g. a root /work/plat gives
				// /work/plat/config.log; no existence check is made here.
				IPath projectRootPath = attr.getRootDir();
				
				// Add config.log
				IPath file = projectRootPath.append("config.log"); //$NON-NLS-1$
				files.add(file);
				
				// Add .workbench.properties
				file = projectRootPath.append(".workbench.properties"); //$NON-NLS-1$				
				files.add(file);
				
				// Add .Makefile.wr
				file = projectRootPath.append(".Makefile.wr"); //$NON-NLS-1$
				files.add(file);
				
				// Add buildtools.log
				file = projectRootPath.append("buildtools.log"); //$NON-NLS-1$
				files.add(file);
				
				// Add creation.log
				file = projectRootPath.append("creation.log");
				files.add(file);
				
				// One entry per call, keyed by the project name, holding all five paths in
				// insertion order.
				contents.put(p.getName(), files);
			}
		}
		
		return contents;
	}
	
	public Map<String, InputStream> getStreamLogEntries() {
		return new HashMap<String, InputStream>();
	}

	public IPath[] getLogLocations() {
		return new IPath[0];
	}

	public void notifyTempFilesExpired() {
		
	}

}
