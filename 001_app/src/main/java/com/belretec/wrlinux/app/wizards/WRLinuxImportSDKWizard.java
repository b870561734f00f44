/*
 * Imports an SDK by adding its sysroot directory to the comma-separated "sysroots" preference of
 * the core plugin, then optionally opens an application or user project wizard. init binds a named
 * dialog-settings section, addPages creates the single import page, and createPageControls
 * restores that page's saved values once its controls exist. performFinish saves the page values
 * and adds the sysroot to the preference list only if it is missing. It then flushes the node and
 * launches the chosen project wizard. When fSupportedWRLinux is false the wizard starts on an
 * error page that cancels instead.
 */
package com.belretec.wrlinux.app.wizards;

import com.belretec.pb.core.project.extensions.WRPlatformManager;
import com.belretec.pb.ui.wizards.project.WRProjectWizard;
import com.belretec.wrlinux.app.WRLinuxAppMessages;
import com.belretec.wrlinux.app.WRLinuxAppPlugin;
import com.belretec.wrlinux.core.WRLinuxCorePlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.osgi.service.prefs.BackingStoreException;

public class WRLinuxImportSDKWizard extends Wizard implements IImportWizard {

	private WRLinuxImportSDKWizardPage fImportSDKPage;
	private boolean fSupportedWRLinux = true;
	
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle(WRLinuxAppMessages.getString("WRLinuxImportSDKWizard.0")); //$NON-NLS-1$
		setNeedsProgressMonitor(true);

		// Create the Dialog Settings for the WRWizard. The Dialog Settings are
		// used to allow the WRWizard to remember selected values.
		IDialogSettings workbenchSettings = WRLinuxAppPlugin.getDefault().getDialogSettings();

		// Reuses the section from earlier runs so the page can restore its previous values; the
		// section is created on first use.
		IDialogSettings dialogSettings = workbenchSettings.getSection("WRLinuxImportSDKWizard"); //$NON-NLS-1$
		if (dialogSettings == null) {
			dialogSettings = workbenchSettings.addNewSection("WRLinuxImportSDKWizard"); //$NON-NLS-1$
		}

