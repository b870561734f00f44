/*
 * Helpers for package manager tests. project lays out a build directory as the project's own
 * folder in the workspace root by running configure with --import and then pkglist-reload, and
 * then imports that folder as a platform project. packages hands out the project's package manager
 * already initialised. setVariable edits the default platform's variables through reflection, and
 * write creates a file together with its parent directories.
 */
package com.belretec.wrlinux.core.rpm;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;

import com.belretec.core.installregistry.WRInstallRegistryFactory;
import com.belretec.core.installregistry.WindUtils;
import com.belretec.wrlinux.core.model.PlatformProjectTest;

/**
 * A platform project imported from a build directory (the project folder itself) that the build
 * platform stand-in's configure laid out, with its package list made by pkglist-reload.
 */
public class StandInPlatform {

	public static IProject project(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// A leftover project of that name is deleted with its content, so configure starts on a
		// fresh folder.
		if (project.exists())
			project.delete(true, true, null);
		File root = ResourcesPlugin.getWorkspace().getRoot().getLocation().append(name).toFile();
		String configure = WindUtils.expandPath(WRInstallRegistryFactory.getInstance().getDefaultPlatform("wrlinux"), "$WIND_LINUX_CONFIGURE");
		run(configure, "--import", "--build-dir=" + root);
		// pkglist-reload is taken from the folder that holds configure and is given the build
		// directory.
		run(new File(configure).getParent() + "/pkglist-reload", root.getPath());
		// The import folder is the build directory itself, so project and build directory are one
		// folder.
		return PlatformProjectTest.strategy("PlatformProject", true, name, root.getPath()).doPerform(null, new NullProgressMonitor());
	}

	public static AbstractPackageManager packages(IProject project) throws Exception {
		AbstractPackageManager pm = AbstractPackageManager.getPackageManager(project);
		pm.init(null, false);
		return pm;
	}

	/**
	 * The child's output goes to the test's console. A non-zero exit code throws, naming the
	 * program that failed.
	 */
	private static void run(String... command) throws Exception {
		if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0)
			throw new IllegalStateException(command[0] + " failed");
	}

	/** Sets (null: removes) a variable of the installed platform; gives the old value. */
	@SuppressWarnings("unchecked")
	public static String setVariable(String name, String value) throws Exception {
		Object platform = WRInstallRegistryFactory.getInstance().getDefaultPlatform("wrlinux");
		// getDeclaredField looks only at the platform object's own class, not its superclasses.
		Field variables = platform.getClass().getDeclaredField("fVariables");
		variables.setAccessible(true);
		Map<String, String> map = (Map<String, String>) variables.get(platform);
		// Map.remove and Map.put return the previous value, or null if there was none, so callers
		// can restore it. The change reaches every project on the default platform.
		return value == null ? map.remove(name) : map.put(name, value);
	}

	/**
	 * Overwrites an existing file and ignores whether mkdirs succeeded.
	 */
	public static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}
}
