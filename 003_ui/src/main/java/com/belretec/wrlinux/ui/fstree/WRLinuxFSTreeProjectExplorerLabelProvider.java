/*
 * Gives FS tree nodes their own look in Project Explorer: dark blue text, an italic font, the
 * node's label as description, and a shared image chosen by whether the node is a top-level
 * folder. Every other element falls back to the workbench label provider wrapped by the decorating
 * superclass. The font and color are static and created lazily on first request, so all instances
 * share them. The listener and lifecycle methods are empty.
 */
package com.belretec.wrlinux.ui.fstree;

import com.belretec.ui.navigator.content.WRDecoratingLabelProvider;
import com.belretec.wrlinux.ui.WRLinuxUIImages;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.navigator.ICommonContentExtensionSite;
import org.eclipse.ui.navigator.ICommonLabelProvider;

public class WRLinuxFSTreeProjectExplorerLabelProvider 
	extends WRDecoratingLabelProvider
	implements ICommonLabelProvider
{
	/**
	 * Built once by applyFontStyle and shared by all instances; the empty dispose leaves it in
	 * place.
	 */
	private static Font fItalicFont = null;
	private  static Color fFSTreeNodeColor;
	
	public WRLinuxFSTreeProjectExplorerLabelProvider() {

		super(new WorkbenchLabelProvider(), null);

	}

	public void init(ICommonContentExtensionSite aConfig) {
	}

	public void saveState(IMemento aMemento) {
	}

	public void restoreState(IMemento aMemento) {
	}

	public String getDescription(Object anElement) {
    	Object element = anElement;
        if (element instanceof WRLinuxFSTreeNode) {
    		return ((WRLinuxFSTreeNode)element).getLabel(null);
    	}
        return null;
	}
    public String getText(Object element) {
    	return super.getText(element);
    }
    
    public Color getForeground(Object element) {
    	if (element instanceof WRLinuxFSTreeNode) {
    		// Display.getCurrent returns null off the UI thread, so this first call must run on
    		// the UI thread.
    		if (fFSTreeNodeColor == null)
    			fFSTreeNodeColor = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE);
    		
	        return fFSTreeNodeColor;
    	}
    	else
    	{
    		return super.getForeground(element);
    	}
    }
    
    public Font getFont(Object element) {
    	if (element instanceof WRLinuxFSTreeNode) {
    		// The first node asked about decides the italic font for all later nodes, because the
    		// result is cached statically.
    		if (fItalicFont == null)
    			fItalicFont = applyFontStyle(element, SWT.ITALIC);
	        return fItalicFont;
    	}
    	else
    	{
    		return super.getFont(element);
    	}
    }
	
	public Image getImage(Object node) {

    	if(node instanceof WRLinuxFSTreeNode) {
    		WRLinuxFSTreeNode fstreeNode = (WRLinuxFSTreeNode)node;
    		ImageDescriptor baseImage = fstreeNode.getBaseImage();

    		// A node without its own image descriptor uses the superclass image.
    		if(baseImage == null) return super.getImage(node);
    		
    		// A folder whose parent is not a node gets a composed descriptor. Its toString is the
    		// shared-image key, so one overlay image is reused for each distinct key.
    		if(fstreeNode.isFolder()
    				&& !(fstreeNode.getParent() instanceof WRLinuxFSTreeNode)) {
    			// Only create overlay for top-level nodes
    			WRLinuxFSTreeImageDescriptor desc = new WRLinuxFSTreeImageDescriptor(WRLinuxUIImages.getSharedImage(baseImage));
    			return WRLinuxUIImages.getSharedImage(desc.toString(),desc);
    		} else {
    			// The shared images keep one image per descriptor.
    			return WRLinuxUIImages.getSharedImage(baseImage);
    		}
    	} else {
    		return super.getImage(node);
    	}    
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public void dispose() {
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	/**
	 * Copies the name and height from the first FontData of the element's normal font, or of the
	 * JFace default font, and builds a new Font in the given style. Returns null when there is no
	 * font data. The caller owns the new Font.
	 */
	protected Font applyFontStyle(Object element, int style ) {

		Font defaultFont = super.getFont(element);

		if(defaultFont == null) defaultFont = JFaceResources.getDefaultFont();

		FontData [] fds =defaultFont.getFontData();

		if(fds.length > 0){

			String name = fds[0].getName();
			int height=fds[0].getHeight();
			return new Font(Display.getCurrent(), name, height, style);
		}
		else
			return null;
	}

	
}
