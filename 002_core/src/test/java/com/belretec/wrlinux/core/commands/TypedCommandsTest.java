/*
 * Runs the core plug-in's shell commands the way the command shell runs them. Commands go through
 * IPC as text lines, and each reply starts with "OK\n" or "ERROR\n" followed by a message.
 * import-sdk adds folders to the "sysroots" preference. The create and import commands are refused
 * by the licence, so some tests bind the arguments, call execute, and then call the strategy's
 * doPerform themselves to make the project that the refused step would have made. The @After
 * method deletes every project and clears the preference.
 */
package com.belretec.wrlinux.core.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.After;
import org.junit.Test;

import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.pb.core.api.project.WRResourcePropertyManager;
import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.shell.core.ipc.IPC;
import com.belretec.wrlinux.core.WRLinuxCorePlugin;
import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;

/** The typed commands of the core plug-in, run as the command shell runs them. */
public class TypedCommandsTest {

	/**
	 * NOOP ignores the outcome and is used where execute is expected to be refused. FAIL turns a
	 * failed completion into an AssertionError carrying the message.
	 */
	static final ICommand.DoneExecute NOOP = (ok, msg) -> {};

	static final ICommand.DoneExecute FAIL = (ok, msg) -> {
		if (!ok)
			throw new AssertionError(msg);
	};

	@After
	public void cleanUp() throws CoreException {
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			p.delete(true, true, null);
		WRLinuxCorePlugin.getPreferences().remove("sysroots");
	}

	/**
	 * Makes a fresh temporary folder holding the named subfolders. For example, dir("sysroots")
	 * gives a folder that import-sdk accepts as an SDK, and dir() gives an empty one.
	 */
	static File dir(String... entries) throws Exception {
		File dir = Files.createTempDirectory("cmd").toFile();
		for (String e : entries)
			new File(dir, e).mkdirs();
		return dir;
	}

	@Test
	public void importSdkAddsTheSdkToSysrootsOnceAndRefusesOtherFolders() throws Exception {
		WRLinuxCorePlugin.getPreferences().put("sysroots", "/opt/a");
		File sdk = dir("sysroots");
		assertEquals("OK\n", IPC.getInstance().execute("import-sdk " + sdk));
		assertEquals("/opt/a," + sdk, WRLinuxCorePlugin.getPreferences().get("sysroots", ""));
		// With a trailing slash the argument names the same folder, so the second import is
		// reported as already imported.
		assertTrue(IPC.getInstance().execute("import-sdk " + sdk + "/").contains("already been imported"));
		assertTrue(IPC.getInstance().execute("import-sdk " + dir("usr")).startsWith("ERROR\nThis folder does not contain a valid"));
		// With no argument, the command answers with an error naming the missing <sdk> argument.
		assertTrue(IPC.getInstance().execute("import-sdk").startsWith("ERROR\nMissing <sdk>"));
	}

	@Test
	public void createAndImportCommandsAreRefusedByTheLicence() throws Exception {
		String plat = dir("conf").getPath();
		for (String line : new String[] { "create-app a1", "create-user u1", "create-package -folder " + plat + " k1", "import-platform " + plat + " i1" })
			assertTrue(line, IPC.getInstance().execute(line).startsWith("ERROR\nNo licence"));
		for (String name : new String[] { "a1", "u1", "k1", "i1" }) // other tests may leave their projects
			assertFalse(name, ResourcesPlugin.getWorkspace().getRoot().getProject(name).exists());
		// An empty folder without conf is rejected as not a valid platform rather than with the
		// licence error, so the folder is checked before the licence.
		assertTrue(IPC.getInstance().execute("import-platform " + dir() + " i2").contains("does not contain a valid"));
	}

	/** The project a create command makes when its steps run behind its licence check (doPerform). */
	static IProject[] made = new IProject[1];

	/**
	 * Reads the BuildDefaultsParams attribute, which holds the quoted configure options the create
	 * commands derive from sysroots and folders.
	 */
	static String buildDefaults(IProject p) {
		return WRResourcePropertyManager.getInstance().getAttributes(p).getAttribute("BuildDefaultsParams");
	}

	@Test
	public void createCommandsMakeProjectsWithTheirSysroots() {
		WRLinuxCorePlugin.getPreferences().put("sysroots", "/opt/a");
		String ws = ResourcesPlugin.getWorkspace().getRoot().getLocation().toString();
		// each runs execute (refused by the licence once platform, strategy and input are set up), then the creation behind it
		new WRLinuxCreateAppCommand() {{ bind(List.of("-sdk", "/opt/b", "app")); execute(NOOP); made[0] = fStrategy.doPerform(null, null); }};
		IProject app = made[0];
		assertEquals("ApplicationProject", WRProjectPropertyManager.getInstance().getProjectType(app));
		// The -sdk value is appended after the preference's entry, giving "/opt/a,/opt/b". The
		// user project has no -sdk and gets "/opt/a" alone. The package project gets only its
		// -folder value and no workspace option.
		assertEquals("\"--with-workspace=" + ws + " --with-sysroot=/opt/a,/opt/b\"", buildDefaults(app));
		new WRLinuxCreateUserCommand() {{ bind(List.of("/tmp/userprj", "usr")); execute(NOOP); made[0] = fStrategy.doPerform(null, null); }};
		IProject user = made[0];
		assertEquals("UserProject", WRProjectPropertyManager.getInstance().getProjectType(user));
		// The first argument of create-user becomes the project's location, here outside the
		// workspace.
		assertEquals("/tmp/userprj", user.getLocation().toString());
		assertEquals("\"--with-workspace=" + ws + " --with-sysroot=/opt/a\"", buildDefaults(user));
		new WRLinuxCreatePackageCommand() {{ bind(List.of("-folder", "/plat", "pkg")); execute(NOOP); made[0] = fStrategy.doPerform(null, null); }};
		IProject pkg = made[0];
		assertEquals("\"--with-sysroot=/plat\"", buildDefaults(pkg));
	}

	@Test
	public void importPlatformRunsConfigureWhichHasTheIdeReloadTheProject() throws Exception {
		File plat = dir("conf");
		new WRLinuxImportPlatformCommand() {{
			bind(List.of(plat.getPath(), "plat"));
			execute(NOOP); // refused by the licence once platform, strategy and input are set up
			made[0] = fStrategy.doPerform(null, null);
		}};
		IProject p = made[0];
		// doPerformPostFinish is not public, so reflection reaches it. It runs on a fresh command
		// with FAIL, which throws if configuring reports failure.
		Method postFinish = WRLinuxImportPlatformCommand.class.getDeclaredMethod("doPerformPostFinish", ICommand.DoneExecute.class, IProject.class);
		postFinish.setAccessible(true);
		postFinish.invoke(new WRLinuxImportPlatformCommand(), FAIL, p);
		// After configure, the platform folder holds .Makefile.wr, the project counts as
		// configured, and it has two build targets.
		assertTrue(new File(plat, ".Makefile.wr").exists());
		assertTrue(new WRLinuxProjectAttributes(p).isConfigured());
		assertEquals(2, WRProjectPropertyManager.getInstance().getBuildTargets(p).size());
	}
}
