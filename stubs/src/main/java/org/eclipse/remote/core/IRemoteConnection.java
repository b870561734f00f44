/*
 * Stand-in for a connection of the host IDE's remote framework.
 */
package org.eclipse.remote.core;

public interface IRemoteConnection {

	IRemoteConnectionType getConnectionType();

	String getName();
}
