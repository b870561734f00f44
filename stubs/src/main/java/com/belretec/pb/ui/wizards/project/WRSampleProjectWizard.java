/*
 * Stand-in for the host IDE's sample project wizard: a project wizard with a page offering the
 * samples the stand-in bundle ships (folders under samples/ beside this class); the chosen one is
 * the folder the sample strategy copies into the new project.
 */
package com.belretec.pb.ui.wizards.project;

import com.belretec.pb.core.api.build.IWRBuildInterfaces;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class WRSampleProjectWizard extends WRProjectWizard {

	private static final String SAMPLES = "com/belretec/pb/ui/wizards/project/samples/"; //$NON-NLS-1$

	private final List<String> fSamples = new ArrayList<String>();
	private String fSample;

	public WRSampleProjectWizard() {
		Enumeration<String> paths = bundle().getEntryPaths(SAMPLES);
		if (paths != null)
			fSamples.addAll(Collections.list(paths));
		Collections.sort(fSamples);
		fSample = fSamples.isEmpty() ? null : fSamples.get(0);
	}

	private static Bundle bundle() {
		return FrameworkUtil.getBundle(WRSampleProjectWizard.class);
	}

	@Override
	public void createPages() {
		super.createPages();
		addPage(new WizardPage("samplePage") { //$NON-NLS-1$
			@Override
			public void createControl(Composite parent) {
				setTitle("Sample"); //$NON-NLS-1$
				setDescription("Select the sample the project starts from."); //$NON-NLS-1$
				Composite composite = new Composite(parent, SWT.NONE);
				composite.setLayout(new GridLayout());
				new Label(composite, SWT.NONE).setText("Samples:"); //$NON-NLS-1$
				org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(composite, SWT.BORDER | SWT.SINGLE);
				list.setLayoutData(new GridData(GridData.FILL_BOTH));
				for (String sample : fSamples)
					list.add(sample.substring(SAMPLES.length(), sample.length() - 1));
				list.select(0);
				list.addListener(SWT.Selection, e -> fSample = fSamples.get(list.getSelectionIndex()));
				setControl(composite);
			}
		});
	}

	/** The build info, with the build specs of the wizard's build defaults. */
	@Override
	public IWRBuildInterfaces.IBuildInfo getBuildInfo() {
		getAttributes();
		return super.getBuildInfo();
	}

	/** The folder of the chosen sample, null when there is none. */
	@Override
	public String getImportDirectory() {
		try {
			return fSample == null ? null : FileLocator.toFileURL(bundle().getEntry(fSample)).getPath();
		} catch (IOException e) {
			return null;
		}
	}
}
