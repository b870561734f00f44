/*
 * Stand-in for the host IDE's build-context service: the build-context providers that plug-ins
 * register (extension point com.belretec.stubs.buildContextProviders: <provider class/>), and the
 * helpers they use.
 */
package com.belretec.pb.core.api.build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Document;

public class WRPIXIBuildContextManager {

	/** The kinds of strings a build context maps between normalized and platform-specific forms. */
	public enum WRBUILDCONTEXTSLOT {
		BUILD_SPEC, CPU, BSP, TOOL
	}

	/** The build context of a path (build spec, CPU, BSP, tool). */
	public static class WRPIXIBuildContext {
	}

	private static final WRPIXIBuildContextManager INSTANCE = new WRPIXIBuildContextManager();

	private List<WRPIXIAbstractBuildContextProvider> fProviders;

	public static WRPIXIBuildContextManager getInstance() {
		return INSTANCE;
	}

	/** The registered providers, initialized on first use. */
	public synchronized List<WRPIXIAbstractBuildContextProvider> getProviders() {
		if (fProviders == null) {
			fProviders = new ArrayList<WRPIXIAbstractBuildContextProvider>();
			for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("com.belretec.stubs.buildContextProviders")) { //$NON-NLS-1$
				try {
					WRPIXIAbstractBuildContextProvider p = (WRPIXIAbstractBuildContextProvider) e.createExecutableExtension("class"); //$NON-NLS-1$
					p.initialize();
					fProviders.add(p);
				} catch (CoreException ex) {
					Platform.getLog(WRPIXIBuildContextManager.class).log(ex.getStatus());
				}
			}
		}
		return fProviders;
	}

	/** The provider that claims the path of the project, or null. */
	public WRPIXIAbstractBuildContextProvider getProvider(IProject project, IPath path) {
		for (WRPIXIAbstractBuildContextProvider p : getProviders())
			if (p.pathBelongsToBuild(project, path))
				return p;
		return null;
	}

	/** The parsed XML file, null when it cannot be read. */
	public Document readInfo(File file) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			return null;
		}
	}

	/** Whether the path (in the file system or the workspace) lies inside the project. */
	public static boolean pathResidesInProject(IProject project, IPath path) {
		return project.getFullPath().isPrefixOf(path) || (project.getLocation() != null && project.getLocation().isPrefixOf(path));
	}
}
