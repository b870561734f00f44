/*
 * Builds a context submenu for the file-system tree from key=value lines of the form
 * menu.N.attribute. The lines come from a file whose path is found by expanding a platform
 * variable, or from built-in defaults when that file is absent. loadMenuConfig parses them into
 * one FSTreeMenuData per entry number and caches the list in static state, so the file is read
 * only on the first call. fillMenu turns each entry into a separator or a generic action and adds
 * only the actions enabled for the current selection. isMenuAvailable separately caches whether
 * any configuration exists.
 */
package com.belretec.wrlinux.ui.fstree;

import com.belretec.core.installregistry.WRInstallRegistryFactory;
import com.belretec.core.installregistry.WindUtils;
import com.belretec.wrlinux.core.WRLinuxCorePlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.navigator.CommonViewer;

public class WRLinuxFSTreeMenuConfigManager {

	/**
	 * 'make' action type tag for fstree menu config
	 */
	public static final String MAKE_TYPE = "make"; //$NON-NLS-1$
	/**
	 * 'exec' action type tag for fstree menu config
	 */
	public static final String EXEC_TYPE = "exec"; //$NON-NLS-1$
	/**
	 * 'refresh' post-action tag for fstree menu config
	 */
	public static final String POST_ACTION_REFRESH = "refresh"; //$NON-NLS-1$

	private static final String POST_ACTION_TAG = "post-action"; //$NON-NLS-1$
	private static final String WIND_WRLINUX_FSTREE_SUBMENU_LAYOUT = "$WIND_WRLINUX_FSTREE_SUBMENU_LAYOUT"; //$NON-NLS-1$
	private static final String EXEC_TAG = "exec"; //$NON-NLS-1$
	private static final String NAME_TAG = "name"; //$NON-NLS-1$
	private static final String MENU_TAG = "menu"; //$NON-NLS-1$
	private static final String DIR_FILTER_TAG = "dir-filter"; //$NON-NLS-1$
	private static final String TYPE_TAG = "type"; // $NON-NLS-1$

	/**
	 * Parsed entries, kept in the order each number first appears rather than numeric order;
	 * filled once, then reused while fConfigLoaded is true.
	 */
	private static List<FSTreeMenuData> fMenuItems;
	private static String fDefaultMenuData;

	private static boolean fConfigLoaded = false;
	/**
	 * Guards the one-time availability check in isMenuAvailable; fConfigFileAvailable holds its
	 * cached answer.
	 */
	private static boolean fConfigFileChecked = false;
	private static boolean fConfigFileAvailable = false;

		/**
		 * One menu entry, built up attribute by attribute as the lines for its number are read.
		 */
		private static class FSTreeMenuData {

		private final static String SEPARATOR_TAG = "separator"; //$NON-NLS-1$

		private int fNumber;
		private String fName;
		private String fExec;
		private boolean fIsSeparator;
		private String fPostAction;
		private String fDirFilter;
		private String fType;

		public FSTreeMenuData(int nr) {
			fNumber = nr;
		}

		public int getNumber() {
			return fNumber;
		}

		public void setName(String name) {

			fName = name;

			// Any case of 'separator' as the name turns the entry into a separator, and fillMenu
			// then ignores its other attributes.
			if (name.equalsIgnoreCase(SEPARATOR_TAG)) {
				setIsSeparator(true);
			}
		}

		public String getName() {
			return fName;
		}

		public void setExec(String exec) {
			fExec = exec;
		}

		public String getExec() {
			return fExec;
		}

		/**
		 * Two entries are equal when their numbers match, which lets loadMenuConfig find an
		 * existing entry with indexOf.
		 */
		public boolean equals(Object object) {
			if (object != null && object instanceof FSTreeMenuData) {
				if (object == this) {
					return true;
				} else {
					FSTreeMenuData item = (FSTreeMenuData) object;
					if (fNumber == item.getNumber()) {
						return true;
					}
				}
			}

			return false;
		}

		public String toString() {
			StringBuilder b = new StringBuilder();
			b.append(getNumber());
			b.append(":"); //$NON-NLS-1$
			b.append(getName());
			b.append(":"); //$NON-NLS-1$
			b.append(getExec());
			b.append(":");  //$NON-NLS-1$
			b.append(getDirFilter());
			b.append(":"); //$NON-NLS-1$
			b.append(getPostAction());
			b.append("\n"); //$NON-NLS-1$
			return b.toString();
		}

		public int hashCode() {
			return fName.hashCode();
		}

