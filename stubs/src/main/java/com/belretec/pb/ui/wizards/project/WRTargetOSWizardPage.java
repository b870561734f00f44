// Stand-in for the host IDE's target-OS page of the project wizards: the build platform of the project.
package com.belretec.pb.ui.wizards.project;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.core.installregistry.WRInstallRegistryFactory;

import java.util.Arrays;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** Lets the user choose one of the installed build platforms (the first one at start). */
public class WRTargetOSWizardPage extends WizardPage {

	private static final String PLATFORM_KEY = "platform"; //$NON-NLS-1$

	private final IWRInstallRegistry.IWRPlatform[] fPlatforms;
	private IWRInstallRegistry.IWRPlatform fPlatform;

	public WRTargetOSWizardPage(String pageName) {
		this(pageName, null, WRInstallRegistryFactory.getInstance().getPlatforms(null, null, true));
	}

	/** A page offering the platforms, starting with defaultPlatform (the first one for null). */
	public WRTargetOSWizardPage(String pageName, IWRInstallRegistry.IWRPlatform defaultPlatform, IWRInstallRegistry.IWRPlatform[] platforms) {
		super(pageName);
		setTitle("Target Operating System"); //$NON-NLS-1$
		setDescription("Select the build platform of the project."); //$NON-NLS-1$
		fPlatforms = platforms;
		fPlatform = defaultPlatform != null ? defaultPlatform : fPlatforms.length > 0 ? fPlatforms[0] : null;
		setPageComplete(fPlatform != null);
	}

	/** Chooses the platform chosen the last time (kept in the wizard's dialog settings). */
	public void restoreWidgetValues() {
		String name = getDialogSettings() == null ? null : getDialogSettings().get(PLATFORM_KEY);
		for (IWRInstallRegistry.IWRPlatform p : fPlatforms)
			if (p.getName().equals(name))
				fPlatform = p;
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		new Label(composite, SWT.NONE).setText("Build platform:"); //$NON-NLS-1$
		Combo combo = new Combo(composite, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for (IWRInstallRegistry.IWRPlatform p : fPlatforms)
			combo.add(p.getName());
		if (fPlatform != null)
			combo.select(Arrays.asList(fPlatforms).indexOf(fPlatform));
		else
			setErrorMessage("No build platform is installed."); //$NON-NLS-1$
		combo.addListener(SWT.Selection, e -> {
			fPlatform = fPlatforms[combo.getSelectionIndex()];
			if (getDialogSettings() != null)
				getDialogSettings().put(PLATFORM_KEY, fPlatform.getName());
		});
		setControl(composite);
	}

	public IWRInstallRegistry.IWRPlatform getPlatform() {
		return fPlatform;
	}
}
