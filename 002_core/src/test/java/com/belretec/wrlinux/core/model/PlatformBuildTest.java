/*
 * Exercises the build side of platform projects. configuredProject creates a project through
 * PlatformProjectTest, runs the platform's configure script into the project's root directory, and
 * only then reloads the settings, so builds find a laid-out build directory. Tests then build
 * through the workspace builder, run make targets with follow-up hooks on WRLinuxBuiltTarget, and
 * query the build-context provider. The root directory lies beside the project rather than inside
 * it, so each test deletes it itself while the @After method removes the projects.
 * StandInPlatform.setVariable changes the default platform that every project shares, so it is
 * undone in a finally block.
 */
package com.belretec.wrlinux.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.After;
import org.junit.Test;

import com.belretec.core.installregistry.WindUtils;
import com.belretec.pb.core.api.build.WRPIXIAbstractBuildContextProvider;
import com.belretec.pb.core.api.build.WRPIXIBuildContextManager;
import com.belretec.pb.core.api.build.WRPIXIBuildContextManager.WRBUILDCONTEXTSLOT;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.wrlinux.core.build.WRLinuxBuiltTarget;
import com.belretec.wrlinux.core.rpm.StandInPlatform;

/** Building platform projects, make targets with follow-ups, build-context strings. */
public class PlatformBuildTest {

	/**
	 * Reuses PlatformProjectTest's cleanup, which deletes every workspace project with its
	 * content. Build directories outside the projects are not removed by it.
	 */
	@After
	public void deleteProjects() throws CoreException {
		new PlatformProjectTest().deleteProjects();
	}

	/** A platform project whose build directory the platform's configure laid out and whose settings are loaded. */
	static IProject configuredProject(String name) throws Exception {
		IProject p = PlatformProjectTest.createPlatformProject(name);
		IPath root = new WRLinuxProjectAttributes(p).getRootDir();
		// Expands the variable against the project's own platform to get the path of the configure
		// script.
		String configure = WindUtils.expandPath(WRProjectPropertyManager.getInstance().getPlatform(p), "$WIND_LINUX_CONFIGURE");
		// Configure must run before updatePlatformProject, which reads the settings that configure
		// writes into the root directory. The script's output goes to a buffer that is then
		// dropped.
		WRLinuxProjectUtilsCoreManager.execScript(WRProjectPropertyManager.getInstance().getPlatform(p), configure,
				List.of("--configure", "--build-dir=" + root), null, root.toFile(), new StringBuffer(), new NullProgressMonitor());
		WRLinuxProjectUtilsCoreManager.updatePlatformProject(p, true, null, new NullProgressMonitor());
		return p;
	}

	/**
	 * Deletes a directory tree. Sorting the walked paths in reverse order puts each child before
	 * its parent, for example root/a/b.txt, then root/a, then root. This matters because
	 * File.delete cannot remove a directory that still has entries. Failed deletes are ignored.
	 */
	static void delete(IPath dir) throws Exception {
		try (var walk = Files.walk(dir.toFile().toPath())) {
			walk.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}

	/** Waits for the make jobs, which do not need the UI thread. */
	static void waitUntil(AtomicBoolean done) throws InterruptedException {
		// Polls every 50 ms, at most 600 times (about 30 seconds), and returns quietly on timeout,
		// so the caller must assert the flag itself.
		for (int i = 0; i < 600 && !done.get(); i++)
			Thread.sleep(50);
	}

	@Test
	public void buildProjectWritesMakefileAndRunsMakeWithTheBuildRule() throws Exception {
		IProject p = configuredProject("b1");
		IPath root = new WRLinuxProjectAttributes(p).getRootDir();
		// The build writes the project's Makefile pointing at the root directory and runs make
		// there. That leaves all.stamp in the root directory and build.log in the project.
		p.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		String makefile = Files.readString(p.getLocation().append("Makefile").toFile().toPath());
		assertTrue(makefile, makefile.contains("WRLINUX_DIR = " + root + "\n"));
		assertTrue(makefile, makefile.contains("include " + root + "/.Makefile.wr\n"));
		assertTrue(root.append("all.stamp").toFile().exists());
		assertTrue(p.getFile("build.log").exists());
		String log = Files.readString(p.getFile("build.log").getLocation().toFile().toPath());
		// The log must show make rebuild followed by a line starting with rm -f.
		assertTrue(log, log.contains("make rebuild\nrm -f"));
		// a failing make is an error of the build and a problem on the project
		try {
			// Naming the builder with a BuildRule argument makes the build run make nosuch, which
			// must end in a CoreException.
			p.build(IncrementalProjectBuilder.FULL_BUILD, "com.belretec.wrlinux.core.wrbuilder", Map.of("BuildRule", "nosuch"), null);
			fail("make nosuch succeeded");
		} catch (CoreException e) {
			// DEPTH_ZERO counts markers on the project itself only, so exactly one problem must
			// sit there and none are counted on its files.
			assertEquals(1, p.findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO).length);
		}
		delete(root);
	}

