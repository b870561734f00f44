/*
 * Tests the project creation strategies of the wrlinux platform type and what they leave on a
 * project. strategy looks up the registered type, picks its new or import strategy, and hands it
 * an input carrying the name, the default wrlinux platform, the type and an optional import
 * folder. createPlatformProject calls doPerform, which creates the project where perform refuses
 * without a licence. settingsDir writes a temporary folder holding a .workbench.properties file,
 * used as the import folder. Tests then check attributes, build info and build targets, and the
 * @After method deletes every workspace project.
 */
package com.belretec.wrlinux.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.junit.After;
import org.junit.Test;

import com.belretec.core.installregistry.WRInstallRegistryFactory;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.pb.core.api.project.IWRBuildTargetElement;
import com.belretec.pb.core.api.project.WRProjectCreationStrategy;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.pb.core.api.project.WRResourcePropertyManager;
import com.belretec.pb.core.project.extensions.WRPlatformManager;
import com.belretec.runtime.interfaces.feedback.IWRLogProvider2;

/** Platform projects: creation, import, settings reload, the other strategies, logs and policy. */
public class PlatformProjectTest {

	/**
	 * Shared workspace root, also used by PlatformBuildTest to create projects and to find the
	 * build directories that sit beside them.
	 */
	static final IWorkspaceRoot ROOT = ResourcesPlugin.getWorkspace().getRoot();

	@After
	public void deleteProjects() throws CoreException {
		// Deletes content too, and forces the delete. The <name>_build directories are not
		// projects, so tests remove them separately.
		for (IProject p : ROOT.getProjects())
			p.delete(true, true, null);
	}

	/** The strategy of the registered type, its input named name (importing from importDir). */
	public static WRProjectCreationStrategy strategy(String type, boolean imp, String name, final String importDir) {
		WRPlatformManager.WRProjectType t = WRPlatformManager.getInstance().getProjectType("wrlinux", type);
		// imp selects the import strategy, which reads settings from the given folder; otherwise a
		// new project is laid out.
		WRProjectCreationStrategy s = imp ? t.getImportProjectCreationStrategy() : t.getProjectCreationStrategy();
		// The anonymous subclass returns the caller's folder from getImportDirectory; for new
		// projects this is null.
		WRDefaultPlatformProjectCreationInput input = new WRDefaultPlatformProjectCreationInput() {
			@Override
			public String getImportDirectory() {
				return importDir;
			}
		};
		// The input names the project, the default wrlinux platform and the type id; the two other
		// arguments are left null.
		input.init(name, null, null, WRInstallRegistryFactory.getInstance().getDefaultPlatform("wrlinux"), type);
		s.setInput(input);
		return s;
	}

	/** Creates a platform project behind the licence check, as the wizard's strategy would. */
	public static IProject createPlatformProject(String name) {
		// doPerform is used because perform is refused by the licence check, as the first test
		// shows.
		return strategy("PlatformProject", false, name, null).doPerform(null, new NullProgressMonitor());
	}

	/**
	 * Writes the given lines in order as the folder's settings file. The temporary folder is not
	 * removed afterwards.
	 */
	static File settingsDir(String... lines) throws Exception {
		File dir = Files.createTempDirectory("plat").toFile();
		Files.write(new File(dir, ".workbench.properties").toPath(), List.of(lines));
		return dir;
	}

	/**
	 * Build target names in the order the property manager returns them, so tests can compare them
	 * to the order of lines in the settings file.
	 */
	static List<String> targets(IProject p) {
		List<String> names = new ArrayList<String>();
		for (IWRBuildTargetElement.IWRBuildTarget t : WRProjectPropertyManager.getInstance().getBuildTargets(p))
			names.add(t.getName());
		return names;
	}

