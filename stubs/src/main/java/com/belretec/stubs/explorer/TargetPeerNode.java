/*
 * Stand-in for the host IDE's target explorer: the one Linux target it knows, the default context.
 * Whether the target is connected is the setting (system property) wrlinux.target.connected.
 */
package com.belretec.stubs.explorer;

import org.eclipse.tcf.te.tcf.locator.interfaces.nodes.IPeerNode;
import org.eclipse.tcf.te.tcf.locator.interfaces.services.IDefaultContextService;

public class TargetPeerNode implements IPeerNode, IDefaultContextService {

	public static final String CONNECTED_PROPERTY = "wrlinux.target.connected"; //$NON-NLS-1$
	public static final int STATE_CONNECTED = 11;
	public static final int STATE_DISCONNECTED = 0;

	@Override
	public int getConnectState() {
		return Boolean.getBoolean(CONNECTED_PROPERTY) ? STATE_CONNECTED : STATE_DISCONNECTED;
	}

	@Override
	public String getName() {
		return "linux-target"; //$NON-NLS-1$
	}

	@Override
	public Object getDefaultContext(IContextFilter filter) {
		return filter == null || filter.select(this) ? this : null;
	}
}
