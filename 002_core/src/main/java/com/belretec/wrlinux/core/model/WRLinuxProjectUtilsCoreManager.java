/*
 * Static helpers for platform projects. execScript runs a command through the install registry's
 * process factory, adding workspace, platform and IPC port variables to its environment, and
 * either appends the output or throws on a nonzero exit. Other helpers find the open platform
 * project whose root contains a path, and refresh a project's settings through
 * WRLinuxProjectAttributes and write them back to the attribute store. The remaining checks test
 * directories for an SDK or platform layout.
 */
package com.belretec.wrlinux.core.model;

import com.belretec.core.installregistry.IWREnvProcessFactory;
import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.core.installregistry.WRInstallRegistryFactory;
import com.belretec.pb.core.api.project.IWRAttributesStore;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.pb.core.api.project.WRResourcePropertyManager;
import com.belretec.runtime.utils.ProcessMonitor;
import com.belretec.shell.core.ipc.IPC;
import com.belretec.wrlinux.core.WRLinuxCoreMessages;
import com.belretec.wrlinux.core.WRLinuxCorePlugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

@SuppressWarnings({"restriction"})
public class WRLinuxProjectUtilsCoreManager {
	 		 
	// Same as the full overload, with no process callback.
	public static boolean execScript(IWRInstallRegistry.IWRPlatform platform, String scriptPath, List<String> args, List<String> env, File projectDirFile, 
			StringBuffer resultBuffer, IProgressMonitor monitor) throws InvocationTargetException {
		return execScript(platform, scriptPath, args, env, projectDirFile, resultBuffer, null, monitor);
	}
	
	public static boolean execScript(IWRInstallRegistry.IWRPlatform platform, String scriptPath, List<String> args, List<String> env, File projectDirFile, 
			StringBuffer resultBuffer, ProcessMonitor.ICallback callback, IProgressMonitor monitor) throws InvocationTargetException {

		String[] argv = null;
		String[] envp = null;
		
		// A caller-supplied env list is changed in place: the variables below are added to it.
		if (env == null) 
			env = new ArrayList<String>();
		env.add("WIND_WRTOOL_WORKSPACE" + "=" + ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString());
		if (platform != null)
			env.add("WIND_WRTOOL_PLATFORM" + "=" + platform.getName());
		// Adds the port only when the IPC server reports one other than -1.
		int serverPort = IPC.getInstance().getServerPort();
		if (serverPort != -1) {
			env.add("WIND_WRTOOL_PORT" + "=" + serverPort);
		}
		
		envp = env.toArray(new String[env.size()]);
		
		List<String> options = new ArrayList<String>();
		// scriptPath is split on single spaces so that it can carry its own leading words; "sh
		// run.sh" gives [sh, run.sh] before args. A double space yields an empty argument, and
		// args must not be null.
		options.addAll(Arrays.asList(scriptPath.split(" ")));
		options.addAll(args);
		
		if (Platform.inDebugMode())
			WRLinuxCorePlugin.getDefault().logInfo("Executing: " + options.toString() + (projectDirFile != null ? " in " + projectDirFile.getAbsolutePath() : ""), null);

		argv = options.toArray(new String[options.size()]);
		
		StringBuffer error = new StringBuffer();
		StringBuffer output = new StringBuffer();
		try {
			IWREnvProcessFactory factory = WRInstallRegistryFactory.getInstance().getWREnv().getProcessFactory();
			
			Process p = factory.exec(platform, argv, envp, projectDirFile);

			int ret;
			
			ret = ProcessMonitor.monitorProcess(p, monitor, null, output, error, callback);

			// Any nonzero result counts as failure. The message is stderr followed by stdout; it
			// is logged only in debug mode but thrown every time.
			if (ret != 0) {
				StringBuffer eMsg = new StringBuffer();
				if (error.length() != 0)
					eMsg.append(error);
				if (output.length() != 0)
					eMsg.append(output);
				if (Platform.inDebugMode()) {
					WRLinuxCorePlugin.getDefault().logError(WRLinuxCoreMessages.getString("WRLinuxProjectUtilsCoreManager.0") + " " + options.toString() + "\n" + eMsg.toString(), null);
				}
				throw new InvocationTargetException(new RuntimeException(eMsg.toString()), eMsg.toString());
			}

			String result = output.toString();
			// The caller's buffer is only appended to, and only on success.
			if (result != null && result.length() != 0) {
				resultBuffer.append(result);
			}
			
			if (Platform.inDebugMode())
				WRLinuxCorePlugin.getDefault().logInfo("Output: " + resultBuffer.toString(), null);

			return true;
		} catch (IOException e) {
			throw new InvocationTargetException(e);
		}		
	}
	
