/*
 * Supplies the file system tree actions to a common navigator: init builds a
 * WRLinuxFSTreeActionGroup for the hosting view part and registers it with setGroup, so menus and
 * action bars are filled from that group.
 */
package com.belretec.wrlinux.ui.fstree;

import com.belretec.ui.navigator.actions.WRActionProvider;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;
import org.eclipse.ui.navigator.ICommonViewerWorkbenchSite;

public class WRLinuxFSTreeActionProvider extends WRActionProvider {

    /**
	 * The Action Group for the File System Tree Viewer
	 */
	private WRLinuxFSTreeActionGroup fActionGroup;
	
	/**
	 * Constructor
	 */
	public WRLinuxFSTreeActionProvider() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.navigator.CommonActionProvider#init(org.eclipse.ui.navigator.ICommonActionExtensionSite)
	 */
    public void init(ICommonActionExtensionSite site) {
    	super.init(site);
    	// The group is created only when the view site is an ICommonViewerWorkbenchSite whose part
    	// is an IViewPart; otherwise fActionGroup stays null and no group is set.
    	if (site.getViewSite() != null && site.getViewSite() instanceof ICommonViewerWorkbenchSite) {
            ICommonViewerWorkbenchSite workbenchSite = (ICommonViewerWorkbenchSite)site.getViewSite();
            if (workbenchSite.getPart() != null && workbenchSite.getPart() instanceof IViewPart) {
				IViewPart viewPart = (IViewPart) workbenchSite.getPart();
				fActionGroup = new WRLinuxFSTreeActionGroup(viewPart);
				setGroup(fActionGroup);
			}
        }
    }
}
