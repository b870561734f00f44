package com.belretec.wrlinux.app;

import java.net.URL;

import org.eclipse.swt.widgets.Display;

/**
 * Static holder of the display and icon base URL of this plug-in's images, the twin of the UI
 * plug-in's WRLinuxUIImages.
 */
public class WRLinuxAppImages {

    private static Display display = null;
    private static URL ICON_BASE_URL = null;

    /** Sets the display and the base URL for icons.
     * @param d - the display used for the images
     * @param iconBase - the base URL for icons (should have a trailing "/")
     */
    public static void init(Display d, URL iconBase) {
        display = d;
        ICON_BASE_URL = iconBase;
    }
}
