package com.belretec.wrlinux.ui;

import com.belretec.ui.jface.AbstractImageDescriptor;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Static holder for the plugin's image registry. The registry is built lazily on first use, and it
 * needs init() to have set the display and icon base URL first.
 */
public class WRLinuxUIImages {

    // Initialization state
    private static ImageRegistry imageRegistry;
    private static Display display = null; 
    private static URL ICON_BASE_URL = null; 

    /** Sets the display and the base URL for icons.
     * @param d - the display used by the image registry
     * @param iconBase - the base URL for icons (should have a trailing "/")
     */
    public static void init(Display d, URL iconBase) {
        display = d; 
        ICON_BASE_URL = iconBase;
    }
    
    /** Declare our images */
    private static void declareImages() {
        // The display is set by WRLinuxUIPlugin.initImagesRegistries, which
        // initializeImageRegistry calls before this method. The assert is only checked when
        // assertions are enabled.
        assert(null != display); 
        
        // The keys are what getImage and getImageDescriptor callers look up. The paths are
        // relative to ICON_BASE_URL.
        declareRegistryImage("fstree-link", "ovr16/fstree_link_co.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        declareRegistryImage("kconfig-node", "kernelconfig-node.gif");    //$NON-NLS-1$ //$NON-NLS-2$
        declareRegistryImage("use-node", "userspace-node.gif");         //$NON-NLS-1$ //$NON-NLS-2$
        declareRegistryImage("config-node", "projectconfig-node.gif");   //$NON-NLS-1$ //$NON-NLS-2$
        declareRegistryImage("error", "ovr16/error_co.gif");           //$NON-NLS-1$ //$NON-NLS-2$
        declareRegistryImage("warning", "ovr16/warning_co.gif");       //$NON-NLS-1$ //$NON-NLS-2$
        declareRegistryImage("changed", "ovr16/changed_co.gif");       //$NON-NLS-1$ //$NON-NLS-2$
        declareRegistryImage("touched", "ovr16/touched_co.gif");       //$NON-NLS-1$ //$NON-NLS-2$
        declareRegistryImage("touched_light", "ovr16/touched_light_co.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        declareRegistryImage("installed", "package-installed.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        declareRegistryImage("available", "package-available.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        declareRegistryImage("use-node", "userspace-node.gif");   //$NON-NLS-1$ //$NON-NLS-2$
        declareRegistryImage("added", "ovr16/new_co.gif");             //$NON-NLS-1$ //$NON-NLS-2$
        declareRegistryImage("removed", "ovr16/removed_co.gif");       //$NON-NLS-1$ //$NON-NLS-2$
        declareRegistryImage("link", "ovr16/link_co.gif");             //$NON-NLS-1$ //$NON-NLS-2$
        declareRegistryImage("placeholder", "ovr16/unknown_co.gif");   //$NON-NLS-1$ //$NON-NLS-2$
        
        // File system viewer icons
        declareRegistryImage("shlib", "mimetypes/shlib.gif");
        declareRegistryImage("binary", "mimetypes/binary.gif");
        declareRegistryImage("html", "mimetypes/html.gif");
        declareRegistryImage("image", "mimetypes/image.gif");
        declareRegistryImage("shellscript", "mimetypes/shellscript.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        declareRegistryImage("ar", "mimetypes/ar.gif");
        declareRegistryImage("ascii", "mimetypes/ascii.gif");
        declareRegistryImage("rpm", "mimetypes/rpm.png"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** Declare an Image in the registry table.
     * @param key     The key to use when registering the image
     * @param path    The path of the file containing the image, relative to the icon base URL
     */
    private final static void declareRegistryImage(String key, String path) {
        // The missing-image descriptor is the fallback, so every key is still registered even when
        // no base URL is set.
        ImageDescriptor desc = ImageDescriptor.getMissingImageDescriptor();
        try {
            desc = ImageDescriptor.createFromURL(makeIconFileURL(path));
        } catch (MalformedURLException e) {
        }
        imageRegistry.put(key, desc);
    }
    

    /**
     * Returns the image registry
     */
    public static ImageRegistry getImageRegistry() {
        // The registry is created on first access rather than in init.
        if (imageRegistry == null)
            initializeImageRegistry();

        return imageRegistry;
    }


    /** (re)Initialize the image registry */ 
    public static ImageRegistry initializeImageRegistry() {
        // This must come first. It sets the display and base URL that the new registry and
        // declareImages depend on.
        WRLinuxUIPlugin.getDefault().initImagesRegistries();
        // Calling this again replaces the registry object. Images handed out earlier stay with the
        // old registry.
        imageRegistry = new ImageRegistry(display);
        declareImages();
        return imageRegistry;
    }


    /** Get an Image by key
     * @param key the image key
     * @return    an Image or null if not found
     */
    public static Image getImage(String key) {
        return getImageRegistry().get(key);
    }


    /** Get an image descriptor by key
     * @param key the image key
     * @return    an ImageDescriptor or null if not found
     */
    public static ImageDescriptor getImageDescriptor(String key) {
        return getImageRegistry().getDescriptor(key);
    }


    /**
     * Returns a URL relative to the icon base URL
     * 
     * @param iconPath - the relative path of the icon file
     * @return the URL
     * @throws MalformedURLException if no icon base URL is set or an error occurs
     */
    private static URL makeIconFileURL(String iconPath) throws MalformedURLException {
        // A missing base URL is reported as MalformedURLException, so declareRegistryImage falls
        // back to the missing-image descriptor.
        if (ICON_BASE_URL == null)
            throw new MalformedURLException();
        // The path is resolved relative to the base. With a base ending in "icons/",
        // "mimetypes/rpm.png" becomes ".../icons/mimetypes/rpm.png". Without the trailing "/", the
        // last segment of the base would be replaced.
        return new URL(ICON_BASE_URL, iconPath);
    }

    
    /**
     * Find a shared platform image. 
     * Note:
     *   This uses the cache of already created images maintained by ImageRegistry
     *   That image will exist as long as the image registry does. 
     * 
     * @param d - an implementation of the AbstractImageDescriptor class.
     * @return an Image instance.
     */
    public static Image getSharedImage(AbstractImageDescriptor d) {
        // The image is cached under the descriptor's key. Later calls with the same key return the
        // same Image, and that Image is owned by the registry.
        String key = d.getKey();
        Image shared = getImageRegistry().get(key);
        if (null != shared)
            return shared;
        getImageRegistry().put(key, d);
        return getImageRegistry().get(key);
    }



    /**
     * Find a shared platform image. 
     * Note:
     *   This uses the cache of already created images maintained by ImageRegistry
     *   That image will exist as long as the image registry does. 
     * 
     * @param d - an ImageDescriptor instance
     * @return an Image instance.
     */
    public static Image getSharedImage(ImageDescriptor d) {
        // The key is the descriptor's toString(). Two descriptors share an entry only when their
        // strings are equal.
        String key = d.toString();
        Image shared = getImageRegistry().get(key);
        if (null != shared)
            return shared;
        getImageRegistry().put(key, d);
        return getImageRegistry().get(key);
    }



    /**
     * Find a shared platform image.  You can use this method for a custom
     * image object which is not part of the registry. Note that the caller
     * is still responsible for ensuring uniqueness of keys.
     * Note:
     *   This uses the cache of already created images maintained by ImageRegistry
     *   That image will exist as long as the image registry does. 
     *   
     * @param key - the key to register the image under
     * @param d - an ImageDescriptor instance
     * @return an Image instance.
     */
    public static Image getSharedImage(String key, ImageDescriptor d) {
        // If the key is already taken, the existing image is returned, even when d describes a
        // different image.
        Image shared = getImageRegistry().get(key);
        if (null != shared)
            return shared;
        getImageRegistry().put(key, d);
        return getImageRegistry().get(key);
    }
}
