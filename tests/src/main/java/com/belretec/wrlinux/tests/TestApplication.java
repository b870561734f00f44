package com.belretec.wrlinux.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;

/**
 * Starts the Eclipse IDE workbench and, once it is up, runs every *Test class of the test
 * fragments (bundles named *.tests) in the UI thread, then closes the workbench. Prints the
 * closing line "N passed, N failed".
 */
public class TestApplication implements IApplication, ITestHarness {

	private TestableObject testable;
	private Result result;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		IConfigurationElement run = Platform.getExtensionRegistry()
				.getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS, "org.eclipse.ui.ide.workbench") //$NON-NLS-1$
				.getConfigurationElements()[0].getChildren("run")[0]; //$NON-NLS-1$
		IApplication workbench = (IApplication) run.createExecutableExtension("class"); //$NON-NLS-1$
		testable = PlatformUI.getTestableObject();
		testable.setTestHarness(this);
		workbench.start(context);
		int failed = result == null ? 1 : result.getFailureCount();
		int passed = result == null ? 0 : result.getRunCount() - failed;
		System.out.println(passed + " passed, " + failed + " failed" //$NON-NLS-1$ //$NON-NLS-2$
				+ (result != null && result.getIgnoreCount() > 0 ? ", " + result.getIgnoreCount() + " skipped" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return failed == 0 ? EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void stop() {
	}

	@Override
	public void runTests() {
		testable.testingStarting();
		try {
			List<Class<?>> classes = testClasses();
			testable.runTest(() -> {
				// the log as the start left it, for the start test
				System.setProperty("wrlinux.tests.startLogLength", String.valueOf(Platform.getLogFileLocation().toFile().length())); //$NON-NLS-1$
				JUnitCore junit = new JUnitCore();
				junit.addListener(new TextListener(System.out));
				result = junit.run(classes.toArray(new Class<?>[0]));
			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			testable.testingFinished();
		}
	}

	/** The *Test classes of every test fragment, loaded through the fragment's host. */
	private List<Class<?>> testClasses() throws ClassNotFoundException {
		List<Class<?>> classes = new ArrayList<>();
		String only = System.getProperty("wrlinux.tests"); //$NON-NLS-1$
		for (Bundle b : FrameworkUtil.getBundle(Platform.class).getBundleContext().getBundles()) {
			String host = b.getHeaders().get(Constants.FRAGMENT_HOST);
			if (host == null || !b.getSymbolicName().endsWith(".tests")) //$NON-NLS-1$
				continue;
			Bundle hostBundle = Platform.getBundle(host.split(";")[0].trim()); //$NON-NLS-1$
			Enumeration<URL> entries = b.findEntries("/", "*Test.class", true); //$NON-NLS-1$ //$NON-NLS-2$
			while (entries != null && entries.hasMoreElements()) {
				String path = entries.nextElement().getPath();
				String name = path.substring(1, path.length() - ".class".length()).replace('/', '.'); //$NON-NLS-1$
				if (only == null || name.matches(only))
					classes.add(hostBundle.loadClass(name));
			}
		}
		return classes;
	}
}
