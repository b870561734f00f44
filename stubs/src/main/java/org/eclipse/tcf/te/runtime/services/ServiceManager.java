/*
 * Stand-in for the host IDE's target explorer service manager: hands out the services registered
 * in the OSGi service registry.
 */
package org.eclipse.tcf.te.runtime.services;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class ServiceManager {

	private static final ServiceManager INSTANCE = new ServiceManager();

	public static ServiceManager getInstance() {
		return INSTANCE;
	}

	/** The registered service of the given type, or null. */
	public <T> T getService(Class<T> serviceType) {
		BundleContext context = FrameworkUtil.getBundle(ServiceManager.class).getBundleContext();
		ServiceReference<T> ref = context == null ? null : context.getServiceReference(serviceType);
		return ref == null ? null : context.getService(ref);
	}
}
