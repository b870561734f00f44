/*
 * Import wizard for an existing platform project directory. It shows the inherited target OS page
 * followed by a folder-select page, and on finish it hands the work to the import creation
 * strategy of the chosen project type. The strategy gets the wizard itself as input, and the
 * wizard answers project name and directory queries by reading the folder page on the UI thread.
 * After a successful base finish it saves the page's directory history and runs post-finish
 * processing with true.
 */
package com.belretec.wrlinux.ui.wizards;

import com.belretec.pb.core.api.project.WRProjectCreationStrategy;
import com.belretec.pb.core.project.extensions.WRPlatformManager;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IImportWizard;

/** The wizard for importing an existing WRLinux platform project directory.
 */
@SuppressWarnings("restriction")
public class WRLinuxImportWizard extends WRLinuxWizard implements IImportWizard {

    /* Fields */
    private WRLinuxImportWizardPage fImportPage;

    /** {@inheritDoc} */
    @Override
    public String getProjectType()
    {
        return "PlatformProject";
    }

    /** {@inheritDoc} */
    @Override
    protected WRProjectCreationStrategy getProjectCreationStrategy()
    {
        WRPlatformManager.WRProjectType type = getProjectTypeType();
        if (type != null)
        {
            // Null is returned when no project type is chosen or the type offers no import
            // strategy.
            WRProjectCreationStrategy projectCreationStrategy = type.getImportProjectCreationStrategy();
            if (projectCreationStrategy != null)
            {
                projectCreationStrategy.setInput(this);
                return projectCreationStrategy;
            }
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void createPages()
    {
        // The user moves through the pages in the order they are added here.
        doCreateTargetOSPage();
        doCreateFolderSelectPage();
    }

    /*
     * This function is where the "Folder Select" page is created. It is, for
     * WRLinux, the next page after the "Target OS Selection" page.
     */
    private void doCreateFolderSelectPage()
    {
        WRLinuxImportWizardPage fp = new WRLinuxImportWizardPage();
        setImportPage(fp);
        addPage(fp);
    }

    /**
     * @return The value entered in the ProjectName field
     */
    public String getProjectName() {

        // A one-element array lets the runnable pass its result back, and syncExec blocks the
        // caller until it has run on the UI thread. createPages must have set the import page
        // first.
        final String[] result = new String[1];

        Display.getDefault().syncExec(new Runnable() {
			@Override
            public void run() {
		WRLinuxImportWizardPage fw =
				WRLinuxImportWizard.this.getImportPage();
		result[0] = fw.getProjectName();
            }
        });

        return result[0];
    }

    public String getImportDirectory() {
        final String[] result = new String[1];

        Display.getDefault().syncExec(new Runnable() {
			@Override
            public void run() {
		WRLinuxImportWizardPage fw =
				WRLinuxImportWizard.this.getImportPage();
		// This is null when the combo text is not an existing directory.
		result[0] = fw.getDirectory();
            }
        });

        return result[0];
    }

    /*
     * Accessors & Mutators
     */
    public WRLinuxImportWizardPage getImportPage()
    {
        return fImportPage;
    }

    public void setImportPage(WRLinuxImportWizardPage importPage)
    {
        this.fImportPage = importPage;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean doPerformFinish()
    {
        if (super.doPerformFinish())
        {
            // History is saved only after the base finish succeeds, so a failed import never adds
            // its directory to the list.
            getImportPage().saveWidgetValues();

            return doPerformPostFinish(true);
        }
        else {
            return false;
        }
    }
}
