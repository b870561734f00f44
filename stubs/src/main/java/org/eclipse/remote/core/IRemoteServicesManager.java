/*
 * Stand-in for the remote services manager of the host IDE's remote framework (an OSGi service).
 */
package org.eclipse.remote.core;

public interface IRemoteServicesManager {

	/** The connection type of the id, or null. */
	IRemoteConnectionType getConnectionType(String id);
}
