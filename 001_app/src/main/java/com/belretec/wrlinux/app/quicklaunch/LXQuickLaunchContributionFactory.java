/*
 * Adds one menu item wrapping a new OpenLTTngControlAction, only when the default context is a
 * valid connected Linux peer at the moment contributions are built.
 */
package com.belretec.wrlinux.app.quicklaunch;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.ui.menus.ExtensionContributionFactory;
import org.eclipse.ui.menus.IContributionRoot;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Adds quick launch icons.
 */

public class LXQuickLaunchContributionFactory extends ExtensionContributionFactory {

    @Override
    public void createContributionItems(IServiceLocator serviceLocator,
            IContributionRoot additions) {
        // A null visibility expression means the item stays visible once added.
        if (OpenLTTngControlAction.getSelectedConnectedLinuxPeer() != null)
            additions.addContributionItem(new ActionContributionItem(
                    new OpenLTTngControlAction()), null);
    }
}
