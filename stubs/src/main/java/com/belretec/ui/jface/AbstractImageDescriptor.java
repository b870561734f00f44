/*
 * Stand-in for the host IDE's composite image descriptor (not available outside the host IDE): a
 * CompositeImageDescriptor with a registry key that can draw a registry image as an overlay.
 */
package com.belretec.ui.jface;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

public abstract class AbstractImageDescriptor extends CompositeImageDescriptor {

	private final ImageRegistry fRegistry;
	private String fKey;

	protected AbstractImageDescriptor(ImageRegistry registry) {
		fRegistry = registry;
	}

	public String getKey() {
		return fKey;
	}

	protected void setKey(String key) {
		fKey = key;
	}

	/** Draws the registry image of the key in the bottom-right corner of a width x height image. */
	protected void drawBottomRight(String key, int width, int height) {
		Image overlay = fRegistry.get(key);
		if (overlay == null)
			return;
		ImageData data = overlay.getImageData();
		drawImage(data, width - data.width, height - data.height);
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && fKey != null
				&& fKey.equals(((AbstractImageDescriptor) obj).fKey);
	}

	@Override
	public int hashCode() {
		return fKey == null ? 0 : fKey.hashCode();
	}
}
