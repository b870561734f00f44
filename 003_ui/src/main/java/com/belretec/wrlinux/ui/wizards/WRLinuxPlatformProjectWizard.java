/*
 * Creation wizard for a new platform project. It reuses the base wizard flow but turns off the
 * build targets, defaults, support, specs and link pages, and linked folder creation. Finish runs
 * the base finish and, only if that succeeds, post-finish processing with false, where the import
 * wizard passes true.
 */
package com.belretec.wrlinux.ui.wizards;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

/** The wizard for creating a WRLinux Platform project
 *
 */
public class WRLinuxPlatformProjectWizard extends WRLinuxWizard {
    
	/** {@inheritDoc} */
	@Override
	public String getProjectType() {
		return "PlatformProject";
	}

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection)
    {
        super.init(workbench, selection);
    }

    /** {@inheritDoc} */
    @Override
    protected void doCreateBuildTargetsPage()
    {
        // This empty hook keeps the build targets page out of the wizard, and the four hooks below
        // do the same for their pages.
        return;
    }

    /** {@inheritDoc} */
    @Override
    protected void doCreateBuildDefaultsPage()
    {
        return;
    }

    /** {@inheritDoc} */
    @Override
    protected void doCreateBuildSupportPage()
    {
        return;
    }

    /** {@inheritDoc} */
    @Override
    protected void doCreateBuildSpecsPage()
    {
        return;
    }

    /** {@inheritDoc} */
    @Override
    protected void doCreateLinkPage()
    {
        return;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean doPerformFinish()
    {
        if (super.doPerformFinish())
            return doPerformPostFinish(false);
        else
            return false;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean supportsLinkedFolderCreation() {
        // Linked folders are not offered when creating this project type.
        return false;
    }
}
