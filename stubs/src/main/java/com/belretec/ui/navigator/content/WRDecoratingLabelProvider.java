/*
 * Stand-in for the host IDE's decorating label provider: labels and images of a provider, passed
 * through the workbench's decorator.
 */
package com.belretec.ui.navigator.content;

import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;

public class WRDecoratingLabelProvider extends DecoratingLabelProvider {

	public WRDecoratingLabelProvider(ILabelProvider provider, ILabelDecorator decorator) {
		super(provider, decorator);
	}
}