		public void setIsSeparator(boolean val) {
			fIsSeparator = val;
		}

		public boolean isSeparator() {
			return fIsSeparator;
		}

		public void setPostAction(String string) {
			fPostAction = string;
		}

		public String getPostAction() {
			return fPostAction;
		}

		public void setDirFilter(String dirFilter) {
			fDirFilter = dirFilter;
		}

		public String getDirFilter() {
			return fDirFilter;
		}

		public void setType(String type) {
			fType = type;
		}

		public String getType() {
			return fType;
		}
	}

	private static List<String> load(String fileName) {
		List<String> data = new ArrayList<String>();
		if (fileName == null) {
			return data;
		}

		BufferedReader reader = null;
		try {
			FileReader streamReader = new FileReader(fileName);
			reader = new BufferedReader(streamReader);
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Skips whitespace-only lines and lines starting with #. On a read error it logs,
				// then still returns the lines read so far.
				if ((line.trim().length() == 0) || line.startsWith("#")) { //$NON-NLS-1$
					continue;
				}
					data.add(line);
			}
		} catch (IOException e) {
			WRLinuxCorePlugin.getDefault().logError("FSTree menu config: Error loading file " + fileName, e); //$NON-NLS-1$
		} finally {
			 if (reader != null) {
				 try {
					 reader.close();
				 } catch (IOException e) {
					 // ignore
				 }
			 }
		 }
		return data;
	}

	private static List<String> loadFromString(String defaultData) {
		List<String> data = new ArrayList<String>();
		if (defaultData == null) {
			return data;
		}

		BufferedReader reader = null;
		try {
			StringReader streamReader = new StringReader(defaultData);
			reader = new BufferedReader(streamReader);
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Unlike load, this skips only truly empty lines, so a line of spaces is passed on
				// and later dropped because it has no '='.
				if ((line.length() == 0) || line.startsWith("#")) { //$NON-NLS-1$
					continue;
				}
				data.add(line);
			}
		} catch (IOException e) {
			WRLinuxCorePlugin.getDefault().logError("FSTree menu config: Error loading contents", e); //$NON-NLS-1$
		} finally {
			 if (reader != null) {
				 try {
					 reader.close();
				 } catch (IOException e) {
					 // ignore
				 }
			 }
		 }

		return data;
	}

	/**
	 * Fills fDefaultMenuData before reading it, so the defaults exist on first use.
	 */
	private static List<String> loadDefaults() {
		initDefaultData();
		return loadFromString(fDefaultMenuData);
	}

	private static boolean hasDefaultData() {
		return true;
	}

	public static boolean isMenuAvailable() {

		// Checks only once; later calls return the cached flag even if the file appears or
		// vanishes.
		if (!fConfigFileChecked) {
			fConfigFileChecked = true;
			fConfigFileAvailable = false;
			String menuConfigFile = WindUtils.expandPath(
					WRInstallRegistryFactory.getInstance().getDefaultPlatform("wrlinux"),//$NON-NLS-1$
					WIND_WRLINUX_FSTREE_SUBMENU_LAYOUT);
			if (menuConfigFile != null) {
				File file = new File(menuConfigFile);
				if (file.exists()) {
					fConfigFileAvailable = true;
				}
			}

			// hasDefaultData returns true, so a missing file still reports the menu as available.
			if (!fConfigFileAvailable) {
				if (hasDefaultData()) {
					fConfigFileAvailable = true;
				}
			}
		}

		return fConfigFileAvailable;
	}

	private static List<FSTreeMenuData> loadMenuConfig() {
		if (fConfigLoaded) {
			return fMenuItems;
		}
		fMenuItems = new ArrayList<FSTreeMenuData>();
		String menuConfigFile = WindUtils.expandPath(
									WRInstallRegistryFactory.getInstance().getDefaultPlatform("wrlinux"),//$NON-NLS-1$
									WIND_WRLINUX_FSTREE_SUBMENU_LAYOUT);

		List<String> content = new ArrayList<String>();

		// Defaults go in first, but an existing config file replaces them entirely rather than
		// adding to them.
		if (hasDefaultData()) {
			content.addAll(loadDefaults());
		}

		if (menuConfigFile != null) {
			File file = new File(menuConfigFile);
			if (file.exists()) {
				content = load(file.getAbsolutePath());
			}
		}

		Iterator<String> nextLine = content.iterator();
		while (nextLine.hasNext()) {
			// Only the whole line is trimmed; spaces around '=' stay in the key and value. So
			// 'menu.0.name = x' has the attribute 'name ' and sets nothing, though entry 0 is
			// still created.
			String line = nextLine.next().trim();
			// Only the first '=' splits, so a value may hold more. Example: menu.1.exec="make X=1".
			String[] parts = line.split("=", 2); //$NON-NLS-1$
			if (parts.length == 2) {
				String key = parts[0];
				String value = parts[1];
				String[] keyParts = null;
				// Drops the enclosing quotes; a quote left open loses only the opening one.
				if (value.startsWith("\"")) { //$NON-NLS-1$
					value = value.substring(1);
					if (value.endsWith("\"")) //$NON-NLS-1$
						value = value.substring(0, value.length() - 1);
				}

				if (key.indexOf('.') != -1) {
					// A key must have exactly three dot-separated parts; for example, menu.0.name
					// splits into menu, 0 and name. Any other key is ignored.
					keyParts = key.split("\\."); //$NON-NLS-1$
					if (keyParts.length != 3) {
						keyParts = null;
					}
				}

				if (keyParts != null) {
					if (keyParts[0].equals(MENU_TAG)) {
						// A line whose entry number is not numeric is ignored, like a bad key.
						int nr;
						try {
							nr = Integer.parseInt(keyParts[1]);
						} catch (NumberFormatException e) {
							continue;
						}
						String attr = keyParts[2];
						// A probe with the same number finds the entry an earlier line created, so
						// all attributes of menu.0 land on one object.
						FSTreeMenuData data = new FSTreeMenuData(nr);
						int idx = fMenuItems.indexOf(data);
						if (idx != -1) {
							data = fMenuItems.get(idx);
						} else {
							fMenuItems.add(data);
						}

						if (attr.equals(NAME_TAG)) {
							data.setName(value);
						} else if (attr.equals(EXEC_TAG)) {
							data.setExec(value);
						} else if (attr.equals(POST_ACTION_TAG)) {
							data.setPostAction(value);
						} else if (attr.equals(DIR_FILTER_TAG)) {
							data.setDirFilter(value);
						} else if (attr.equals(TYPE_TAG)) {
							data.setType(value);
						}
					}
				}
			}
		}

		// Set only after a full parse, so later calls return the cached list and do not see
		// changes to the file.
		fConfigLoaded = true;

		return fMenuItems;
	}

	private static void initDefaultData() {
		// Built-in configuration in the same format as the file: one exec entry numbered 0, with a
		// refresh post-action and a build directory filter.
		fDefaultMenuData =
			"menu.0.name=\"Create Project\"\n" + //$NON-NLS-1$
			"menu.0.exec=\"$WIND_WRLINUX_CREATE_PACKAGE_PROJECT\"\n" + //$NON-NLS-1$
			"menu.0.post-action=\"refresh\"\n" + //$NON-NLS-1$
			"menu.0.dir-filter=\"build\"\n" +  //$NON-NLS-1$
			"menu.0.type=\"exec\"\n"; //$NON-NLS-1$
	}

	public static boolean fillMenu(IMenuManager menuManager, String appendToGroup, IStructuredSelection selection, CommonViewer viewer) {

		List<FSTreeMenuData> menuItems = loadMenuConfig();

		// Returns false only when no entries exist; it returns true even if every action ends up
		// disabled.
		if (menuItems == null || menuItems.size() == 0) {
			return false;
		}

		Iterator<FSTreeMenuData> nextMenu = menuItems.iterator();

		while (nextMenu.hasNext()) {
			FSTreeMenuData menu = nextMenu.next();

			// Separators go to the named group when one is given and otherwise to the end of the
			// menu, the same as actions.
			if (menu.isSeparator()) {
				if (appendToGroup != null) {
					menuManager.appendToGroup(appendToGroup, new Separator());
				} else {
					menuManager.add(new Separator());
				}
			} else {
				WRLinuxFSTreeGenericAction action = new WRLinuxFSTreeGenericAction(viewer, menu.getName(), menu.getExec(),
									menu.getDirFilter(), menu.getPostAction(), menu.getType());
				// Each action evaluates the current selection first, and only enabled ones are
				// added, so the menu shows just the entries that apply.
				action.selectionChanged(selection);
				if (action.isEnabled()) {
					if (appendToGroup != null) {
						menuManager.appendToGroup(appendToGroup, action);
					} else {
						menuManager.add(action);
					}
				}
			}
		}
		return true;
	}
}
