package com.belretec.wrlinux.app;

import java.net.URL;

import org.eclipse.swt.widgets.Display;

/**
 * Images of this plug-in, the twin of the UI plug-in's WRLinuxUIImages. The plug-in loads no image
 * of its own, so nothing is kept.
 */
public class WRLinuxAppImages {

    /** Sets the display and the base URL for icons.
     * @param d - the display used for the images
     * @param iconBase - the base URL for icons (should have a trailing "/")
     */
    public static void init(Display d, URL iconBase) {
    }
}
