/*
 * Stand-in for the host IDE's project properties: a project's type, platform and build targets,
 * kept in its attribute store (see WRResourcePropertyManager).
 */
package com.belretec.pb.core.api.project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.core.installregistry.WRInstallRegistryFactory;

public class WRProjectPropertyManager {

	static final String PROJECT_TYPE = "ProjectType"; //$NON-NLS-1$
	static final String PLATFORM = "Platform"; //$NON-NLS-1$
	private static final String BUILD_TARGETS = "BuildTargets"; //$NON-NLS-1$

	private static final WRProjectPropertyManager INSTANCE = new WRProjectPropertyManager();

	public static WRProjectPropertyManager getInstance() {
		return INSTANCE;
	}

	/** The project type id, "" for a project of no type. */
	public String getProjectType(IProject project) {
		String type = WRResourcePropertyManager.getInstance().getAttributes(project).getAttribute(PROJECT_TYPE);
		return type == null ? "" : type; //$NON-NLS-1$
	}

	/** The installed platform the project was made for, null when there is none. */
	public IWRInstallRegistry.IWRPlatform getPlatform(IProject project) {
		String name = WRResourcePropertyManager.getInstance().getAttributes(project).getAttribute(PLATFORM);
		return WRInstallRegistryFactory.getInstance().getPlatform(name);
	}

	public List<IWRBuildTargetElement.IWRBuildTarget> getBuildTargets(IProject project) {
		List<IWRBuildTargetElement.IWRBuildTarget> result = new ArrayList<IWRBuildTargetElement.IWRBuildTarget>();
		for (Map.Entry<String, String> e : targets(WRResourcePropertyManager.getInstance().getAttributes(project)).entrySet())
			result.add(new Target(e.getKey(), e.getValue()));
		return result;
	}

	/** Adds (or replaces) the target name building the make target; the folder and flag are not used here. */
	public void addBuildTarget(IProject project, String name, String target, IResource folder, boolean passive) {
		changeTarget(project, name, target);
	}

	public void removeBuildTarget(IProject project, IWRBuildTargetElement.IWRBuildTarget target) {
		changeTarget(project, target.getName(), null);
	}

	private void changeTarget(IProject project, String name, String target) {
		IWRAttributesStore store = WRResourcePropertyManager.getInstance().getAttributes(project);
		Map<String, String> targets = targets(store);
		if (target == null)
			targets.remove(name);
		else
			targets.put(name, target);
		store.setAttribute(BUILD_TARGETS, targets);
		WRResourcePropertyManager.getInstance().setAttributes(project, store);
	}

	private static Map<String, String> targets(IWRAttributesStore store) {
		Map<String, String> targets = null;
		try {
			targets = store.getMapAttribute(BUILD_TARGETS, null);
		} catch (org.eclipse.core.runtime.CoreException e) {
			// not thrown by the stand-in store
		}
		return targets != null ? targets : new TreeMap<String, String>();
	}

	private static class Target implements IWRBuildTargetElement.IWRBuildTarget {
		private final String fName, fTarget;

		Target(String name, String target) {
			fName = name;
			fTarget = target;
		}

		public String getName() {
			return fName;
		}

		public String getTarget() {
			return fTarget;
		}
	}
}
