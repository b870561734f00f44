/*
 * Stand-in for the host IDE's target explorer peer node: a target device known to the IDE.
 */
package org.eclipse.tcf.te.tcf.locator.interfaces.nodes;

public interface IPeerNode {

	/** The connection state; 11 is connected. */
	int getConnectState();

	String getName();
}
