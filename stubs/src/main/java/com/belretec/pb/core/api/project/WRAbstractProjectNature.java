/*
 * Stand-in for the host IDE's base project nature: configuring it adds the nature's builder to the
 * project (not run by automatic builds), deconfiguring removes it.
 */
package com.belretec.pb.core.api.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;

public abstract class WRAbstractProjectNature implements IWRProjectNature {

	private IProject fProject;

	public void configure() throws CoreException {
		IProjectDescription desc = fProject.getDescription();
		for (ICommand c : desc.getBuildSpec())
			if (c.getBuilderName().equals(getBuilderId()))
				return;
		List<ICommand> spec = new ArrayList<ICommand>(Arrays.asList(desc.getBuildSpec()));
		ICommand command = desc.newCommand();
		command.setBuilderName(getBuilderId());
		command.setBuilding(IncrementalProjectBuilder.AUTO_BUILD, false); // builds are the user's
		spec.add(command);
		desc.setBuildSpec(spec.toArray(new ICommand[spec.size()]));
		fProject.setDescription(desc, null);
	}

	public void deconfigure() throws CoreException {
		IProjectDescription desc = fProject.getDescription();
		List<ICommand> spec = new ArrayList<ICommand>(Arrays.asList(desc.getBuildSpec()));
		spec.removeIf(c -> c.getBuilderName().equals(getBuilderId()));
		desc.setBuildSpec(spec.toArray(new ICommand[spec.size()]));
		fProject.setDescription(desc, null);
	}

	public IProject getProject() {
		return fProject;
	}

	public void setProject(IProject project) {
		fProject = project;
	}
}
