/*
 * Stand-in for the host IDE's target explorer default context service: the target currently
 * chosen as the default one.
 */
package org.eclipse.tcf.te.tcf.locator.interfaces.services;

public interface IDefaultContextService {

	/** Accepts or refuses a candidate default context. */
	interface IContextFilter {
		boolean select(Object context);
	}

	/** The default context the filter accepts (any with a null filter), or null. */
	Object getDefaultContext(IContextFilter filter);
}
