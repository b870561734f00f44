/*
 * Stand-in for the tracing control program's kernel tracing perspective: the editor area with the
 * control view beside it.
 */
package com.belretec.stubs.tracing;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class TracingPerspective implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.addView(ControlView.ID, IPageLayout.LEFT, 0.3f, layout.getEditorArea());
	}
}
