/*
 * Stand-in for the host IDE's build-context provider base class. Its mapping is read from XML:
 * <mapping><map slot="CPU" normalized="X86_64" specific="x86_64"/>...</mapping>
 */
package com.belretec.pb.core.api.build;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.pb.core.api.build.WRPIXIBuildContextManager.WRBUILDCONTEXTSLOT;
import com.belretec.pb.core.api.project.IWRBuildTargetElement;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;

public abstract class WRPIXIAbstractBuildContextProvider {

	private final Map<WRBUILDCONTEXTSLOT, Map<String, String>> fToNormalized = new EnumMap<WRBUILDCONTEXTSLOT, Map<String, String>>(WRBUILDCONTEXTSLOT.class);
	private final Map<WRBUILDCONTEXTSLOT, Map<String, String>> fToSpecific = new EnumMap<WRBUILDCONTEXTSLOT, Map<String, String>>(WRBUILDCONTEXTSLOT.class);

	protected abstract void initialize();

	public abstract boolean pathBelongsToBuild(IProject project, IPath path);

	public abstract WRPIXIBuildContextManager.WRPIXIBuildContext getBuildContext(IProject project, IPath path);

	public abstract String getNormalizedString(IWRInstallRegistry.IWRPlatform p, WRBUILDCONTEXTSLOT slot, String specificString);

	public abstract String getSpecificString(IWRInstallRegistry.IWRPlatform p, WRBUILDCONTEXTSLOT slot, String normalizedString);

	public abstract String getBSP(IProject project, IPath path);

	public abstract String getCPU(IProject project, IPath path);

	public abstract Map<String, IPath> getAllTargetsOutputPath(IProject project, boolean bAbsolute);

	public abstract IPath getTargetOutputPath(IProject project, String target, boolean bAbsolute);

	/** Reads the <map slot normalized specific/> elements of the document. */
	protected void parseMapping(Document doc) {
		NodeList maps = doc.getElementsByTagName("map"); //$NON-NLS-1$
		for (int i = 0; i < maps.getLength(); i++) {
			Element e = (Element) maps.item(i);
			WRBUILDCONTEXTSLOT slot = WRBUILDCONTEXTSLOT.valueOf(e.getAttribute("slot")); //$NON-NLS-1$
			fToNormalized.computeIfAbsent(slot, s -> new HashMap<String, String>()).put(e.getAttribute("specific"), e.getAttribute("normalized")); //$NON-NLS-1$ //$NON-NLS-2$
			fToSpecific.computeIfAbsent(slot, s -> new HashMap<String, String>()).put(e.getAttribute("normalized"), e.getAttribute("specific")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Whether the platform is of the type. */
	protected boolean checkPlatform(IWRInstallRegistry.IWRPlatform platform, String type) {
		return platform != null && type.equals(platform.getType());
	}

	/** The normalized string of the platform-specific one, null when unmapped. */
	protected String getNormalizedString(WRBUILDCONTEXTSLOT slot, String specificString) {
		return fToNormalized.getOrDefault(slot, Map.of()).get(specificString);
	}

	/** The platform-specific string of the normalized one, null when unmapped. */
	protected String getSpecificString(WRBUILDCONTEXTSLOT slot, String normalizedString) {
		return fToSpecific.getOrDefault(slot, Map.of()).get(normalizedString);
	}

	/** Each build target of the project with the path it makes (in the project folder). */
	protected Map<String, IPath> doGetAllTargetsOutputPath(IProject project, boolean bAbsolute) {
		Map<String, IPath> result = new LinkedHashMap<String, IPath>();
		for (IWRBuildTargetElement.IWRBuildTarget t : WRProjectPropertyManager.getInstance().getBuildTargets(project))
			result.put(t.getName(), doGetTargetOutputPath(project, t.getTarget(), bAbsolute));
		return result;
	}

	protected IPath doGetTargetOutputPath(IProject project, String target, boolean bAbsolute) {
		return (bAbsolute ? project.getLocation() : project.getFullPath()).append(target);
	}
}
