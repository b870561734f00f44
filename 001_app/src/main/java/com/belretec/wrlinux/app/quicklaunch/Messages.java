package com.belretec.wrlinux.app.quicklaunch;

import org.eclipse.osgi.util.NLS;

/**
 * Utility methods to access the display string of the message bundle.
 */
public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.belretec.wrlinux.app.quicklaunch.messages"; //$NON-NLS-1$

    /**
     * NLS fills these fields from the bundle by field name, so renaming a field needs the matching
     * key renamed too.
     */
    public static String OpenLTTngControlAction_error_openView;

    public static String OpenLTTngControlAction_openLTTngControl_text;
    public static String OpenLTTngControlAction_SwitchLTTngPerspective_question;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Holds only static strings; never instantiated.
     */
    private Messages() {
    }
}