	@Test
	public void createRefusedByLicenceThenCreatesPlatformProjectWithBuildDirAndSettings() throws Exception {
		try {
			// perform must fail with a No licence message and leave no project behind.
			strategy("PlatformProject", false, "p1", null).perform(null, new NullProgressMonitor());
			fail("created without a licence");
		} catch (CoreException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("No licence"));
		}
		assertFalse(ROOT.getProject("p1").exists());
		IProject p = createPlatformProject("p1");
		assertTrue(p.hasNature("com.belretec.wrlinux.core.wrlinux_platform_project_nature"));
		// The platform builder is first in the build spec and does not run on auto-build.
		assertEquals("com.belretec.wrlinux.core.wrbuilder", p.getDescription().getBuildSpec()[0].getBuilderName());
		assertFalse(p.getDescription().getBuildSpec()[0].isBuilding(IncrementalProjectBuilder.AUTO_BUILD));
		assertEquals("PlatformProject", WRProjectPropertyManager.getInstance().getProjectType(p));
		// The build directory is created beside the project, in the workspace root folder, as
		// <name>_build.
		assertTrue(ROOT.getLocation().append("p1_build").toFile().isDirectory());
		WRLinuxProjectAttributes attr = new WRLinuxProjectAttributes(p);
		// The stored value is relative ("p1_build"), and getRootDir resolves it against the
		// workspace root location.
		assertEquals("p1_build", attr.getRootDirValue());
		assertEquals(ROOT.getLocation().append("p1_build"), attr.getRootDir());
		assertEquals("make", WRBuildManager.getBuildInfo(p).getBuildCommand());
		assertEquals(3, WRBuildManager.getBuildInfo(p).getRefreshType());
		assertEquals("1", WRResourcePropertyManager.getInstance().getAttributes(p).getAttribute("BuildSupportEnabled"));
		// brought back with Eclipse's own import of an existing project folder, it is a platform project again
		IPath location = p.getLocation();
		// Deleting the project without its content, then loading its .project and recreating it,
		// is Eclipse's plain import of a folder. The type and root directory come back from files
		// in the project folder.
		p.delete(false, true, null);
		IProjectDescription desc = ResourcesPlugin.getWorkspace().loadProjectDescription(location.append(".project"));
		p.create(desc, null);
		p.open(null);
		assertEquals("PlatformProject", WRProjectPropertyManager.getInstance().getProjectType(p));
		assertEquals("p1_build", new WRLinuxProjectAttributes(p).getRootDirValue());
		// Removes the build directory that project deletion leaves behind.
		ROOT.getLocation().append("p1_build").toFile().delete();
	}

	@Test
	public void importTakesRootDirAndSettingsOfTheImportedFolder() throws Exception {
		// BuildTarget.Name appears twice, and each line adds a target.
		File dir = settingsDir("BuildRule=all", "CleanRule=clean", "BuildTarget.Name=fs", "BuildTarget.Name=kernel_build");
		IProject p = strategy("PlatformProject", true, "imp", dir.getPath()).doPerform(null, new NullProgressMonitor());
		WRLinuxProjectAttributes attr = new WRLinuxProjectAttributes(p);
		// An imported project keeps the imported folder's path as its root directory value,
		// unchanged.
		assertEquals(dir.getPath(), attr.getRootDirValue());
		assertTrue(attr.isConfigured());
		assertEquals("all", WRBuildManager.getBuildInfo(p).getUserBuildRule());
		assertEquals("make", WRBuildManager.getBuildInfo(p).getBuildCommand());
		// Both repeated keys survive in file order, so the file is not read with last-one-wins key
		// handling.
		assertEquals(List.of("fs", "kernel_build"), targets(p));
		// The build rule is also written into the project's own .wrproject file.
		assertTrue(Files.readString(p.getLocation().append(".wrproject").toFile().toPath()).contains("BuildRule=all"));
	}

	@Test
	public void reloadReplacesRulesAndTargetsAndReadsKernelSettings() throws Exception {
		File dir = settingsDir("BuildRule=all", "BuildTarget.Name=old");
		IProject p = strategy("PlatformProject", true, "rel", dir.getPath()).doPerform(null, new NullProgressMonitor());
		// The rewritten file adds a comment line, new rules, two new targets, kernel paths
		// relative to the root directory, and two ARCH lines, one of them with spaces around the
		// equals sign.
		Files.write(new File(dir, ".workbench.properties").toPath(), List.of("# comment", "BuildRule=world", "RebuildRule=re",
				"BuildTarget.Name=a", "BuildTarget.Name=b", "KERNEL_SOURCE_DIR=ks", "KERNEL_BUILD_DIR=kb", "ROOT_KCONFIG_FILE=ks/Kconfig",
				"ARCH=arm", "ARCH = x86"));
		// The reload replaces the old rules and the old target with what the file now says.
		WRLinuxProjectUtilsCoreManager.updatePlatformProject(p, true, null, new NullProgressMonitor());
		assertEquals("world", WRBuildManager.getBuildInfo(p).getUserBuildRule());
		assertEquals("re", WRBuildManager.getBuildInfo(p).getUserRebuildRule());
		assertEquals(List.of("a", "b"), targets(p));
		WRLinuxProjectAttributes attr = new WRLinuxProjectAttributes(p);
		// Kernel paths are resolved against the root directory, for example ks becomes <dir>/ks.
		assertEquals(new org.eclipse.core.runtime.Path(dir.getPath()).append("ks"), attr.getKernelRootDir());
		assertEquals(new org.eclipse.core.runtime.Path(dir.getPath()).append("kb"), attr.getKernelBuildRootDir());
		assertEquals(new org.eclipse.core.runtime.Path(dir.getPath()).append("ks/Kconfig"), attr.getRootKconfigFile());
		// The second, spaced ARCH line does not override arm.
		assertEquals("arm", attr.getKernelArchValue());
		// without a settings file nothing changes
		new File(dir, ".workbench.properties").delete();
		// With the settings file gone, the reload returns false and the targets stay as they were.
		assertFalse(new WRLinuxProjectAttributes(p).updatePlatformProject());
		assertEquals(List.of("a", "b"), targets(p));
		// without a root directory there are no kernel settings
		WRLinuxProjectAttributes noRoot = new WRLinuxProjectAttributes(p);
		// With no root directory value there is nothing to resolve kernel settings against, so the
		// arch is null.
		noRoot.setRootDirValue(null);
		assertNull(noRoot.getKernelArchValue());
	}

	@Test
	public void applicationUserAndSampleTypesCreateThroughTheHostStrategy() throws Exception {
		// Application and sample types hand out their own strategy classes.
		assertTrue(strategy("ApplicationProject", false, "a", null) instanceof WRLinuxApplicationProjectCreationStrategy);
		assertTrue(strategy("SampleProject", false, "s", null) instanceof WRLinuxSampleProjectCreationStrategy);
		IProject p = strategy("UserProject", false, "u", null).doPerform(null, new NullProgressMonitor());
		assertEquals("UserProject", WRProjectPropertyManager.getInstance().getProjectType(p));
		assertEquals("wrlinux", WRProjectPropertyManager.getInstance().getPlatform(p).getName());
		// The user type registers no import strategy, so strategy(..., true, ...) cannot be used
		// with it.
		assertNull(WRPlatformManager.getInstance().getProjectType("wrlinux", "UserProject").getImportProjectCreationStrategy());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void registeredLogProviderListsFiveLogsOfOpenPlatformProjectsOnly() throws Exception {
		// Takes the first class contributed to the log provider extension point, so at least one
		// contribution must be registered.
		IConfigurationElement[] e = Platform.getExtensionRegistry().getConfigurationElementsFor("com.belretec.stubs.logProviders");
		IWRLogProvider2 provider = (IWRLogProvider2) e[0].createExecutableExtension("class");
		IProject p = createPlatformProject("logs");
		Map<String, List<IPath>> logs = provider.getDirectoryLogLocations(p);
		// Five log paths under the key logs for an open platform project. The first is config.log
		// in its build directory.
		assertEquals(5, logs.get("logs").size());
		assertEquals(ROOT.getLocation().append("logs_build/config.log"), logs.get("logs").get(0));
		IProject other = strategy("UserProject", false, "other", null).doPerform(null, new NullProgressMonitor());
		// A user project gets an empty map.
		assertTrue(provider.getDirectoryLogLocations(other).isEmpty());
		p.close(null);
		// Once closed, the platform project gets an empty map too.
		assertTrue(provider.getDirectoryLogLocations(p).isEmpty());
		ROOT.getLocation().append("logs_build").toFile().delete();
	}

	@Test
	public void platformTypeExtensionKeepsPlatformProjectsApart() {
		WRLinuxPlatformTypeExtension ext = (WRLinuxPlatformTypeExtension) WRPlatformManager.getInstance().getPlatformType("wrlinux").getExtension();
		// Platform projects cannot be refactored; user projects can.
		assertFalse(ext.canRefactorProject("PlatformProject"));
		assertTrue(ext.canRefactorProject("UserProject"));
		// Structuring is allowed for a platform project with a user project, but not for two
		// platform projects or two user projects. Platform projects cannot import build settings.
		assertTrue(ext.canStructureProjects("PlatformProject", "UserProject", null, null, null, null));
		assertFalse(ext.canStructureProjects("PlatformProject", "PlatformProject", null, null, null, null));
		assertFalse(ext.canStructureProjects("UserProject", "UserProject", null, null, null, null));
		assertFalse(ext.canImportBuildSettings("PlatformProject"));
	}
}
