/*
 * Stand-in for the host IDE's project property store: each project's attribute store, kept in the
 * plain file ".wrproject" inside the project folder (so it survives a restart and travels with
 * the folder). Maps are written as "name/key=value" lines, texts as "name=value".
 */
package com.belretec.pb.core.api.project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;

public class WRResourcePropertyManager {

	public static final String FILE_NAME = ".wrproject"; //$NON-NLS-1$

	private static final WRResourcePropertyManager INSTANCE = new WRResourcePropertyManager();

	private final Map<IProject, Store> fStores = new HashMap<IProject, Store>();

	public static WRResourcePropertyManager getInstance() {
		return INSTANCE;
	}

	private WRResourcePropertyManager() {
		// a closed or deleted project is read from its file again when it comes back
		ResourcesPlugin.getWorkspace().addResourceChangeListener(event -> {
			synchronized (this) {
				fStores.remove(event.getResource());
			}
		}, IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE);
	}

	public static IWRAttributesStore getEmptyAttributesStore() {
		return new Store();
	}

	/** A copy of the project's store; setAttributes puts it back. */
	public synchronized IWRAttributesStore getAttributes(IProject project) {
		return new Store(store(project));
	}

	public synchronized void setAttributes(IProject project, IWRAttributesStore attributes) {
		fStores.put(project, new Store((Store) attributes));
	}

	/** Writes the project's store to its file. */
	public synchronized void save(IProject project, Object computationContext, IProgressMonitor monitor) throws CoreException {
		Properties props = new Properties();
		for (Map.Entry<String, Object> e : store(project).fValues.entrySet()) {
			if (e.getValue() instanceof Map) {
				for (Map.Entry<?, ?> m : ((Map<?, ?>) e.getValue()).entrySet())
					props.setProperty(e.getKey() + "/" + m.getKey(), String.valueOf(m.getValue())); //$NON-NLS-1$
			} else {
				props.setProperty(e.getKey(), (String) e.getValue());
			}
		}
		try (OutputStream out = new FileOutputStream(file(project))) {
			props.store(out, null);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.belretec.stubs", "Cannot save " + file(project), e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// the Project Explorer shows what the saved settings give (the platform nodes follow them)
		if (PlatformUI.isWorkbenchRunning())
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				IViewPart view = window == null || window.getActivePage() == null ? null
						: window.getActivePage().findView(IPageLayout.ID_PROJECT_EXPLORER);
				if (view instanceof CommonNavigator && project.exists())
					((CommonNavigator) view).getCommonViewer().refresh(project);
			});
	}

	private static File file(IProject project) {
		return new File(project.getLocation().toFile(), FILE_NAME);
	}

	/** The project's store, read from its file on first use. */
	private Store store(IProject project) {
		Store store = fStores.get(project);
		if (store != null)
			return store;
		store = new Store();
		// a null project (the workspace root's) has no attributes
		if (project == null || project.getLocation() == null)
			return store;
		if (file(project).isFile()) {
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(file(project))) {
				props.load(in);
			} catch (IOException e) {
				// an unreadable file gives an empty store
			}
			for (String key : props.stringPropertyNames()) {
				int i = key.indexOf('/');
				if (i < 0)
					store.setAttribute(key, props.getProperty(key));
				else
					store.map(key.substring(0, i)).put(key.substring(i + 1), props.getProperty(key));
			}
		}
		fStores.put(project, store);
		return store;
	}

	private static class Store implements IWRAttributesStore {
		final Map<String, Object> fValues = new TreeMap<String, Object>();

		Store() {
		}

		Store(Store other) {
			for (Map.Entry<String, Object> e : other.fValues.entrySet())
				fValues.put(e.getKey(), e.getValue() instanceof Map ? new TreeMap<Object, Object>((Map<?, ?>) e.getValue()) : e.getValue());
		}

		@SuppressWarnings("unchecked")
		Map<String, String> map(String name) {
			if (!(fValues.get(name) instanceof Map))
				fValues.put(name, new TreeMap<String, String>());
			return (Map<String, String>) fValues.get(name);
		}

		public String getAttribute(String name) {
			Object value = fValues.get(name);
			return value instanceof String ? (String) value : null;
		}

		@SuppressWarnings("unchecked")
		public Map<String, String> getMapAttribute(String name, Map<String, String> defaultValue) {
			Object value = fValues.get(name);
			return value instanceof Map ? new TreeMap<String, String>((Map<String, String>) value) : defaultValue;
		}

		public void setAttribute(String name, String value) {
			if (value == null)
				fValues.remove(name);
			else
				fValues.put(name, value);
		}

		public void setAttribute(String name, int value) {
			setAttribute(name, String.valueOf(value));
		}

		public void setAttribute(String name, Map<String, String> value) {
			fValues.put(name, new TreeMap<String, String>(value));
		}

		public boolean isEmpty() {
			return fValues.isEmpty();
		}
	}
}
