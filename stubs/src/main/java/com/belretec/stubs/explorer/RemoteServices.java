/*
 * Stand-in for the host IDE's remote services: one connection type, the target explorer's (TCF),
 * with one connection per target the target explorer knows.
 */
package com.belretec.stubs.explorer;

import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.remote.core.IRemoteConnectionType;
import org.eclipse.remote.core.IRemoteServicesManager;
import org.eclipse.tcf.te.runtime.services.ServiceManager;
import org.eclipse.tcf.te.tcf.locator.interfaces.nodes.IPeerNode;
import org.eclipse.tcf.te.tcf.locator.interfaces.services.IDefaultContextService;

/**
 * Serves only the TCF connection type; a connection exists only when the registered default
 * context service yields a peer node of that name, otherwise null.
 */
public class RemoteServices implements IRemoteServicesManager {

	public static final String TCF_TYPE_ID = "org.eclipse.tcf.te.tcf.remote"; //$NON-NLS-1$

	private record Connection(IRemoteConnectionType getConnectionType, String getName) implements IRemoteConnection {
	}

	private final IRemoteConnectionType tcf = new IRemoteConnectionType() {
		@Override
		public String getId() {
			return TCF_TYPE_ID;
		}

		@Override
		public IRemoteConnection getConnection(String name) {
			IDefaultContextService targets = ServiceManager.getInstance().getService(IDefaultContextService.class);
			Object peer = targets == null ? null
					: targets.getDefaultContext(p -> p instanceof IPeerNode && ((IPeerNode) p).getName().equals(name));
			return peer == null ? null : new Connection(this, name);
		}
	};

	@Override
	public IRemoteConnectionType getConnectionType(String id) {
		return TCF_TYPE_ID.equals(id) ? tcf : null;
	}
}
