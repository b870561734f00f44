package com.belretec.wrlinux.ui;

import com.belretec.ui.activator.WRAbstractUIPlugin;

import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class WRLinuxUIPlugin extends WRAbstractUIPlugin {
	//The shared instance.
	private static WRLinuxUIPlugin plugin;

	public static final String PLUGIN_ID = "com.belretec.wrlinux.ui";
	
	/**
	 * This flag is static and stop() never resets it, so the icon setup runs at most once per
	 * class load.
	 */
	private static boolean fImagesInitialized = false;
	/**
	 * The constructor.
	 */
	public WRLinuxUIPlugin() {
		super();
	}

	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		plugin = null;
	}

	/**
	 * Returns the shared instance.
	 */
	public static WRLinuxUIPlugin getDefault() {
		// Returns null before start() and after stop().
		return plugin;
	}
	
	public void initImagesRegistries() {
		if (! fImagesInitialized) {
			// The trailing "/" lets the relative icon paths resolve inside this folder. getEntry
			// returns null if the folder is absent, and then every image falls back to the missing
			// image.
			URL url = getDefault().getBundle().getEntry("icons/");
	        WRLinuxUIImages.init(PlatformUI.getWorkbench().getDisplay(), url);
	        fImagesInitialized = true;
		}
	}
	
	public void trace(String message) {
		debug(message, IStatus.OK, "debug", 2, null); //$NON-NLS-1$
	}

}
