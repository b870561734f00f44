/*
 * Stand-in for the host IDE's Kconfig library: its UI plug-in's images (blank placeholders).
 */
package com.belretec.kcl.ui.activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;

public class KclUIPlugin {

	private static final KclUIPlugin fDefault = new KclUIPlugin();
	private ImageRegistry fRegistry;

	public static KclUIPlugin getDefault() {
		return fDefault;
	}

	public ImageDescriptor getImageDescriptor(String name) {
		return ImageDescriptor.createFromFile(KclUIPlugin.class, "icons/" + name); //$NON-NLS-1$
	}

	public ImageRegistry getImageRegistry() {
		if (fRegistry == null) {
			fRegistry = new ImageRegistry();
			fRegistry.put("filter.gif", getImageDescriptor("filter.gif")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return fRegistry;
	}
}