	@Test
	public void aProjectIncludesTheMakefileItsOwnPlatformNames() throws Exception {
		IProject first = configuredProject("n1");
		first.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		IProject second = configuredProject("n2");
		IPath root = new WRLinuxProjectAttributes(second).getRootDir();
		// The copy makes sure the makefile the second platform names exists, so make can include
		// it.
		Files.copy(root.append(".Makefile.wr").toFile().toPath(), root.append(".Makefile.vendor").toFile().toPath());
		// the second project's platform names its own makefile
		StandInPlatform.setVariable("WIND_LINUX_MAKEFILE", ".Makefile.vendor");
		// The variable lives on the default platform that both projects share. Removing it in
		// finally, even when the build throws, keeps it from leaking into later tests.
		try {
			second.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		} finally {
			StandInPlatform.setVariable("WIND_LINUX_MAKEFILE", null);
		}
		String makefile = Files.readString(second.getLocation().append("Makefile").toFile().toPath());
		// The second project's Makefile must include the vendor file from its own root directory.
		assertTrue(makefile, makefile.contains("include " + root + "/.Makefile.vendor\n"));
		delete(new WRLinuxProjectAttributes(first).getRootDir());
		delete(root);
	}

	@Test
	public void followUpRunsAfterGoodMakeOnlyUnlessForced() throws Exception {
		IProject p = configuredProject("b2");
		IPath root = new WRLinuxProjectAttributes(p).getRootDir();
		// Atomic flags are used because the hooks are called from make jobs, not from the test
		// thread.
		final AtomicBoolean afterFailed = new AtomicBoolean(), forced = new AtomicBoolean(), afterGood = new AtomicBoolean();
		WRLinuxBuiltTarget target = new WRLinuxBuiltTarget(p);
		// A failing target without forceRun must not call doAfterMake.
		target.runMakeTarget("nosuch", new WRLinuxBuiltTarget.IWRLinuxBuildTargetHook() {
			public void doAfterMake() {
				afterFailed.set(true);
			}
		});
		// forceRun returning true makes the hook run even though make failed.
		target.runMakeTarget("nosuch", new WRLinuxBuiltTarget.IWRLinuxBuildTargetHook() {
			public void doAfterMake() {
				forced.set(true);
			}

			public boolean forceRun() {
				return true;
			}
		});
		// kernel_configpath succeeds, so its hook runs without forcing.
		target.runMakeTarget("kernel_configpath", new WRLinuxBuiltTarget.IWRLinuxBuildTargetHook() {
			public void doAfterMake() {
				afterGood.set(true);
			}
		});
		// Only the last job is awaited. The checks on the two other hooks rely on the jobs
		// finishing in the order they were started.
		waitUntil(afterGood);
		assertTrue(afterGood.get());
		assertTrue(forced.get());
		assertFalse(afterFailed.get());
		// The kernel_configpath rule records the kernel source directory in the root directory's
		// settings file.
		assertTrue(Files.readString(root.append(".workbench.properties").toFile().toPath()).contains("KERNEL_SOURCE_DIR=kernel-source"));
		delete(root);
	}

	@Test
	public void buildContextProviderMapsStringsOfPlatformProjectsOnly() throws Exception {
		IProject p = PlatformProjectTest.createPlatformProject("ctx");
		// The provider is looked up for the project and a path inside its location.
		WRPIXIAbstractBuildContextProvider provider = WRPIXIBuildContextManager.getInstance().getProvider(p, p.getLocation().append("x"));
		assertTrue(provider.pathBelongsToBuild(p, p.getFullPath().append("src")));
		// A workspace path outside the project does not belong to its build.
		assertFalse(provider.pathBelongsToBuild(p, new Path("/elsewhere")));
		var platform = WRProjectPropertyManager.getInstance().getPlatform(p);
		// Normalizing maps the lower-case CPU name to X86_64, and the specific string maps
		// ARMARCH8 back to aarch64. Without a platform, normalizing gives null.
		assertEquals("X86_64", provider.getNormalizedString(platform, WRBUILDCONTEXTSLOT.CPU, "x86_64"));
		assertEquals("aarch64", provider.getSpecificString(platform, WRBUILDCONTEXTSLOT.CPU, "ARMARCH8"));
		assertNull(provider.getNormalizedString(null, WRBUILDCONTEXTSLOT.CPU, "x86_64"));
		IProject plain = PlatformProjectTest.ROOT.getProject("plain");
		// A project created with no nature is a plain project, and the provider rejects its paths.
		plain.create(null);
		assertFalse(provider.pathBelongsToBuild(plain, plain.getFullPath().append("src")));
		// Even an unconfigured platform project has a root directory beside it, which must be
		// removed.
		delete(new WRLinuxProjectAttributes(p).getRootDir());
	}
}
