/*
 * Tests the quick-launch command that opens the LTTng control view. With the target node's
 * connected property set, the contribution factory adds exactly one item. Running the command then
 * switches to the LTTng kernel perspective and lists the target's connection in the control view.
 * Without the property, the command's handler is disabled. The @After method clears the property
 * so that a connected state cannot leak into the other test.
 */
package com.belretec.wrlinux.app.quicklaunch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.menus.IContributionRoot;
import org.junit.After;
import org.junit.Test;

import com.belretec.stubs.explorer.TargetPeerNode;
import com.belretec.stubs.tracing.ControlView;
import com.belretec.wrlinux.app.UI;

public class OpenLTTngControlTest {

	private static final String COMMAND = "com.belretec.wrlinux.app.quicklaunch.openLTTngControl";

	@After
	public void disconnect() {
		System.clearProperty(TargetPeerNode.CONNECTED_PROPERTY);
	}

	@Test
	public void connectedTargetGetsButtonAndItsConnectionInTheControlView() throws Exception {
		System.setProperty(TargetPeerNode.CONNECTED_PROPERTY, "true");
		List<Object> added = new ArrayList<>();
		// A dynamic proxy implements IContributionRoot and records the first argument of every
		// call made on it, so the number of contributed items can be counted without a real menu.
		new LXQuickLaunchContributionFactory().createContributionItems(null, (IContributionRoot) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IContributionRoot.class }, (p, m, a) -> added.add(a[0])));
		assertEquals(1, added.size());

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IPerspectiveDescriptor before = page.getPerspective();
		Display display = Display.getCurrent();
		// executeCommand waits while the command's question is open. The timer presses Yes in
		// whatever shell is active 500 ms later, from the nested event loop.
		display.timerExec(500, () -> UI.press(display.getActiveShell(), IDialogConstants.YES_ID));
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(COMMAND, null);
		ControlView view = (ControlView) page.findView(ControlView.ID);
		// The connection can appear after the command returns, so UI events are dispatched for up
		// to 5 seconds until the view lists one. On timeout the assertion below fails with an
		// empty array.
		long end = System.currentTimeMillis() + 5000;
		while (view.getConnections().length == 0 && System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				display.sleep();
		assertEquals("org.eclipse.linuxtools.lttng2.kernel.ui.perspective", page.getPerspective().getId());
		assertArrayEquals(new String[] { "linux-target (org.eclipse.tcf.te.tcf.remote)" }, view.getConnections());
		// Puts back the perspective that was active before, so later tests start from the same
		// page.
		page.setPerspective(before);
	}

	@Test
	public void noConnectedTargetDisablesTheHandler() throws Exception {
		try {
			// With the property cleared, executeCommand throws NotEnabledException instead of
			// running the handler. Reaching fail means the handler ran.
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(COMMAND, null);
			fail("enabled without a connected target");
		} catch (NotEnabledException e) {
			// expected
		}
	}
}
