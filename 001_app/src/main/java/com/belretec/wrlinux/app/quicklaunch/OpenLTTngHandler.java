package com.belretec.wrlinux.app.quicklaunch;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Handler to open the LTTng control view in the LTTng perspective.
 *
 */
public class OpenLTTngHandler extends AbstractHandler {

    /* (non-Javadoc)
     * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Only run when a connected Linux peer is selected
        if (OpenLTTngControlAction.getSelectedConnectedLinuxPeer() != null) {
            // Checked again here because the default context may have changed since enablement was
            // computed.
            OpenLTTngEnabledTester.getOpenLTTngControlAction().run();
        }
        return null;
    }

    @Override
    public void setEnabled(Object evaluationContext) {
        // Enablement is recomputed each time the framework asks, so it follows the current default
        // context.
        setBaseEnabled(OpenLTTngControlAction.getSelectedConnectedLinuxPeer() != null);
    }

}
