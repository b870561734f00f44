/*
 * Checks the state after start-up, once the workbench is running with a window. Each of the three
 * plug-in bundles must be active, and no bundle may be left unresolved. The platform log must hold
 * no error entry whose stack trace passes through the program's own packages.
 */
package com.belretec.wrlinux.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.belretec.wrlinux.core.WRLinuxCorePlugin;

public class StartTest {

	@Test
	public void threePluginsActiveNothingUnresolvedAndNoErrorOfTheirsLoggedOnceWorkbenchIsUp() throws Exception {
		assertTrue(PlatformUI.isWorkbenchRunning());
		assertNotNull(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		for (String id : new String[] { "com.belretec.wrlinux.core", "com.belretec.wrlinux.ui", "com.belretec.wrlinux.app" })
			assertEquals(id, Bundle.ACTIVE, Platform.getBundle(id).getState());
		assertNotNull(WRLinuxAppPlugin.getDefault());
		// The core activator's toString must yield its bundle id, which its status objects rely
		// on.
		assertEquals("com.belretec.wrlinux.core", WRLinuxCorePlugin.getDefault().toString());
		// INSTALLED is the state of a bundle whose dependencies could not be resolved; every later
		// state passes.
		for (Bundle b : FrameworkUtil.getBundle(Platform.class).getBundleContext().getBundles())
			assertTrue(b.getSymbolicName() + " is unresolved", b.getState() != Bundle.INSTALLED);
		// errors logged during the start whose stack passes through the plug-ins or the stand-ins
		File file = Platform.getLogFileLocation().toFile();
		byte[] log = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		// The system property wrlinux.tests.startLogLength can cap how much of the log is checked.
		// For example, a 5000-byte log with the property at 1200 checks only the first 1200 bytes.
		// When the property is unset, the default is the full length, so the whole log counts.
		int length = (int) Math.min(log.length, Long.getLong("wrlinux.tests.startLogLength", log.length));
		// Each piece after the split is one log entry. Severity 4 is IStatus.ERROR. (?s) lets the
		// match run on through the stack trace lines.
		for (String entry : new String(log, 0, length).split("!ENTRY "))
			assertFalse(entry, entry.matches("(?s)\\S+ 4 .*") && entry.contains("at com.belretec."));
	}
}
