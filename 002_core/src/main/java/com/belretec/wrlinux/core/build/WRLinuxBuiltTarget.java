package com.belretec.wrlinux.core.build;

import com.belretec.pb.core.api.build.IWRBuildListener;
import com.belretec.pb.core.api.build.WRAbstractBuilder;
import com.belretec.pb.core.api.build.WRBuildJob;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.wrlinux.core.WRLinuxCoreMessages;
import com.belretec.wrlinux.core.model.WRLinuxPlatformProjectNature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * Do after make
 * 
 * This class use to do something after the "make target".
 * 
 */

public class WRLinuxBuiltTarget implements IWRBuildListener {
	/**
	 * Hook for 'do after make' function
	 */
	public static abstract class IWRLinuxBuildTargetHook {
		/**
		 * This method will be run when the 'Make' successful.
		 */
		public abstract void doAfterMake();

		/**
		 * Definite invoke the hook
		 * <p>
		 * If return <code>true</code> will invoke hook even the 'make' failed.
		 * 
		 * @return force run or not
		 */
		public boolean forceRun() {
			// By default the hook runs only after a build whose job result severity is IStatus.OK.
			return false;
		}
	}

	/**
	 * project where make
	 */
	private IProject fProject;

	/**
	 * constructor
	 * 
	 * @param project
	 *            - project, where make
	 */
	public WRLinuxBuiltTarget(IProject project) {
		fProject = project;
	}

	/**
	 * Get the rule name with arguments
	 * 
	 * @param ruleName
	 *            - raw rule name
	 * @param args
	 *            - arguments appended to the rule name
	 * @return structured rule
	 */
	List<String> buildRule(String ruleName, List<String> args) {
		// The rule name comes first, then the arguments in order; null args give a single entry,
		// e.g. ("all", null) gives ["all"].
		List<String> rule = new ArrayList<String>();

		rule.add(ruleName);
		if (args != null) {
			rule.addAll(args);
		}

		return rule;
	}

	/**
	 * Run the 'make' with specified target
	 * 
	 * @param targetName
	 *            - the name of 'make' target
	 * @param hook
	 *            - hook function to run if 'make' success
	 */
	public void runMakeTarget(String targetName, IWRLinuxBuildTargetHook hook) {
		runMakeTarget(targetName, null, hook);
	}

	/**
	 * Run the 'make' with specified target
	 * 
	 * @param targetName
	 *            - the name of 'make' target
	 * @param hook
	 *            - hook function to run if 'make' success
	 * @param extraArgs
	 *            - currently not passed to the build
	 */
	public void runMakeTarget(String targetName, List<String> extraArgs,
			final IWRLinuxBuildTargetHook hook) {

		// The anonymous job below reads this final copy rather than the field.
		final IProject project = fProject;

		Job buildJob = new WRBuildJob(WRLinuxCoreMessages.getString("WRLinuxBuiltTarget.0") + targetName) //$NON-NLS-1$

		{
			protected IStatus doRunBuild(IProgressMonitor monitor) {
				MultiStatus status = new MultiStatus("com.belretec.wrlinux.core", 0,      //$NON-NLS-1$
						     WRLinuxCoreMessages.getString("WRLinuxBuiltTarget.1"), null);//$NON-NLS-1$     
				monitor.beginTask(WRLinuxCoreMessages.getString("WRLinuxBuiltTarget.2") + targetName, 100);//$NON-NLS-1$  

				Map<String, String> bldArgs = WRAbstractBuilder.getWBBuildArgsMap();
				// The make target reaches the builder through the BuildRule entry of the build
				// args map.
				bldArgs.put("BuildRule", targetName);//$NON-NLS-1$
				// Registers this object for build callbacks; its callbacks below only return true
				// or do nothing.
				WRBuildManager.addBuildListener(WRLinuxBuiltTarget.this);

				try {
					// 'Build' with bottom rule=targetName
					project.build(IncrementalProjectBuilder.FULL_BUILD,
						new WRLinuxPlatformProjectNature().getBuilderId(), bldArgs, monitor);
				} catch (CoreException e) {
					// A build failure is added to the returned status rather than thrown, so the
					// done listener still runs.
					status.add(e.getStatus());
				}
			    monitor.done();
			    return status;
			}

			protected String getTaskName() {
				return WRLinuxCoreMessages.getString("WRLinuxBuiltTarget.3") + targetName; //$NON-NLS-1$
			}
		};
		// Marked as a user job, so Eclipse treats it as started by the user.
		buildJob.setUser(true);
		buildJob.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				if (hook == null)
					return;

				boolean runHook = false;
				// forceRun takes precedence over the job result; otherwise the hook needs a result
				// severity of IStatus.OK.
				if (hook.forceRun())
					runHook = true;
				else if (event.getResult().getSeverity() == IStatus.OK)
					runHook = true;

				if (runHook)
					hook.doAfterMake();
			}
		});
		// Returns as soon as the job is scheduled; the build and the hook run later on the job
		// thread.
		buildJob.schedule();
	}

	/***** empty interfaces *****/

	/**
	 * empty interface
	 */
	public boolean preBuild(IProject project, List<IResource> elements,
			boolean bFirstTimeBuilt) {
		// Returning true lets the build go ahead.
		return true;
	}

	/**
	 * empty interface
	 */
	public boolean preBuild(IProject project, boolean bFirstTimeBuilt, int kind) {
		return true;
	}

	/**
	 * empty interface
	 */
	public void postBuild(IProject project,
			Map<IResource, Integer> errorCodeMap, boolean cancel, int kind) {
	}
}
