package com.belretec.wrlinux.ui.fstree;

import com.belretec.ui.navigator.actions.WRActionProvider;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;
import org.eclipse.ui.navigator.ICommonViewerWorkbenchSite;

/**
 * WRLinuxFSTreeEditActionProvider class provides the edit actions for the Linux FS tree.
 */
public class WRLinuxFSTreeEditActionProvider extends WRActionProvider {
    private WRLinuxFSTreeEditActionGroup fEditGroup;

    @Override
	public void init(ICommonActionExtensionSite site) {
		super.init(site);
		// The edit group is created only when the site belongs to a view part; otherwise no group
		// is set and fEditGroup stays null.
		if (site.getViewSite() != null && site.getViewSite() instanceof ICommonViewerWorkbenchSite)
        {
			ICommonViewerWorkbenchSite workbenchSite = (ICommonViewerWorkbenchSite) site.getViewSite();
			if (workbenchSite.getPart() != null && workbenchSite.getPart() instanceof IViewPart)
            {
				// Associate the view part as part of the edit action group
				IViewPart viewPart = (IViewPart) workbenchSite.getPart();
				fEditGroup = new WRLinuxFSTreeEditActionGroup(viewPart);
				setGroup(fEditGroup);
            }
        }         
    }   
}
