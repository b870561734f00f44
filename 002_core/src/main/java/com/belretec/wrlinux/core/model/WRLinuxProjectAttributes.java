/*
 * Wraps one workspace project's platform settings: a string map copied from the project's stored
 * "wrlinux" attribute map, plus values parsed from a key=value configuration file under the root
 * directory. A relative root value is resolved against the workspace root location. The kernel
 * getters call loadConfig while fConfigLoaded is false. updatePlatformProject rereads the same
 * file, replaces build rules and targets, and clears fConfigLoaded so that the next kernel getter
 * parses again. Changes to the map stay in this object until a caller writes getAttributes() back
 * to the store, as the manager's updatePlatformProject does.
 */
package com.belretec.wrlinux.core.model;

import com.belretec.core.installregistry.WindUtils;
import com.belretec.pb.core.api.build.IWRBuildInterfaces;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.pb.core.api.project.IWRAttributesStore;
import com.belretec.pb.core.api.project.IWRBuildTargetElement;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.pb.core.api.project.WRResourcePropertyManager;
import com.belretec.wrlinux.core.WRLinuxCorePlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class WRLinuxProjectAttributes {
	
	/**
	 * Key under which the settings map sits in the project's attribute store; the manager uses it
	 * too when it writes the map back.
	 */
	public static final String PROJECT_ATTRIBUTES_KEY = "wrlinux";
	private static final String LAYERS_FILE_NEW = "layer_paths";
	private static final String ROOT_DIR = "root_dir";
	private static final String FSTREE_LIST = "fstree_list";
	/**
	 * Joins folders in setFSTreeList and splits them again in getFSTreeList, so a folder name
	 * containing a comma splits into two entries.
	 */
	private static final String SEPARATOR = ",";
	private static final String CONFIGURED = "configured";
	/**
	 * Resolved once per instance by calcConfigFile, from this project's platform.
	 */
	private String fConfigFileName;
	private static final String PLATFORM_CONFIG_FILE_DEFAULT = ".workbench.properties";
	private static final String EXPORT_DIR = "export";
	private static final String SYSROOT_DIR = EXPORT_DIR + File.separator + "sysroot";
	private static final String PLATFORM_MAKEFILE_DEFAULT = ".Makefile.wr";
	/**
	 * Resolved the same way as fConfigFileName, on the first getRuntimeMakefilePath call.
	 */
	private String fMakefileName;
	
	
	private Map<String, String> fAttributesMap;
	
	private IProject fProject;

	/**
	 * Set to true only after loadConfig finds a readable file, and reset by updatePlatformProject.
	 * While the file stays unreadable it remains false, so every kernel getter retries the load
	 * and logs another warning.
	 */
	private boolean fConfigLoaded;

	private String fArch;

	private IPath fKernelSourceRoot;

	private IPath fKernelBuildRoot;

	private IPath fKernelKconfigRoot;

	/**
	 * Holds every key=value pair from the last parse by either loader; each loader clears it
	 * before it fills it.
	 */
	private Map<String, String> fConfigMap;

	public WRLinuxProjectAttributes(IProject project){
		fProject = project;
		try {
			// Works on a copy of the stored map; a CoreException leaves an empty map, so every
			// setting then reads as unset instead of failing construction.
			fAttributesMap = new HashMap<String, String>(WRResourcePropertyManager.getInstance().getAttributes(fProject).getMapAttribute(PROJECT_ATTRIBUTES_KEY, new HashMap<String, String>()));
		} catch (CoreException e) {
			fAttributesMap = new HashMap<String, String>();
		}
		fConfigMap = new HashMap<String, String>();
	}
	
	public IProject getProject(){
		return fProject;
	}
	
	public void setRootDirValue(String rootDirValue) {
		fAttributesMap.put(ROOT_DIR, rootDirValue);
	}

	public String getRootDirValue() {
		return fAttributesMap.get(ROOT_DIR);
	}
	
	public void setConfigured(boolean value) {
		// The map holds only strings, so the flag is kept as "1" or "0"; isConfigured treats any
		// other value, or a missing one, as false.
		fAttributesMap.put(CONFIGURED, value ? "1" : "0");
	}

	public boolean isConfigured() {
		Object value = fAttributesMap.get(CONFIGURED);
		return value != null && value.equals("1");
	}
	
	/**
	 * Returns the root directory first, followed by each trimmed line of the layer_paths file in
	 * that directory. Blank lines become empty strings and are still added.
	 */
	public List<String> getDefaultLayerDirs() {
		List<String> defaultLayers = new ArrayList<String>();
		IPath path = getRootDir();
		String rootDir = new String();
		// With no root set, rootDir keeps its starting value, which is still added as the first
		// entry and used as the parent of the layer file.
		if (path != null) {
			rootDir = path.toString();
			if (rootDir == null)
				return defaultLayers;
		}
		defaultLayers.add(rootDir);
		
		// read layer_paths file to find all the layers
		File f = new File(rootDir, LAYERS_FILE_NEW);
		if (f.exists()) {
			try {
				// If reading fails, load throws before anything from the file is added, so the
				// result holds only the root entry.
				List<String> lines  = load(f);
				Iterator<String> nextLine = lines.iterator();
				while(nextLine.hasNext())
				{
					String line = nextLine.next().trim();
					defaultLayers.add(line);
				}
			} catch (IOException e) {
			}
		}
		return defaultLayers;
	}

	public Map<String, String> getAttributes() {
		return fAttributesMap;
	}
	
	/**
	 * Returns null when unset. A relative value is appended to the workspace location, so "plat/a"
	 * with the workspace at /ws gives /ws/plat/a; an absolute value is returned unchanged.
	 */
	public IPath getRootDir() {
		
		String rootDir = getRootDirValue();
		if (rootDir == null)
			return null;
		IPath rootDirPath = new Path(rootDir);
		if (!rootDirPath.isAbsolute()) {
			rootDirPath = ResourcesPlugin.getWorkspace().getRoot().getLocation().append(rootDirPath);
		}
		return rootDirPath;

	}

	/**
	 * Returns every line unfiltered and untrimmed, in the platform default charset; a null file
	 * gives an empty list. An IOException propagates after the finally block has closed both
	 * streams.
	 */
	private List<String> load(File file) throws IOException {
		List<String> lines = null;
		if (file != null) {
			FileInputStream is = null;
            BufferedReader reader = null;
			try {
                is = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(is));

                lines = new ArrayList<String>();
                String line;
                while ((line = reader.readLine()) != null)
                    lines.add(line);

			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
		}

		if (lines == null)
			lines = new ArrayList<String>();
		return lines;
	}

	/**
	 * @return null if root dir is not set
	 */
	public IPath getScriptsDir() {
		IPath projectRoot = getRootDir();
		if (projectRoot != null)
			return projectRoot.append("scripts");
		return null;
	}

	public String getFSTreeListValue() {
		return fAttributesMap.get(FSTREE_LIST);
	}
	
	public void setFSTreeListValue(String value) {
		if (value != null) {
			fAttributesMap.put(FSTREE_LIST, value);
		} else {
			fAttributesMap.remove(FSTREE_LIST);
		}
	}
	
	/**
	 * Returns null rather than an empty list when nothing is stored. For example, "a,b" gives [a,
	 * b]; String.split drops trailing empty pieces.
	 */
	public List<String> getFSTreeList() {
		String value = getFSTreeListValue();
		if (value != null) {
			List<String> addSubFolders = new ArrayList<String>();
			String[] array = value.split(SEPARATOR);
			addSubFolders.addAll(Arrays.asList(array));
			return addSubFolders;
		}
		return null;		
	}
	
	/**
	 * A null or empty list removes the key. For example, [a, b] first builds "a,b," and the last
	 * separator is then cut off, giving "a,b".
	 */
	public void setFSTreeList(List<String> addSubFolders) {
		if (addSubFolders == null || addSubFolders.size() == 0) {
			setFSTreeListValue(null);
		} else {
			String value = "";
			Iterator<String> nextFolder = addSubFolders.iterator();
			while(nextFolder.hasNext())
			{
				String folder = nextFolder.next();
				value = value + folder + SEPARATOR;
			}
			if (value.length() != 0) {
				value = value.substring(0, value.length() - 1);
			}		
			setFSTreeListValue(value);
		}
	}

	/**
	 * Returns null when no root is set, when the file cannot be read, or when the file has no ARCH
	 * line.
	 */
	public String getKernelArchValue() {
		if (getRootDir() == null)
			return null;
		if (!fConfigLoaded) 
			loadConfig();
		return fArch;
	}

	/**
	 * The file holds the path relative to the root: ROOT_KCONFIG_FILE=Kconfig with root /ws/p
	 * gives /ws/p/Kconfig.
	 */
	public IPath getRootKconfigFile() {
		IPath rootDir = getRootDir();
		if (rootDir == null)
			return null;
		if (!fConfigLoaded) 
			loadConfig();
		if (fKernelKconfigRoot == null)
			return null;
		return rootDir.append(fKernelKconfigRoot);
	}

	/**
	 * Returns false when the root is unset, when KERNEL_SOURCE_DIR is absent or unloaded, or when
	 * the resolved directory does not exist on disk.
	 */
	public boolean  kernelSourceExists() {
		IPath rootDir = getKernelRootDir();
		if (rootDir == null)
			return false;

		return rootDir.toFile().exists();
	}
	
	/**
	 * Resolves KERNEL_SOURCE_DIR from the config file against the root; returns null if either one
	 * is missing.
	 */
	public IPath getKernelRootDir() {
		IPath rootDir = getRootDir();
		if (rootDir == null)
			return null;
		if (!fConfigLoaded) 
			loadConfig();
		if (fKernelSourceRoot == null)
			return null;
		return rootDir.append(fKernelSourceRoot);
	}

	/**
	 * Works like getKernelRootDir, but uses the KERNEL_BUILD_DIR key.
	 */
	public IPath getKernelBuildRootDir() {
		IPath rootDir = getRootDir();
		if (rootDir == null)
			return null;
		if (!fConfigLoaded) 
			loadConfig();
		if (fKernelBuildRoot == null)
			return null;
		return rootDir.append(fKernelBuildRoot);
	}

	/**
	 * Skips blank lines and lines whose first character is '#'; a comment line with leading
	 * whitespace is kept. An IOException is logged, and the lines read before it are still
	 * returned.
	 */
	private static List<String> load(IPath file) {
		List<String> lines = new ArrayList<String>(); 
        BufferedReader reader = null;
        if (file != null) {
            try {
                    FileReader streamReader = new FileReader(file.toFile());
                    reader = new BufferedReader(streamReader);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.trim().length() == 0 || line.startsWith("#"))
                                continue;
                        lines.add(line);
                    }                    
            } catch (IOException e) {
            		WRLinuxCorePlugin.getDefault().logError("Error loading file " + file, e);
            } finally {
            	if (reader != null) {
            		try {
						reader.close();
					} catch (IOException e) {
					}
            	}
            }
        }
        return lines;
    }
	
	/**
	 * Expands $WIND_LINUX_PROPERTIES for the project's platform. A null result, or one returned
	 * unexpanded, falls back to the default name. The result is cached for this instance, so a
	 * later platform change is not picked up.
	 */
	private void calcConfigFile() {
		if (fConfigFileName == null) {
			String configFileName = WindUtils.expandPath(WRProjectPropertyManager.getInstance().getPlatform(fProject), "$WIND_LINUX_PROPERTIES");
			if (configFileName == null || configFileName.equals("$WIND_LINUX_PROPERTIES"))
				fConfigFileName = PLATFORM_CONFIG_FILE_DEFAULT;
			else
				fConfigFileName = configFileName;
		}
	}
	
	/**
	 * Rebuilds build rules and targets from the config file. Returns false and changes nothing if
	 * the root directory is unset or the file is unreadable.
	 */
	public boolean updatePlatformProject() {
		calcConfigFile();
		boolean changed = false;
		IPath rootDir = getRootDir();
		if (rootDir == null)
			return false;
		IPath configFile = rootDir.append(fConfigFileName);
		if (!configFile.toFile().canRead()) {
			WRLinuxCorePlugin.getDefault().logWarning("updatePlatformProject: Cant load " + configFile.toString(), null);
			return false;
		}
		changed = true;
		// This parse rebuilds fConfigMap but leaves the kernel fields alone, so the flag is
		// cleared to make the next kernel getter run loadConfig again.
		fConfigLoaded = false;
		fConfigMap.clear();
		IWRBuildInterfaces.IBuildInfo bInfo = WRBuildManager.getBuildInfo(fProject);
		// Removes targets from a copy of the list, so that removeBuildTarget never changes the
		// list being iterated.
		List<IWRBuildTargetElement.IWRBuildTarget> buildTargets = new ArrayList<IWRBuildTargetElement.IWRBuildTarget>(WRProjectPropertyManager.getInstance().getBuildTargets(fProject));
		Iterator<IWRBuildTargetElement.IWRBuildTarget> nextTarget = buildTargets.iterator();
		while(nextTarget.hasNext())
		{
			IWRBuildTargetElement.IWRBuildTarget target = nextTarget.next();
			WRProjectPropertyManager.getInstance().removeBuildTarget(fProject, target);
		}
		List<String> lines  = load(configFile);
		Iterator<String> nextLine = lines.iterator();
		while(nextLine.hasNext())
		{
			String line = nextLine.next().trim();
			// Splits at the first '=' only, so "BuildRule=make a=b" gives key "BuildRule" and
			// value "make a=b". Spaces around '=' stay in the key and value, so "ARCH = x" matches
			// no known key.
			int idx = line.indexOf("=");
			if (idx == -1)
				continue;
			String[] parts = new String[2];
			parts[0] = line.substring(0, idx);
			parts[1] = line.substring(idx+1);
			// A repeated key overwrites the earlier value here and in the build rules, but each
			// BuildTarget.Name line adds one more target.
			fConfigMap.put(parts[0], parts[1]);
			// check for build rules
			if (parts[0].equals("BuildRule")) {
				bInfo.setUserBuildRule(parts[1]);
			} else if (parts[0].equals("RebuildRule")) {
				bInfo.setUserRebuildRule(parts[1]);
			} else if (parts[0].equals("CleanRule")) {
				bInfo.setUserCleanRule(parts[1]);
			} else if (parts[0].equals("BuildTarget.Name")) {
				WRProjectPropertyManager.getInstance().addBuildTarget(fProject, parts[1], parts[1], null, false);
			}
		}
		// Only the build info is written to the store here; the configured flag set below stays in
		// the local map until a caller stores getAttributes().
		IWRAttributesStore attr = WRResourcePropertyManager.getInstance().getAttributes(fProject);
		attr = bInfo.saveBuildInfo(attr);
		WRResourcePropertyManager.getInstance().setAttributes(fProject, attr);
		if (!isConfigured()) {
			setConfigured(true);
		}
		// Always true once the file was readable.
		return changed;
	}
	
	/**
	 * Callers must check getRootDir first; with no root, the append below would throw a
	 * NullPointerException.
	 */
	private void loadConfig() {
		calcConfigFile();
		IPath configFile = getRootDir().append(fConfigFileName);
		if (!configFile.toFile().canRead()) {
			WRLinuxCorePlugin.getDefault().logWarning("loadConfig: Cant load " + configFile.toString(), null);
			return;
		}
		fConfigLoaded = true;
		fConfigMap.clear();
		// Keys missing from the file leave no value from an earlier load behind.
		fKernelSourceRoot = fKernelBuildRoot = fKernelKconfigRoot = null;
		fArch = null;
		List<String> lines  = load(configFile);
		Iterator<String> nextLine = lines.iterator();
		while(nextLine.hasNext())
		{
			String line = nextLine.next().trim();
			int idx = line.indexOf("=");
			if (idx == -1)
				continue;
			String[] parts = new String[2];
			parts[0] = line.substring(0, idx);
			parts[1] = line.substring(idx+1);
			fConfigMap.put(parts[0], parts[1]);
			if (parts[0].equals("KERNEL_SOURCE_DIR")){ 
				fKernelSourceRoot = new Path(parts[1]);
			} else if (parts[0].equals("KERNEL_BUILD_DIR")){ 
				fKernelBuildRoot = new Path(parts[1]);
			} else if (parts[0].equals("ROOT_KCONFIG_FILE")){ 
				fKernelKconfigRoot = new Path(parts[1]);
			} else if (parts[0].equals("ARCH")) {
				fArch = parts[1];
			} 
		}
	}
	
	/**
	 * Returns root/export/sysroot as a string, joined with the OS file separator, or null with no
	 * root.
	 */
	public String getSysrootValue() {
		IPath projectRoot = getRootDir();
		if (projectRoot == null) {
			return null;
		}
		IPath p = projectRoot.append(SYSROOT_DIR);
		return p.toString();
	}
	
	/**
	 * Resolved like fConfigFileName, but from $WIND_LINUX_MAKEFILE, and cached on first use;
	 * returns null while no root is set.
	 */
	public IPath getRuntimeMakefilePath() {
		IPath projectRoot = getRootDir();
		if (projectRoot == null) 
			return null;
		if (fMakefileName == null) {
			String makefileName = WindUtils.expandPath(WRProjectPropertyManager.getInstance().getPlatform(fProject), "$WIND_LINUX_MAKEFILE");
			if (makefileName == null || makefileName.equals("$WIND_LINUX_MAKEFILE"))
				fMakefileName = PLATFORM_MAKEFILE_DEFAULT;
			else
				fMakefileName = makefileName;
		}
		return projectRoot.append(fMakefileName);
	}
}
