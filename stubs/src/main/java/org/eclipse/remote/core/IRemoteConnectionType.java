/*
 * Stand-in for a connection type of the host IDE's remote framework.
 */
package org.eclipse.remote.core;

public interface IRemoteConnectionType {

	String getId();

	/** The connection of this type with the name, or null. */
	IRemoteConnection getConnection(String name);
}
