/*
 * Stand-in for the host IDE's Linux target helpers: tells Linux targets from others.
 */
package com.belretec.te.tcf.core.wrl;

import org.eclipse.tcf.te.tcf.locator.interfaces.nodes.IPeerNode;

import com.belretec.stubs.explorer.TargetPeerNode;

public class WRLinuxUtils {

	/** Whether the peer is a target running Linux. */
	public static boolean isWRLinuxPeerNode(IPeerNode node) {
		return node instanceof TargetPeerNode;
	}
}
