/*
 * Stand-in for the host IDE's build manager: hands out the build settings of projects and keeps
 * the build listeners.
 */
package com.belretec.pb.core.api.build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;

import com.belretec.pb.core.api.project.WRResourcePropertyManager;

public class WRBuildManager {

	private static final WRBuildManager INSTANCE = new WRBuildManager();

	static final List<IWRBuildListener> LISTENERS = new CopyOnWriteArrayList<IWRBuildListener>();

	public static WRBuildManager getInstance() {
		return INSTANCE;
	}

	/** The project's build settings as stored now; saveBuildInfo writes changes back into a store. */
	public static IWRBuildInterfaces.IBuildInfo getBuildInfo(IProject project) {
		return new WRBuildInfo(WRResourcePropertyManager.getInstance().getAttributes(project));
	}

	public static void addBuildListener(IWRBuildListener listener) {
		LISTENERS.remove(listener);
		LISTENERS.add(listener);
	}

	/** Writes "NAME = value" lines. */
	public static IWRMakeGenerator getDefaultMakefileGenerator() {
		return (name, value) -> name + " = " + value + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public IWRBuild getBuild(final IProject project) {
		final IWRBuildInterfaces.IBuildInfo info = getBuildInfo(project);
		return new IWRBuild() {
			public IWRBuildInterfaces.IBuildInfo getBuildInfo() {
				return info;
			}

			public boolean isUserBuildSupportEnabled(String buildSpec) {
				return "1".equals(WRResourcePropertyManager.getInstance().getAttributes(project).getAttribute("BuildSupportEnabled")); //$NON-NLS-1$ //$NON-NLS-2$
			}

			public String getActiveBuildSpec() {
				return info.getDefaultBuildSpec();
			}
		};
	}
}
