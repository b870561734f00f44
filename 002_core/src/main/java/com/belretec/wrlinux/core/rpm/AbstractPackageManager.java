/*
 * Defines what a package manager for a project's RPM packages must offer: the static factory
 * returns the concrete implementation, the constructor creates an error handler before calling the
 * subclass's setup hook, and callers then query, add, remove, commit or revert packages through
 * the abstract methods while errors and messages reach registered listeners.
 */
package com.belretec.wrlinux.core.rpm;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractPackageManager {
	
	protected IProject				fProject;
	protected ErrorHandler			fErrorHandler;
	protected boolean				fIsModified;
	/**
	 * Never assigned in this class; getLocalDistRoot dereferences it, so that call throws a
	 * NullPointerException while it is still null.
	 */
	protected IPath 				fProjectRootDir;

	/**
	 * The project is not inspected: every call, even with null, builds a new YoctoPackageManager
	 * with its own error list and modified flag.
	 */
	public static AbstractPackageManager getPackageManager(IProject project) {
		
		return new YoctoPackageManager(project);
		
	}

	protected AbstractPackageManager(IProject project) {
		fProject = project;
		
		// The handler is created before setup() runs, so a subclass can already report errors
		// during its setup.
		fErrorHandler = new ErrorHandler();
		
		// setup() runs inside this constructor, before the subclass's own constructor body and
		// field initializers, so at that point only fProject and fErrorHandler are set.
		setup();

	}

	public IProject getProject() {
		return fProject;
	}
	
	public abstract void setup();
	
	public abstract String getLocalRPMDir();
	
	public abstract String getBoardName();
	
	public abstract String getCompatibleCPUVariants(RPMPackage pkg);
	
	public abstract List<RPMPackage> getInstalled();
	
	public abstract List<RPMPackage> getAvailable();
	
	public abstract List<RPMPackage> getMatchingInstalled(String pattern);

	public abstract List<RPMPackage> getMatchingAvailable(String pattern);

	public abstract Collection<RPMPackage> filterForInstalled(
			Collection<RPMPackage> packages);

	public abstract void addPackage(IProgressMonitor monitor,
			List<RPMPackage> packagesToAdd);

	public abstract void removePackage(List<RPMPackage> removePackageList);

	public abstract Collection<RPMPackage> getAllRequiredByDeps(RPMPackage
			rpmPkgToGetDepsFor);

	public abstract int calcSizeOfPackages(List<RPMPackage> packages);

	public abstract Collection<RPMPackage> getAddPackageList(
			List<RPMPackage> currentSelection) throws PackageException;

	public abstract Collection<RPMPackage> getRemovePackageList(
			List<RPMPackage> currentSelection);

	public abstract List<RPMPackage> checkInstalled(IProgressMonitor monitor)
			throws PackageException;

	public abstract Collection<RPMPackage> getAllRequiresDeps(RPMPackage pkg)
			throws PackageException;

	public abstract void init(IProgressMonitor monitor, boolean withDeps)
			throws IOException, InterruptedException;

	public abstract List<RPMPackage> getPackagesOfBuildName(String buildName,
			boolean searchAvailable, boolean searchInstalled);

	public abstract boolean commit(Object context) throws PackageException;

	public abstract void revert();

	public abstract long getLastSavedDate();

	public abstract String getPkgListLocation();

	public abstract String getPkgListLocationBasename();

	public abstract IPath getMappingFile();

	public abstract IPath getFilesystemSaveDir();

	public abstract IPath getLocalFSConfigRoot();
	
	public Iterator<ErrorHandler.ErrorEntry> getErrors(){
		return fErrorHandler.getErrors();
	}
	
	public void addErrorListener(ErrorHandler.IErrorListener listener){
		fErrorHandler.addErrorListener(listener); 
	}
	
	public void removeErrorListener(ErrorHandler.IErrorListener listener){
		fErrorHandler.removeErrorListener(listener);
	}
	
	public void setIsModified(boolean b) {
		fIsModified = b;
		
	}

	public boolean isModified() {
		return fIsModified;
	}
	
	public IPath getProjectRootDir(){
		return fProjectRootDir;
	}

	/**
	 * Appends two segments to the project root; for example, root build/proj gives
	 * build/proj/export/dist.
	 */
	public IPath getLocalDistRoot() {
		return fProjectRootDir.append("export").append("dist");
	}
		
}
