// Stand-in for the host IDE's decorating label provider of navigator contents.
package com.belretec.ui.navigator.content;

import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;

/** Labels, images, colours and fonts of a provider, decorated when a decorator is given (may be null). */
public class WRDecoratingLabelProvider extends DecoratingLabelProvider {

	public WRDecoratingLabelProvider(ILabelProvider provider, ILabelDecorator decorator) {
		super(provider, decorator);
	}
}
