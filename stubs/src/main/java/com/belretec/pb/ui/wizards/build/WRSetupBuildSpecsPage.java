/*
 * Stand-in for the host IDE's build-specs page of the new-project wizards: each time it is shown
 * or updated it has the wizard compute and check its build defaults (from the wizard's
 * build-defaults options) and lists their build specs.
 */
package com.belretec.pb.ui.wizards.build;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

import com.belretec.pb.core.api.build.WRBuildDefaultsManager;
import com.belretec.pb.ui.wizards.project.WRProjectWizard;

public class WRSetupBuildSpecsPage extends WizardPage {

	private List fBuildSpecs;

	public WRSetupBuildSpecsPage(String pageName) {
		super(pageName);
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		new Label(composite, SWT.NONE).setText("Build specs:"); //$NON-NLS-1$
		fBuildSpecs = new List(composite, SWT.BORDER | SWT.V_SCROLL);
		fBuildSpecs.setLayoutData(new GridData(GridData.FILL_BOTH));
		setControl(composite);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible)
			updatePage();
		super.setVisible(visible);
	}

	/** Has the wizard compute and check its build defaults and shows their build specs. */
	protected void updatePage() {
		WRProjectWizard wizard = (WRProjectWizard) getWizard();
		boolean ok = wizard.checkBuildDefaults();
		fBuildSpecs.setItems(WRBuildDefaultsManager.getRealBuildSpecs(wizard.getBuildInfo()));
		setPageComplete(ok);
	}
}
