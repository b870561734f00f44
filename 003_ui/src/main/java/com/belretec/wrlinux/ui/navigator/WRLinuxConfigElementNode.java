/*
 * Tree node that stands for a project's configuration entry and adapts itself for display. It has
 * a fixed label and icon, no children, and the wrapped project as its parent. Each method ignores
 * the object argument it receives.
 */
package com.belretec.wrlinux.ui.navigator;

import com.belretec.wrlinux.ui.WRLinuxUIImages;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class WRLinuxConfigElementNode implements IWorkbenchAdapter {
	private IProject fProject = null;

	public WRLinuxConfigElementNode(IProject project) {
		fProject= project;
	}

	public IProject getProject() {
		return fProject;
	}

	public ImageDescriptor getImageDescriptor(Object object) {
		return WRLinuxUIImages.getImageDescriptor("config-node"); //$NON-NLS-1$
	}

	/**
	 * The node is a leaf: null is returned here rather than an empty array.
	 */
	public Object[] getChildren(Object object) {

		return null;
	}

	public String getLabel(Object object) {

		return WRLinuxUIMessages.getString("WRLinuxConfigElementNode.0"); //$NON-NLS-1$
	}

	public Object getParent(Object object) {
		return fProject;
	}
}
