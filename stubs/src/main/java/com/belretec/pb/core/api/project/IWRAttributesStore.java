/*
 * Stand-in for the host IDE's attribute store: the named attributes of a project, each a text or a
 * map of texts.
 */
package com.belretec.pb.core.api.project;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;

public interface IWRAttributesStore {

	String getAttribute(String name);

	/** A copy of the named map, or defaultValue when there is none. */
	Map<String, String> getMapAttribute(String name, Map<String, String> defaultValue) throws CoreException;

	void setAttribute(String name, String value);

	void setAttribute(String name, int value);

	void setAttribute(String name, Map<String, String> value);

	boolean isEmpty();
}