		setDialogSettings(dialogSettings);
	}

	public void addPages() {
		addPage(fImportSDKPage = new WRLinuxImportSDKWizardPage());
	}

	private String folderListToOption(List<String> directoryList) {
		// Joins entries with commas, so ["/a", "/b"] gives "/a,/b". The list must hold at least
		// one entry because get(0) throws on an empty list; performFinish meets this by adding the
		// sysroot first.
		StringBuffer layerOption = new StringBuffer();
		layerOption.append(directoryList.get(0));
		for (int i = 1; i < directoryList.size(); i++) {
			layerOption.append("," + directoryList.get(i)); //$NON-NLS-1$
		}

		return layerOption.toString();
	}

	private List<String> optionToFolderList(String option) {
		List<String> addedFolder = new ArrayList<String>();
		// A null or empty option yields an empty list. String.split keeps inner empty entries but
		// drops trailing ones, so "/a,,/b," gives ["/a", "", "/b"].
		if (option != null && option.length() != 0) {
			String[] folders = option.split(","); //$NON-NLS-1$
			addedFolder.addAll(Arrays.asList(folders));
		}
		return addedFolder;
	}
	
	/*
	 * (non-Javadoc) Method declared on IWizard
	 */
	public boolean performFinish() {	
		fImportSDKPage.saveWidgetValues();
		
		// get the sysroot path
		String sysroot = fImportSDKPage.getSDKRoot();
		// Returning false keeps the dialog open when the page has no SDK root.
		if (sysroot == null) {
			return false;
		}
		
		// Get the preference for the sysroot settings.  If it does not exist,
		// then default to an empty string 
		IEclipsePreferences prefs = WRLinuxCorePlugin.getPreferences();
		String sysrootPrefValue = prefs.get("sysroots", ""); //$NON-NLS-1$ //$NON-NLS-2$
		List<String> sysrootValues = optionToFolderList(sysrootPrefValue);

		// The prefs sysroot does not contain this value, add it and save the
		// updated values
		if (!sysrootValues.contains(sysroot)) {
			sysrootValues.add(sysroot);
			String newValue = folderListToOption(sysrootValues);
			if (newValue == null) {
				newValue = "";
			}
			prefs.put("sysroots", newValue); //$NON-NLS-1$
			
			// Force the updated values to the preference node
			try {
				// A BackingStoreException is swallowed, so the new value stays in the in-memory
				// node even when it cannot be persisted, and Finish still succeeds.
				prefs.flush();
			} catch (BackingStoreException e) {
			}				
		}
		
		// if the user wants to start the wizard, do it!
		if (fImportSDKPage.getStartProjectWizardValue()) {
			// A null type skips the launch; doRunProjectWizard also ignores any type other than
			// the two it handles.
			String projectType = fImportSDKPage.getProjectWizardType();
			if (projectType != null) {
				doRunProjectWizard(projectType, sysroot);			
			}
		}
		
		return true;
	}

	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);

		// load the page
		fImportSDKPage.restoreWidgetValues();

	}
	
	private static class WRNoImportSDKPage extends WizardPage {
		
		public WRNoImportSDKPage(Wizard wiz) {
			super("noImportSDKPage"); //$NON-NLS-1$
			// The page is never added through addPage, so it is linked to the wizard here to make
			// getWizard work.
			setWizard(wiz);
			setTitle(WRLinuxAppMessages.getString("WRLinuxImportSDKWizard.2")); //$NON-NLS-1$
			setErrorMessage(WRLinuxAppMessages.getString("WRLinuxImportSDKWizard.3")); //$NON-NLS-1$
		}
		
		public void createControl(Composite parent) {
			initializeDialogUnits(parent);
			
			Composite container = new Composite(parent, SWT.NONE);
			container.setLayout(new GridLayout(2, false));
			container.setLayoutData(new GridData(GridData.FILL_BOTH));
			container.setFont(parent.getFont());
				
			Label img = new Label(container, SWT.NONE);
			img.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK));
			img.setLayoutData(new GridData(GridData.FILL_VERTICAL));
			
			Label desc = new Label(container, SWT.NONE);
			desc.setText(WRLinuxAppMessages.getString("WRLinuxImportSDKWizard.4")); //$NON-NLS-1$
			desc.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER));
			
			setControl(container);
			
			// Cancels the wizard as soon as the page's controls are built, leaving only the error
			// text on screen.
			getWizard().performCancel();
		}
		
		public boolean isPageComplete() {		
			// Always incomplete, so Finish can never be enabled from this page.
			return false;
		}
		
	}
	
	public IWizardPage getStartingPage() {
		if (!fSupportedWRLinux) {
			return new WRNoImportSDKPage(this);
		}
		
		return super.getStartingPage();
	}
	
	private void doRunProjectWizard(String wizardType, String sdkSysrootDir) {
		// An unknown type, a missing project type, a missing descriptor or a failing createWizard
		// each end the method without opening a dialog.
		if (!wizardType.equals("ApplicationProject") && !wizardType.equals("UserProject")) { //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		
		// The project type is looked up under the "WRLinux" platform and supplies the id of the
		// registered new-project wizard.
		WRPlatformManager.WRProjectType projectType = WRPlatformManager.getInstance().getProjectType("WRLinux", wizardType); //$NON-NLS-1$
		if (projectType == null) {
			return;
		}
		IWizardDescriptor descriptor =
			WRLinuxAppPlugin.getDefault().getWorkbench().
				getNewWizardRegistry().findWizard(projectType.getWizardID());
		if (descriptor == null) {
			return;
		}

		IWorkbenchWizard w = null;
		try {
			w = descriptor.createWizard();
		} catch (CoreException ex) {
			return;
		}
		if (w == null) {
			return;
		}
		 
		Object o = null;
		if (wizardType.equals("ApplicationProject")) { //$NON-NLS-1$
			// The cast throws ClassCastException if the registered wizard is not of the expected
			// class.
			o = (WRLinuxApplicationProjectWizard) w;
		}
		else if (wizardType.equals("UserProject")) { //$NON-NLS-1$
			o = (WRLinuxUserProjectWizard) w;
		}
		
		if (o != null) {
			((WRProjectWizard) o).init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			// The dialog opens on the active workbench window's shell, and open blocks until the
			// project wizard closes, as JFace dialogs do by default.
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), (IWizard) o);
			dialog.create();
			dialog.open();
		}
	}
}