	public static List<String> getDefaultResources(){
		List<String> res = new ArrayList<String>();
		res.add("conf");
		res.add("tmp");
		res.add("tmp-glibc");
		return res;
	}
	
	// Returns the first open PlatformProject whose root is a segment-wise prefix of location. Root
	// /ws/p has 2 segments, and /ws/p/conf matches 2 of them, so it is returned; with nested
	// roots, the order of getProjects decides which project wins.
	public static IProject getPlatformProjectOfLocation(IPath location) {
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for(int i = 0; i < projects.length; i++)
		{
			IProject project = projects[i];
			if (project != null && project.isOpen() && WRProjectPropertyManager.getInstance().getProjectType(project).equals("PlatformProject")) {
				WRLinuxProjectAttributes attr = new WRLinuxProjectAttributes(project);
				IPath projectRootPath = attr.getRootDir();
				if (projectRootPath != null) {
					if (location.matchingFirstSegments(projectRootPath) == projectRootPath.segmentCount())
						return project;
				}
			}
		}
		return null;
	}
	
	/**
	 * Reloads the platform project's configuration and stores its attributes,
	 * optionally saving them.
	 */
	public static void updatePlatformProject(IProject project, boolean withSave, Object computationContext, IProgressMonitor monitor) {
		if(project != null && project.isOpen() && WRProjectPropertyManager.getInstance().getProjectType(project).equals("PlatformProject")) {
			WRLinuxProjectAttributes wrLinuxAttr = new WRLinuxProjectAttributes(project);
			// Writes the settings map, including the configured flag set during the update, only
			// when the config file was read.
			if (wrLinuxAttr.updatePlatformProject()) {
				IWRAttributesStore attr = WRResourcePropertyManager.getInstance().getAttributes(project);
				attr.setAttribute(WRLinuxProjectAttributes.PROJECT_ATTRIBUTES_KEY, wrLinuxAttr.getAttributes());
				WRResourcePropertyManager.getInstance().setAttributes(project, attr);
				if (withSave)
					try {
						WRResourcePropertyManager.getInstance().save(project, computationContext, monitor);
					} catch (CoreException e1) {
					}
			}
		}
	}
	// True when the directory holds a file starting with "environment-" or a subdirectory named
	// "sysroots". When listFiles returns null, for example because the path is not a directory,
	// the result is false.
	public static boolean isValidSDKDir(IPath sdkDir) {
		if (!sdkDir.toFile().exists())
			return false;
		File[] dirContents = sdkDir.toFile().listFiles();
		if (dirContents != null) {
			for(int i = 0; i < dirContents.length; i++)
			{
				if (dirContents[i] != null) {
					if (dirContents[i].isFile() && dirContents[i].getName().startsWith("environment-"))
						return true;
					if (dirContents[i].isDirectory() && dirContents[i].getName().equals("sysroots"))
						return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}
	
	// True when the directory has an entry named "conf", whether it is a file or a directory.
	public static boolean isAPlatformProject(IPath prjDir) {
		if (!prjDir.toFile().exists())
			return false;
		String[] dirContents = prjDir.toFile().list();
		if (dirContents != null) {
			List<String> dirContentsList = Arrays.asList(dirContents);
			return dirContentsList.contains("conf");
		}
		return false;
	}

}
