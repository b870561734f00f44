/*
 * Navigator action provider that attaches the open action group to the common viewer's view part
 * during init.
 */
package com.belretec.wrlinux.ui.navigator;

import com.belretec.ui.navigator.actions.WRActionProvider;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;
import org.eclipse.ui.navigator.ICommonViewerWorkbenchSite;

public class WRLinuxOpenActionProvider extends WRActionProvider {

	/* Fields */
	private WRLinuxOpenActionGroup fOpenGroup;

	public void init(ICommonActionExtensionSite aSite) {
		super.init(aSite);
		// A group is created only when the site is a common-viewer workbench site whose part is an
		// IViewPart; otherwise no group is set here.
		if (aSite.getViewSite() != null
				&& aSite.getViewSite() instanceof ICommonViewerWorkbenchSite) {
			ICommonViewerWorkbenchSite viewSite = (ICommonViewerWorkbenchSite) aSite
					.getViewSite();
			if (viewSite.getPart() != null
					&& viewSite.getPart() instanceof IViewPart) {
				IViewPart part = (IViewPart) viewSite.getPart();

				fOpenGroup = new WRLinuxOpenActionGroup(part);
				setGroup(fOpenGroup);
			}
		}
	}
}
