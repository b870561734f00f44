/*
 * Stand-in for the host IDE's project creation strategy: creates the project its input describes,
 * with the strategy's natures, type, platform and build attributes. perform() is the entry that
 * wizards and commands call; it asks the licence first. doPerform() is the creation itself.
 */
package com.belretec.pb.core.api.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

import com.belretec.core.license.LicenseUtility;
import com.belretec.core.license.interfaces.ILicenseLease;
import com.belretec.pb.core.api.build.IWRBuildInterfaces;

public class WRProjectCreationStrategy {

	private IWRProjectCreationInput fInput;
	private String fProjectTypeID;
	private IWRAttributesStore fAttributes = WRResourcePropertyManager.getEmptyAttributesStore();

	public IWRProjectCreationInput getInput() {
		return fInput;
	}

	public void setInput(IWRProjectCreationInput input) {
		fInput = input;
	}

	public String getProjectTypeID() {
		return fProjectTypeID;
	}

	public void setProjectTypeID(String id) {
		fProjectTypeID = id;
	}

	/** Nothing reads the short id, so it is not kept. */
	public void setProjectTypeShortID(String id) {
	}

	/** The natures the created project gets. */
	public IWRProjectNature[] getNatures() {
		return new IWRProjectNature[0];
	}

	/** The licence option flags that creating this kind of project needs. */
	protected int getLicenseOptions() {
		return 0;
	}

	protected IWRBuildInterfaces.IBuildInfo getBuildInfo() {
		return fInput.getBuildInfo();
	}

	protected IWRAttributesStore getAttributes() {
		return fAttributes;
	}

	protected void setAttributes(IWRAttributesStore attributes) {
		fAttributes = attributes;
	}

	/** Creates the project once the licence grants getLicenseOptions(); a refusal is thrown. */
	public IProject perform(Object computationContext, IProgressMonitor monitor) throws CoreException {
		ILicenseLease lease = LicenseUtility.checkOptions(getLicenseOptions(), getProjectTypeID());
		if (!lease.isOk())
			throw new CoreException(Status.error(lease.getMessage()));
		return doPerform(computationContext, monitor);
	}

	/** Creates and opens the project, adds the natures and build attributes and saves them; null on failure. */
	public IProject doPerform(Object computationContext, IProgressMonitor monitor) {
		IProject project = fInput.getProjectHandle();
		try {
			IProjectDescription desc = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());
			desc.setLocation(fInput.getProjectLocation());
			project.create(desc, monitor);
			project.open(monitor);
			fAttributes.setAttribute(WRProjectPropertyManager.PROJECT_TYPE, fProjectTypeID);
			fAttributes.setAttribute(WRProjectPropertyManager.PLATFORM, fInput.getPlatform() == null ? null : fInput.getPlatform().getName());
			WRResourcePropertyManager.getInstance().setAttributes(project, fAttributes);
			desc = project.getDescription();
			List<String> natures = new ArrayList<String>(Arrays.asList(desc.getNatureIds()));
			for (IWRProjectNature nature : getNatures())
				natures.add(nature.getNatureId());
			desc.setNatureIds(natures.toArray(new String[natures.size()]));
			project.setDescription(desc, monitor);
			setBuildAttributes(project, monitor);
			WRResourcePropertyManager.getInstance().save(project, computationContext, monitor);
			return project;
		} catch (CoreException e) {
			Platform.getLog(WRProjectCreationStrategy.class).log(e.getStatus());
			return null;
		}
	}

	/** Stores the input's build settings and build-defaults options with the project's attributes. */
	protected void setBuildAttributes(IProject project, IProgressMonitor monitor) {
		setAttributes(getBuildInfo().saveBuildInfo(getAttributes()));
		getAttributes().setAttribute("BuildDefaultsParams", fInput.getBuildDefaultsParams()); //$NON-NLS-1$
		WRResourcePropertyManager.getInstance().setAttributes(project, getAttributes());
	}
}
