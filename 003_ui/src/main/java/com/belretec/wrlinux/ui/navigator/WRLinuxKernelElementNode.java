/*
 * Workbench adapter for a fixed tree node under a project, with a constant icon and label and that
 * project as its parent.
 */
package com.belretec.wrlinux.ui.navigator;

import com.belretec.wrlinux.ui.WRLinuxUIImages;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class WRLinuxKernelElementNode implements IWorkbenchAdapter {

	private IProject fProject = null;

	public WRLinuxKernelElementNode(IProject project) {
		fProject = project;
	}

	public IProject getProject() {
		return fProject;
	}

	public ImageDescriptor getImageDescriptor(Object object) {

		// The argument is ignored, so every instance shows the same icon, just as getLabel shows
		// the same text.
		return WRLinuxUIImages.getImageDescriptor("kconfig-node");
	}

	public Object[] getChildren(Object o) {
		// Returns null rather than an empty array.
		return null;
	}

	public String getLabel(Object o) {
		return WRLinuxUIMessages.getString("WRLinuxKernelElementNode.1");
	}

	public Object getParent(Object o) {
		return fProject;
	}

}
