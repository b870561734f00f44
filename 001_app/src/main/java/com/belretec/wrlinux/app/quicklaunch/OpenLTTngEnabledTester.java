package com.belretec.wrlinux.app.quicklaunch;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Tester
 *
 */
public class OpenLTTngEnabledTester extends PropertyTester {
    /**
     * One action shared by the handler. It has no selection service, so it always uses the default
     * context. Building it looks up the perspective registry, so this class must load after the
     * workbench is running.
     */
    private static OpenLTTngControlAction action = new OpenLTTngControlAction();

    /**
     * @return the shared action that opens the LTTng control view
     */
    public static OpenLTTngControlAction getOpenLTTngControlAction() {
        return action;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object,
     * java.lang.String, java.lang.Object[], java.lang.Object)
     */
    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        // receiver, property, args and expectedValue are ignored; the result depends only on the
        // default context.
        return (OpenLTTngControlAction.getSelectedConnectedLinuxPeer() != null);
    }
}
