package com.belretec.wrlinux.ui.editor.kce;

import com.belretec.kcl.ui.KclTreeComponent;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input of the kernel configuration editor: the project and its parsed Kconfig tree. Inputs are
 * equal by project, so there is one kernel editor a project.
 */
public class WRLinuxKernelEditorInput implements IEditorInput {

	private final IProject fProject;
	private final KclTreeComponent fKclTreeComponent;

	public WRLinuxKernelEditorInput(IProject project, KclTreeComponent kclTreeComponent) {
		fProject = project;
		fKclTreeComponent = kclTreeComponent;
	}

	public IProject getProject() {
		return fProject;
	}

	public KclTreeComponent getKclTreeComponent() {
		return fKclTreeComponent;
	}

	/**
	 * The configuration file in the workspace, or null when there is no tree or the file lies
	 * outside the workspace.
	 */
	public IFile getFile() {
		if (fKclTreeComponent == null)
			return null;
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot()
				.findFilesForLocationURI(new File(fKclTreeComponent.getConfigFile()).toURI());
		return files.length > 0 ? files[0] : null;
	}

	public boolean exists() {
		return fProject.exists();
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return fProject.getName() + " Kernel Configuration"; //$NON-NLS-1$
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return getName();
	}

	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	public boolean equals(Object o) {
		return o instanceof WRLinuxKernelEditorInput && ((WRLinuxKernelEditorInput) o).fProject.equals(fProject);
	}

	public int hashCode() {
		return fProject.hashCode();
	}
}
