/*
 * Stand-in for the host IDE's build-spec substitutions (user-defined text replacements of a
 * project's build spec). None is defined outside the host IDE: texts come back unchanged.
 */
package com.belretec.resources.core.substitution;

import org.eclipse.core.resources.IProject;

public class SubstitutionManager {

	public SubstitutionManager(IProject project, boolean inherit, String buildSpec) {
	}

	public String expandSubstitutions(String text) {
		return text;
	}
}
