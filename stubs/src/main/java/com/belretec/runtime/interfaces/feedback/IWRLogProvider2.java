/*
 * Stand-in for the host IDE's log provider interface: a plug-in tells the host's log collector
 * where its logs are.
 */
package com.belretec.runtime.interfaces.feedback;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

public interface IWRLogProvider2 {
	/** Log files of the element, keyed by a title. */
	Map<String, List<IPath>> getDirectoryLogLocations(IAdaptable adaptable);

	Map<String, InputStream> getStreamLogEntries();

	IPath[] getLogLocations();

	void notifyTempFilesExpired();
}
