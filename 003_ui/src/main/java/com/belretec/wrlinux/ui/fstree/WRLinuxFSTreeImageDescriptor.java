/*
 * Builds a cached composite image: the base image at its own size with the "fstree-link"
 * decoration drawn in the bottom-right corner.
 */
package com.belretec.wrlinux.ui.fstree;

import com.belretec.ui.jface.AbstractImageDescriptor;
import com.belretec.wrlinux.ui.WRLinuxUIImages;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class WRLinuxFSTreeImageDescriptor extends AbstractImageDescriptor {
    private Image     fBaseImage;
    private String    fLinkDesc = "";
    private Point     fSize;

    /**
     * Default constructor
     * 
     * @param baseImage Image that will have a link decoration added
     */
    public WRLinuxFSTreeImageDescriptor (Image baseImage) {
    	super (WRLinuxUIImages.getImageRegistry());
        fBaseImage = baseImage;
        Rectangle bounds = fBaseImage.getBounds(); 
        fSize = new Point (bounds.width, bounds.height);
        fLinkDesc = "fstree-link";
        // The registry key joins the base image's string form and the decoration name, so each
        // base image maps to one decorated entry.
        setKey(fBaseImage.toString() + "_" + fLinkDesc);
    }

    @Override
	protected void drawCompositeImage(int width, int height) {
		ImageData imageData = fBaseImage.getImageData();
		if (imageData == null) {
			// Falls back to the inherited default image data when the base image yields none.
			imageData = DEFAULT_IMAGE_DATA;
		}
		drawImage(imageData, 0, 0);

		// The constructor always sets a non-empty name, so the decoration is always drawn.
		if (fLinkDesc.length() != 0) {
			drawBottomRight(fLinkDesc, width, height);
		}
	}

    @Override
	protected Point getSize() {
        return fSize;
    }

    protected Image getBaseImage() {
        return fBaseImage;
    }
    
    
}
