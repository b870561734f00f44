/*
 * Extends the inherited build-spec page with a sysroot folder chooser placed below its controls.
 * The chooser can be shown or hidden on demand, and the shell is resized by the chooser's measured
 * height. Folders are loaded from the core plugin's "sysroots" preference and turned into a
 * workspace-plus-sysroot option string. Every folder change resets the owning wizard's build
 * defaults and refreshes the page. Page completion follows the flag the wizard sets through
 * setBuildDefaultsOk, applied each time the page becomes visible.
 */
package com.belretec.wrlinux.app.wizards;

import com.belretec.pb.ui.wizards.build.WRSetupBuildSpecsPage;
import com.belretec.pb.ui.wizards.project.WRProjectWizard;
import com.belretec.wrlinux.app.WRLinuxAppMessages;
import com.belretec.wrlinux.app.WRLinuxSysrootComponent;
import com.belretec.wrlinux.core.WRLinuxCorePlugin;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class WRLinuxSetupBuildSpecsPage extends WRSetupBuildSpecsPage {

    private static final String WITH_WORKSPACE_PARAM = "--with-workspace="; //$NON-NLS-1$

    protected Composite fSysrootGroup;
    protected Composite fGeneralComposite;

    private boolean fShowSysrootOption = true;
    /**
     * Height of the sysroot group in pixels, or -1 until it is first measured; it is measured once
     * and reused for every grow and shrink.
     */
    private int fSysRootHeight = -1;
    
    private WRAppProjectSysrootComponent fSysrootComponent;
    /**
     * Starts false, so the page stays incomplete until the wizard reports good build defaults.
     */
    private boolean	fbBuildDefaultsOk = false;
    
    
    public class WRAppProjectSysrootComponent extends WRLinuxSysrootComponent {
        
        WRAppProjectSysrootComponent() {
            super(true, true);
        }

        @Override
		public void doOnFolderChange() {
			// Every folder added or removed reaches the page through this callback.
			WRLinuxSetupBuildSpecsPage.this.updateWizardData();
		}
    }

    public WRLinuxSetupBuildSpecsPage(String pageName) {
        super(pageName);
        // The component exists before any controls, so restoreWidgetValues can fill it before
        // createControl runs.
        fSysrootComponent = new WRAppProjectSysrootComponent();
    }

    public void createControl(Composite parent) {
        super.createControl(parent);               

        fGeneralComposite = (Composite)getControl();
        createSysrootsComposite(fGeneralComposite);
        
        // Measures with a forced relayout after the group is built, so the height reflects its
        // actual content.
        if (fSysrootGroup != null && fSysRootHeight == -1) {
            Point groupSize = fSysrootGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
            fSysRootHeight = groupSize.y;
        }
    }

    public void setShowSysrootGroup(boolean showSysrootGroup) {
        // Acts only on a change, so repeated calls neither add a second group nor resize the shell
        // twice.
        if (fShowSysrootOption != showSysrootGroup) {
            fShowSysrootOption = showSysrootGroup;
            enableSysrootOption(fShowSysrootOption);
        }
    }

    protected void enableSysrootOption(boolean enable) {
    	Shell shell = getShell();
    	Point shellSize = shell.getSize();
    	
        if (fGeneralComposite != null) {
            if (!enable) {
            	// Hiding requires the group to exist, as it does after being shown. The shell
            	// shrinks by the stored height, so a 600x500 shell with an 80 pixel group becomes
            	// 600x420, and showing the group again restores 600x500.
            	fSysrootGroup.dispose();
            	fSysrootGroup = null;
            	fSysrootComponent.dispose();
            	fGeneralComposite.layout();
            	
            	if (fSysRootHeight != -1) {
            		shell.setSize(shellSize.x, shellSize.y - fSysRootHeight);            		
            	}            	
            } else {    
            	// The caller has already set fShowSysrootOption to true, so the group is rebuilt
            	// below the existing controls.
            	createSysrootsComposite(fGeneralComposite);
            	
            	if (fSysrootGroup != null && fSysRootHeight == -1) {
                    Point groupSize = fSysrootGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
                    fSysRootHeight = groupSize.y;
                }
            	
            	fGeneralComposite.layout();
            	shell.setSize(shellSize.x, shellSize.y + fSysRootHeight);            	
            }
        }
    }

    protected void createSysrootsComposite(Composite parent) {        
        // Does nothing while the option is hidden and leaves fSysrootGroup as it was.
        if (!fShowSysrootOption)
            return;
        
        fSysrootGroup = new Composite(parent, SWT.NONE);
        fSysrootGroup.setFont(parent.getFont());
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        fSysrootGroup.setLayout(layout);
        GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
        fSysrootGroup.setLayoutData(data);       
        
        fSysrootComponent.createControl(fSysrootGroup);
    }

    protected boolean updateBuildTypeForSpecs() {
        return false;
    }
    
    protected void updateWizardData() {
    	((WRProjectWizard) getWizard()).setBuildDefaults(null);
    	updatePage();
    }

    public void saveWidgetValues() {
        // Nothing to save
    }

    public void restoreWidgetValues() {        
        IEclipsePreferences prefs = WRLinuxCorePlugin.getPreferences();
        String prefValue = prefs.get("sysroots", ""); //$NON-NLS-1$ //$NON-NLS-2$
        // An empty preference leaves the component's current folders unchanged.
        if (prefValue != null && prefValue.length() != 0) {
            fSysrootComponent.optionToFolderList(prefValue);
        }
    }
    
    public String getBDPOptionsCommand() {
		String bdpOptions = getBDPOptionsCommandOnly();
		if (bdpOptions != null) {
			// Trims before quoting so the whole string is passed as one quoted argument.
			return "\"" + bdpOptions.trim() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return null;
	}

    public String getBDPOptionsCommandOnly() {
        IPath wsRoot = ResourcesPlugin.getWorkspace().getRoot().getLocation();
        String bdpOption = WITH_WORKSPACE_PARAM + wsRoot.toString();      
    
        String value = fSysrootComponent.folderListToOption();
        // Only a non-empty folder list adds the sysroot key, so folders /a and /b with workspace
        // /ws give --with-workspace=/ws K=/a,/b.
        if (value != null && value.length() != 0) {
            bdpOption += " " + WRLinuxSysrootComponent.getOptionKey() + "=" + fSysrootComponent.folderListToOption(); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        return bdpOption;
    }
    
    public String getSysrootValue() {
    	return fSysrootComponent.folderListToOption();
    }
    
    public void setBuildDefaultsOk(boolean bOk) {
    	fbBuildDefaultsOk = bOk;
    	// A false flag shows the build-defaults error on the page, and true clears any error.
    	if (!fbBuildDefaultsOk) {
    		setErrorMessage(WRLinuxAppMessages.getString("WRLinuxAppSetupBuildSpecsPage_Error_getting_build_defaults")); //$NON-NLS-1$
    	} else {
    		setErrorMessage(null);
    	}
    }
      
    public void setVisible(boolean visible) {
    	super.setVisible(visible);
		if (visible) {
			// Completion is updated only when the page is shown, so a flag changed while the page
			// is hidden takes effect the next time it appears.
			setPageComplete(fbBuildDefaultsOk);
		}
    }

}
