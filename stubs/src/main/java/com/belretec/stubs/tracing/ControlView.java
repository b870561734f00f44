/*
 * Stand-in for the tracing control program's control view: lists the connections to targets that
 * its newConnection command added.
 */
package com.belretec.stubs.tracing;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.part.ViewPart;

public class ControlView extends ViewPart {

	public static final String ID = "org.eclipse.linuxtools.internal.lttng2.ui.views.control"; //$NON-NLS-1$

	private List connections;

	@Override
	public void createPartControl(Composite parent) {
		connections = new List(parent, SWT.SINGLE | SWT.V_SCROLL);
	}

	@Override
	public void setFocus() {
		connections.setFocus();
	}

	/** Adds the connection's line, once. */
	public void addConnection(String line) {
		if (connections.indexOf(line) < 0)
			connections.add(line);
	}

	public String[] getConnections() {
		return connections.getItems();
	}
}
