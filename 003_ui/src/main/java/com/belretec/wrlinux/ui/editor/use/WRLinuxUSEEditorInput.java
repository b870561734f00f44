/*
 * Carries a project and its package manager into the USE editor; name, tooltip, existence and
 * adapters all come from the project alone. Equality and hash use only the project, so the
 * workbench finds an open editor from any input of the same project, even one whose manager is
 * null. With no persistable form, the editor is not saved into the workbench state.
 */
package com.belretec.wrlinux.ui.editor.use;

import com.belretec.wrlinux.core.rpm.AbstractPackageManager;
import com.belretec.wrlinux.ui.WRLinuxUIImages;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input of the USE editor: the platform project and its loaded package manager. Inputs of the same
 * project are equal, so a project has one editor.
 */
public class WRLinuxUSEEditorInput implements IEditorInput {

	private final IProject fProject;
	private final AbstractPackageManager fPackageManager;

	public WRLinuxUSEEditorInput(IProject project, AbstractPackageManager packageManager) {
		fProject = project;
		fPackageManager = packageManager;
	}

	public IProject getProject() {
		return fProject;
	}

	public AbstractPackageManager getPackageManager() {
		return fPackageManager;
	}

	public boolean exists() {
		return fProject.exists();
	}

	public ImageDescriptor getImageDescriptor() {
		return WRLinuxUIImages.getImageDescriptor("use-node"); //$NON-NLS-1$
	}

	public String getName() {
		return fProject.getName();
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return WRLinuxUIMessages.getString("WRLinuxUSEElementNode.1") + " - " + fProject.getName(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public <T> T getAdapter(Class<T> adapter) {
		// Answers only the adapter types the project is an instance of, such as IProject, so IDE
		// code can treat the input as its project; any other type gives null.
		return adapter.isInstance(fProject) ? adapter.cast(fProject) : null;
	}

	public boolean equals(Object o) {
		// The package manager is not compared, so two inputs of one project are equal whatever
		// manager each carries.
		return o instanceof WRLinuxUSEEditorInput && fProject.equals(((WRLinuxUSEEditorInput) o).fProject);
	}

	public int hashCode() {
		return fProject.hashCode();
	}
}
