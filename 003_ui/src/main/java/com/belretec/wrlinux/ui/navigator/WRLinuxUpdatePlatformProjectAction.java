/*
 * Action that updates a platform project through the core manager and then refreshes it in the
 * workspace. It is enabled only while the first selected element is a resource in a project whose
 * recorded type is PlatformProject.
 */
package com.belretec.wrlinux.ui.navigator;

import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.wrlinux.core.model.WRLinuxProjectUtilsCoreManager;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.SelectionListenerAction;

public class WRLinuxUpdatePlatformProjectAction extends SelectionListenerAction {

	/* Constants */
	public static final String ID = "com.belretec.wrlinux.ui.navigator.WRLinuxUpdatePlatformProjectAction"; //$NON-NLS-1$

	/* Fields */
	private IProject fProject;

	/*
	 * Default Constructor
	 */
	protected WRLinuxUpdatePlatformProjectAction() {

		super(WRLinuxUIMessages.getString("WRLinuxUpdatePlatformProjectAction_0"));
		setToolTipText(WRLinuxUIMessages.getString("WRLinuxUpdatePlatformProjectAction_1"));

		setId(ID);
	}

	@Override
	public void run() {
		// There is nothing to do until a matching selection has stored a project.
		if (fProject == null)
			return;

		if (fProject.isOpen())
		{
			// The call runs synchronously with a NullProgressMonitor, so no progress or
			// cancellation reaches the user.
			WRLinuxProjectUtilsCoreManager.updatePlatformProject(fProject, true, null, new NullProgressMonitor());
			try {
				// Depth one refreshes the project and its direct members. A failed refresh is
				// dropped, since the update has already run.
				fProject.refreshLocal(IResource.DEPTH_ONE,
						new NullProgressMonitor());
			} catch (CoreException e) {
				// Ignored
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean updateSelection(IStructuredSelection s) {
		// Only the first element counts, so a mixed selection enables the action when its first
		// item qualifies.
		Object element = s.getFirstElement();
		if (element instanceof IResource) {
			IProject prj = ((IResource) element).getProject();
			if (WRProjectPropertyManager.getInstance().getProjectType(prj)
					.equals("PlatformProject")) {
				// fProject keeps the last match. A later selection that does not match disables
				// the action but leaves the field set.
				fProject = prj;
				return true;
			}
		}
		return false;
	}

}
