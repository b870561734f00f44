/*
 * Stand-in for the host IDE's menu manager: a MenuManager with an image and a tooltip.
 */
package com.belretec.ui.util;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;

public class WRCommonMenuManager extends MenuManager {

	private String fTooltipText;

	public WRCommonMenuManager(String text, String id, ImageDescriptor image) {
		super(text, image, id);
	}

	public void setTooltipText(String text) {
		fTooltipText = text;
	}

	public String getTooltipText() {
		return fTooltipText;
	}
}
