/*
 * Stand-in for the host IDE's builder base class: prepares the build (prepareToBuild), then runs
 * the project's build command with the rule of the build kind (or the "BuildRule" build argument)
 * in the project folder. The output goes to the project's build.log; a failing command is a
 * problem on the project and fails the build. Automatic builds are left to the user (see
 * WRAbstractProjectNature).
 */
package com.belretec.pb.core.api.build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;

import com.belretec.core.installregistry.WRInstallRegistryFactory;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.runtime.utils.ProcessMonitor;

public abstract class WRAbstractBuilder extends IncrementalProjectBuilder {

	/** Problem type of reportProblem: anything but a compiler message. */
	protected static final int OTHER_ERROR = 0;

	public static final String LOG_FILE = "build.log"; //$NON-NLS-1$

	/** A fresh map of build arguments ("BuildRule" = the rule to make instead of the kind's). */
	public static Map<String, String> getWBBuildArgsMap() {
		return new HashMap<String, String>();
	}

	protected abstract boolean prepareToBuild(IProject project, IWRConsole console, IProgressMonitor monitor, boolean bForceUpdate);

	/** Below 0: no refresh after the build. */
	protected abstract int getRefreshType(IProject project);

	protected abstract List<String> getParallelBuildOption(int iJobs);

	protected abstract List<String> getBuildRule(IProject project, IContainer folder);

	protected abstract List<String> getCleanRule(IProject project, IContainer folder);

	protected abstract List<String> getRebuildRule(IProject project, IContainer folder);

	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		IProject project = getProject();
		if (args != null && args.get("BuildRule") != null) //$NON-NLS-1$
			make(kind, Arrays.asList(args.get("BuildRule").split(" ")), monitor); //$NON-NLS-1$ //$NON-NLS-2$
		else if (kind == FULL_BUILD)
			make(kind, getRebuildRule(project, project), monitor);
		else if (kind == INCREMENTAL_BUILD)
			make(kind, getBuildRule(project, project), monitor);
		return null;
	}

	@Override
	protected void clean(IProgressMonitor monitor) throws CoreException {
		make(CLEAN_BUILD, getCleanRule(getProject(), getProject()), monitor);
	}

	private void make(int kind, List<String> rule, IProgressMonitor monitor) throws CoreException {
		final IProject project = getProject();
		for (IWRBuildListener l : WRBuildManager.LISTENERS)
			if (!l.preBuild(project, kind == FULL_BUILD, kind))
				return;
		project.deleteMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO);
		final File log = new File(project.getLocation().toFile(), LOG_FILE);
		log.delete();
		IWRConsole console = text -> {
			try (FileWriter w = new FileWriter(log, true)) {
				w.write(text);
			} catch (IOException e) {
				// the output is lost, the build goes on
			}
		};
		if (!prepareToBuild(project, console, monitor, kind == FULL_BUILD))
			return;
		List<String> argv = new ArrayList<String>(Arrays.asList(WRBuildManager.getBuildInfo(project).getBuildCommand().trim().split(" +"))); //$NON-NLS-1$
		argv.addAll(getParallelBuildOption(1));
		argv.addAll(rule);
		console.print(String.join(" ", argv) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		int exit;
		try {
			Process p = WRInstallRegistryFactory.getInstance().getWREnv().getProcessFactory().exec(
					WRProjectPropertyManager.getInstance().getPlatform(project), argv.toArray(new String[argv.size()]), null,
					project.getLocation().toFile());
			exit = ProcessMonitor.monitorProcess(p, monitor, null, null, null, console::print);
		} catch (IOException e) {
			console.print(e.getMessage() + "\n"); //$NON-NLS-1$
			exit = 127;
		}
		Map<IResource, Integer> codes = new HashMap<IResource, Integer>();
		codes.put(project, exit);
		for (IWRBuildListener l : WRBuildManager.LISTENERS)
			l.postBuild(project, codes, monitor.isCanceled(), kind);
		if (getRefreshType(project) >= 0)
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		if (monitor.isCanceled())
			throw new OperationCanceledException();
		if (exit != 0) {
			String msg = String.join(" ", argv) + " failed with exit code " + exit + " (see " + LOG_FILE + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			reportProblem(console, OTHER_ERROR, new String[] { msg });
			throw new CoreException(Status.error(msg));
		}
	}

	/** Prints the problem and marks it as an error on the project. */
	protected void reportProblem(IWRConsole console, int type, String[] problem) {
		for (String text : problem) {
			console.print(text + "\n"); //$NON-NLS-1$
			try {
				IMarker marker = getProject().createMarker(IMarker.PROBLEM);
				marker.setAttribute(IMarker.MESSAGE, text);
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			} catch (CoreException e) {
				// the project is gone
			}
		}
	}

	/** Whether the file may be written. */
	protected boolean validateEdit(File file) {
		return !file.exists() || file.canWrite();
	}

	protected void showStartGeneratingMakefile(IWRConsole console, IProgressMonitor monitor) {
		monitor.subTask("Generating Makefile"); //$NON-NLS-1$
		console.print("Generating Makefile...\n"); //$NON-NLS-1$
	}

	protected void showFinishedGeneratingMakefile(IWRConsole console) {
		console.print("Makefile generated.\n"); //$NON-NLS-1$
	}
}
