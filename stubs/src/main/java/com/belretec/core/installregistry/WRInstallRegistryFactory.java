/*
 * Stand-in for the host IDE's install registry: the installed platforms and their variables come
 * from a plain properties file named by the system property "wrlinux.platforms":
 *   platforms=<name>[,<name>...]
 *   <name>.type=<type>, <name>.subtype=<subtype>, <name>.<VARIABLE>=<value>
 * Values starting with "./" or "../" are paths relative to the file's folder.
 */
package com.belretec.core.installregistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class WRInstallRegistryFactory implements IWRInstallRegistry.IWREnv, IWREnvProcessFactory {

	public static final String SETTINGS_PROPERTY = "wrlinux.platforms"; //$NON-NLS-1$

	private static final WRInstallRegistryFactory INSTANCE = new WRInstallRegistryFactory();

	private Map<String, Platform> fPlatforms;

	public static WRInstallRegistryFactory getInstance() {
		return INSTANCE;
	}

	/** The first platform of the subtype, null when none is installed. */
	public IWRInstallRegistry.IWRPlatform getDefaultPlatform(String subType) {
		for (Platform p : platforms().values())
			if (p.fSubType.equals(subType))
				return p;
		return null;
	}

	/** The platforms whose type or subtype is typeOrSubType (all for null). */
	public IWRInstallRegistry.IWRPlatform[] getPlatforms(String typeOrSubType, String version, boolean all) {
		List<IWRInstallRegistry.IWRPlatform> result = new ArrayList<IWRInstallRegistry.IWRPlatform>();
		for (Platform p : platforms().values())
			if (typeOrSubType == null || typeOrSubType.equals(p.fType) || typeOrSubType.equals(p.fSubType))
				result.add(p);
		return result.toArray(new IWRInstallRegistry.IWRPlatform[result.size()]);
	}

	public IWRInstallRegistry.IWRPlatform getPlatform(String name) {
		return name == null ? null : platforms().get(name);
	}

	public IWRInstallRegistry.IWREnv getWREnv() {
		return this;
	}

	public IWREnvProcessFactory getProcessFactory() {
		return this;
	}

	public Process exec(IWRInstallRegistry.IWRPlatform platform, String[] argv, String[] envp, File dir) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(argv).directory(dir);
		if (platform instanceof Platform)
			pb.environment().putAll(((Platform) platform).fVariables);
		if (envp != null)
			for (String e : envp) {
				int i = e.indexOf('=');
				if (i > 0)
					pb.environment().put(e.substring(0, i), e.substring(i + 1));
			}
		return pb.start();
	}

	private synchronized Map<String, Platform> platforms() {
		if (fPlatforms != null)
			return fPlatforms;
		fPlatforms = new LinkedHashMap<String, Platform>();
		String path = System.getProperty(SETTINGS_PROPERTY);
		if (path == null)
			return fPlatforms;
		File file = new File(path).getAbsoluteFile();
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			return fPlatforms;
		}
		for (String name : props.getProperty("platforms", "").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$
			name = name.trim();
			if (name.isEmpty())
				continue;
			Platform p = new Platform(name, props.getProperty(name + ".type", name), props.getProperty(name + ".subtype", name)); //$NON-NLS-1$ //$NON-NLS-2$
			for (String key : props.stringPropertyNames()) {
				if (!key.startsWith(name + ".") || key.equals(name + ".type") || key.equals(name + ".subtype")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					continue;
				String value = props.getProperty(key);
				if (value.startsWith("./") || value.startsWith("../")) //$NON-NLS-1$ //$NON-NLS-2$
					value = new File(file.getParentFile(), value).toPath().normalize().toString();
				p.fVariables.put(key.substring(name.length() + 1), value);
			}
			fPlatforms.put(name, p);
		}
		return fPlatforms;
	}

	private static class Platform implements IWRInstallRegistry.IWRPlatform {
		final String fName, fType, fSubType;
		final Map<String, String> fVariables = new HashMap<String, String>();

		Platform(String name, String type, String subType) {
			fName = name;
			fType = type;
			fSubType = subType;
		}

		public String getName() {
			return fName;
		}

		public String getSubType() {
			return fSubType;
		}

		public String getType() {
			return fType;
		}

		public String getVariable(String name) {
			return fVariables.get(name);
		}

		@Override
		public String toString() {
			return fName;
		}
	}
}
