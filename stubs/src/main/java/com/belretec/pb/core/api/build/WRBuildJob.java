/*
 * Stand-in for the host IDE's build job: a job that runs doRunBuild.
 */
package com.belretec.pb.core.api.build;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

public abstract class WRBuildJob extends Job {

	public WRBuildJob(String name) {
		super(name);
		setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.setTaskName(getTaskName());
		return doRunBuild(monitor);
	}

	protected abstract IStatus doRunBuild(IProgressMonitor monitor);

	protected String getTaskName() {
		return getName();
	}
}
