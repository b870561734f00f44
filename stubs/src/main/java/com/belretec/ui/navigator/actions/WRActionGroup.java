// Stand-in for the host IDE's navigator action group base class.
package com.belretec.ui.navigator.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.navigator.CommonNavigator;

/** An action group of a view whose listeners follow the view's selection. */
public class WRActionGroup extends ActionGroup {

	private final IViewPart fViewPart;
	private final List<ISelectionChangedListener> fListeners = new ArrayList<>();

	public WRActionGroup(IViewPart part) {
		fViewPart = part;
	}

	public IViewPart getViewPart() {
		return fViewPart;
	}

	public IWorkbenchPartSite getSite() {
		return fViewPart.getSite();
	}

	/** Hooks the listener to the view's selection and hands it the current one. */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		ISelectionProvider provider = getSite().getSelectionProvider();
		if (provider == null)
			return;
		provider.addSelectionChangedListener(listener);
		fListeners.add(listener);
		listener.selectionChanged(new SelectionChangedEvent(provider, provider.getSelection()));
	}

	/**
	 * The navigator sets the context before it fills a menu or the bars, before the view's selection
	 * reaches the hooked listeners: they get the context's selection first.
	 */
	@Override
	public void setContext(ActionContext context) {
		super.setContext(context);
		if (context != null && context.getSelection() != null) {
			SelectionChangedEvent event = new SelectionChangedEvent(getSite().getSelectionProvider(), context.getSelection());
			fListeners.forEach(listener -> listener.selectionChanged(event));
		}
	}


	/** Refreshes the view's tree after its nodes' files changed. */
	protected void refreshView() {
		if (fViewPart instanceof CommonNavigator)
			((CommonNavigator) fViewPart).getCommonViewer().refresh();
	}

	@Override
	public void dispose() {
		ISelectionProvider provider = getSite().getSelectionProvider();
		if (provider != null)
			fListeners.forEach(provider::removeSelectionChangedListener);
		fListeners.clear();
		super.dispose();
	}
}
