/*
 * Stand-in for the tracing control program's newConnection command: adds the remote connection
 * named by its parameters to the control view.
 */
package com.belretec.stubs.tracing;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.remote.core.IRemoteConnectionType;
import org.eclipse.remote.core.IRemoteServicesManager;
import org.eclipse.tcf.te.runtime.services.ServiceManager;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Looks up the manager, the type of the id parameter and the named connection, throwing
 * ExecutionException when any is missing, then opens the control view and adds "name (type id)".
 */
public class NewConnectionHandler extends AbstractHandler {

	private static final String PARAM_RS_ID = "org.eclipse.linuxtools.lttng2.control.ui.remoteServicesIdParameter"; //$NON-NLS-1$
	private static final String PARAM_CONN_NAME = "org.eclipse.linuxtools.lttng2.control.ui.connectionNameParameter"; //$NON-NLS-1$

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IRemoteServicesManager rsm = ServiceManager.getInstance().getService(IRemoteServicesManager.class);
		IRemoteConnectionType type = rsm == null ? null : rsm.getConnectionType(event.getParameter(PARAM_RS_ID));
		IRemoteConnection connection = type == null ? null : type.getConnection(event.getParameter(PARAM_CONN_NAME));
		if (connection == null)
			throw new ExecutionException("No remote connection " + event.getParameter(PARAM_CONN_NAME)); //$NON-NLS-1$
		try {
			ControlView view = (ControlView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView(ControlView.ID);
			view.addConnection(connection.getName() + " (" + type.getId() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (PartInitException e) {
			throw new ExecutionException(e.getMessage(), e);
		}
		return null;
	}
}
