// Stand-in for the host IDE's project creation page: project name, location and the platform's
// install directory.
package com.belretec.pb.ui.wizards.project;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class WRProjectCreationWizardPage extends WizardNewProjectCreationPage {

	private String fInstallDir = ""; //$NON-NLS-1$

	public WRProjectCreationWizardPage(String pageName) {
		super(pageName);
		setTitle("Project"); //$NON-NLS-1$
		setDescription("Enter the project name and location."); //$NON-NLS-1$
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		Composite group = new Composite((Composite) getControl(), SWT.NONE);
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(group, SWT.NONE).setText("Platform install directory:"); //$NON-NLS-1$
		Text text = new Text(group, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		text.setText(fInstallDir);
		text.addModifyListener(e -> fInstallDir = text.getText());
	}

	/** The platform install directory the user entered. */
	public String getWRLInstallFieldValue() {
		return fInstallDir;
	}
}
