/*
 * Hooks the refactor actions into the common navigator. init runs the base setup first. Then, only
 * when the site is a common-viewer workbench site whose part is a view, it builds the FS tree
 * refactor group for that view and registers it through setGroup.
 */
package com.belretec.wrlinux.ui.fstree;

import com.belretec.ui.navigator.actions.WRActionProvider;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;
import org.eclipse.ui.navigator.ICommonViewerWorkbenchSite;

/**
 * FS Tree refactor action provider.
 */
public class WRLinuxFSTreeRefactorActionProvider extends WRActionProvider {

	private WRLinuxFSTreeRefactorActionGroup fRefactorGroup;

	/*
	 * @see
	 * org.eclipse.ui.navigator.ICommonActionProvider#init(org.eclipse.ui.navigator
	 * .ICommonActionExtensionSite)
	 */
	public void init(ICommonActionExtensionSite site) {
		super.init(site);

		// If either check fails, no group is created and fRefactorGroup stays null.
		if (site.getViewSite() != null
				&& site.getViewSite() instanceof ICommonViewerWorkbenchSite) {

			ICommonViewerWorkbenchSite workbenchSite = (ICommonViewerWorkbenchSite) site
					.getViewSite();
			if (workbenchSite.getPart() != null
					&& workbenchSite.getPart() instanceof IViewPart) {

				IViewPart viewPart = (IViewPart) workbenchSite.getPart();

				fRefactorGroup = new WRLinuxFSTreeRefactorActionGroup(viewPart);
				setGroup(fRefactorGroup);
			}
		}
	}
}
