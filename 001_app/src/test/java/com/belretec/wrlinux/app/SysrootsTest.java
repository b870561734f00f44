/*
 * Exercises the sysroot list that the core plug-in keeps in its "sysroots" preference as
 * comma-separated paths. The preference page reorders and stores the list. Adding a folder that is
 * not an SDK raises a notice naming it. The options provider turns the list into build options for
 * projects whose Platform attribute is wrlinux. The @After method clears the preference and
 * deletes every workspace project, so each test starts from the same empty state.
 */
package com.belretec.wrlinux.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;

import com.belretec.pb.core.api.project.IWRAttributesStore;
import com.belretec.pb.core.api.project.WRResourcePropertyManager;
import com.belretec.pb.ui.extensions.IWRBDPOptionsProvider;
import com.belretec.wrlinux.core.WRLinuxCorePlugin;

public class SysrootsTest {

	@After
	public void clean() throws CoreException {
		WRLinuxCorePlugin.getPreferences().remove("sysroots");
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			p.delete(true, true, null);
	}

	@Test
	public void preferencePageKeepsTheList() {
		// The two paths show as rows in this order. Selecting row 0 and moving it down swaps them,
		// so OK stores "/b,/a".
		WRLinuxCorePlugin.getPreferences().put("sysroots", "/a,/b");
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				"com.belretec.wrlinux.app.WRLinuxPreferencePage", null, null);
		// Opening without blocking returns at once, so this thread can then drive the dialog's
		// rows and buttons itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		UI.selectRow(dialog.getShell(), 0);
		UI.press(dialog.getShell(), 1028); // Down
		UI.press(dialog.getShell(), IDialogConstants.OK_ID);
		assertEquals("/b,/a", WRLinuxCorePlugin.getPreferences().get("sysroots", null));
	}

	@Test
	public void invalidSysrootsAreNamedInTheNotice() {
		StringBuilder message = new StringBuilder();
		Display display = Display.getCurrent();
		// doOnFolderAdd does not return while the notice is open. The timer fires 300 ms later
		// inside the event loop that is spinning, collects the label texts of the active shell and
		// closes it, which lets the call return.
		display.timerExec(300, () -> {
			Shell shell = display.getActiveShell();
			message.append(UI.texts(shell));
			shell.close();
		});
		new WRLinuxSysrootComponent(false, false).doOnFolderAdd(List.of("/no/such/sdk"));
		assertTrue(message.toString(), message.toString().contains("/no/such/sdk"));
	}

	@Test
	public void optionsProviderAnswersForProjectsOnTheLinuxPlatformOnly() throws CoreException {
		WRLinuxCorePlugin.getPreferences().put("sysroots", "/s1");
		// Takes the first contribution to the extension point and creates its "class", as the
		// platform does for a real caller.
		IConfigurationElement e = Platform.getExtensionRegistry().getConfigurationElementsFor("com.belretec.stubs.bdpOptionsProviders")[0];
		IWRBDPOptionsProvider provider = (IWRBDPOptionsProvider) e.createExecutableExtension("class");
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
		plain.create(null);
		plain.open(null);
		// A fresh project without a Platform attribute gets null. Once the attribute "wrlinux" is
		// stored, the answer is one quoted string built from the workspace location and the list,
		// here "--with-workspace=<ws> --with-sysroot=/s1".
		assertNull(provider.getBDPOptions(plain));
		IWRAttributesStore attributes = WRResourcePropertyManager.getInstance().getAttributes(plain);
		attributes.setAttribute("Platform", "wrlinux");
		WRResourcePropertyManager.getInstance().setAttributes(plain, attributes);
		assertEquals("\"--with-workspace=" + ResourcesPlugin.getWorkspace().getRoot().getLocation() + " --with-sysroot=/s1\"",
				provider.getBDPOptions(plain));
	}
}
