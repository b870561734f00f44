/*
 * Preference page that edits the stored sysroot folder list through a sysroot component. init
 * reads the "sysroots" preference, createContents builds the component and fills it from that
 * value, and performOk writes the component's list back and flushes it.
 */
package com.belretec.wrlinux.app;

import com.belretec.wrlinux.core.WRLinuxCorePlugin;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.service.prefs.BackingStoreException;

public class WRLinuxPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	protected Composite fGeneralComposite;

	/**
	 * Captured in init, which the workbench calls before createContents, so the value is ready
	 * when the table is filled.
	 */
	private String fSysrootPrefValue;

	private WRLinuxSysrootComponent fSysrootComponent = new WRLinuxSysrootComponent(
			false, false);

	public void init(IWorkbench workbench) {
		IEclipsePreferences prefs = WRLinuxCorePlugin.getPreferences();
		fSysrootPrefValue = prefs.get("sysroots", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public boolean performOk() {
		// Commit changes to preferences
		String value = fSysrootComponent.folderListToOption();
		// An empty list is stored as "", which matches the default used when reading in init.
		if (value == null) {
			value = ""; //$NON-NLS-1$
		}
		IEclipsePreferences prefs = WRLinuxCorePlugin.getPreferences();
		prefs.put("sysroots", value); //$NON-NLS-1$
		try {
			// Persists the change to the backing store; a BackingStoreException is swallowed, so
			// the superclass result is still returned.
			prefs.flush();
		} catch (BackingStoreException e) {
		}
		return super.performOk();
	}

	@Override
	protected Control createContents(Composite parent) {
		initializeDialogUnits(parent);
		fGeneralComposite = new Composite(parent, SWT.NULL);
		fGeneralComposite.setFont(parent.getFont());
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		fGeneralComposite.setLayout(layout);
		fGeneralComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		fSysrootComponent.createControl(fGeneralComposite);
		// Runs after createControl so the table exists and is refreshed with the loaded paths.
		fSysrootComponent.optionToFolderList(fSysrootPrefValue);

		return fGeneralComposite;
	}
}
