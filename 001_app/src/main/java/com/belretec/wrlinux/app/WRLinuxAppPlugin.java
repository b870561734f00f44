package com.belretec.wrlinux.app;

import com.belretec.ui.activator.WRAbstractUIPlugin;

import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class WRLinuxAppPlugin extends WRAbstractUIPlugin {

	private static WRLinuxAppPlugin plugin;

	// The plug-in ID
	public static final String PLUGIN_ID = "com.belretec.wrlinux.app"; //$NON-NLS-1$

	/**
	 * Boolean flag as to whether the images for this plugin have been
	 * initialized.
	 */
	private static boolean fImagesInitialized = false;

	/**
	 * The constructor
	 */
	public WRLinuxAppPlugin() {

	}

	/**
	 * @see com.belretec.ui.activator.WRAbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The shared instance is set only after the superclass start succeeds and is cleared on
		// stop, so getDefault() returns null outside that span.
		plugin = this;
	}

	/**
	 * @see com.belretec.ui.activator.WRAbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		plugin = null;
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static WRLinuxAppPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the service with the given service class
	 * 
	 * @return an Object of type of the passed in class if loaded, null
	 *         otherwise.
	 */
	public static <T> T getService(Class<T> service) {
		// Before start or after stop, service lookups yield null rather than failing.
		if (plugin == null) {
			return null;
		}
		BundleContext bundleContext = plugin.getBundle().getBundleContext();

		if (bundleContext == null) {
			return null;
		}

		ServiceReference<T> ref = bundleContext.getServiceReference(service);
		return (ref != null) ? bundleContext.getService(ref) : null;
	}

	/**
	 * Initialize the images registry for this plugin
	 */
	public void initImagesRegistries() {
		// The flag is static, so the registry is built once per class load. This needs the plugin
		// started and the workbench running.
		if (!fImagesInitialized) {

			URL url = getDefault().getBundle().getEntry("icons/");//$NON-NLS-1$
			WRLinuxAppImages.init(PlatformUI.getWorkbench().getDisplay(), url);

			fImagesInitialized = true;
		}
	}

	
	/**
	 * Log a trace entry.
	 * 
	 * @param message
	 */
	public void trace(String message) {
		debug(message, IStatus.OK, "debug", //$NON-NLS-1$
				2, null);
	}

}
