/*
 * Checks that the package manager reads the headers of the RPM files listed in pkglist.properties
 * and pkgrpmlist.properties of a project built by StandInPlatform. Files that are missing or fail
 * to parse are recorded as errors and skipped, while the remaining packages still load.
 */
package com.belretec.wrlinux.core.rpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

public class YoctoPackageManagerTest {

	@Test
	public void loadsTheHeadersOfTheListedRPMs() throws Exception {
		AbstractPackageManager pm = StandInPlatform.packages(StandInPlatform.project("rpmlist"));
		List<RPMPackage> pkgs = pm.getPackagesOfBuildName("hello", false, false);
		// Two packages are installed in the project, and exactly one of them belongs to the build
		// name hello.
		assertEquals(2, pm.getInstalled().size());
		assertEquals(1, pkgs.size());
		RPMPackage hello = pkgs.get(0);
		assertEquals("hello-1.0-r0@noarch", hello.getQueryName());
		assertEquals("hello of the platform stand-in", hello.getSummary());
		assertEquals("The hello package that the build platform stand-in makes.", hello.getDescription());
		assertEquals("http://localhost/hello", hello.getURL());
		assertTrue(hello.getRPMFile().endsWith("deploy/rpm/noarch/hello-1.0-r0.noarch.rpm"));
		assertTrue(hello.isInstalled());
	}

	@Test
	public void missingAndBrokenRPMsAreRecordedAndSkipped() throws Exception {
		IProject project = StandInPlatform.project("rpmbroken");
		File root = project.getLocation().toFile();
		StandInPlatform.write(new File(root, "bitbake_build/tmp/deploy/rpm/noarch/broken.rpm"), "not an rpm");
		// The hello line lists a missing file, a file that is not an RPM, an empty entry and a
		// valid RPM. The short line has too few fields. Only the first two produce errors, and one
		// package is installed.
		StandInPlatform.write(new File(root, "pkgrpmlist.properties"),
				"# list\nhello:hello:noarch/gone.rpm,noarch/broken.rpm,,noarch/hello-1.0-r0.noarch.rpm\nshort:line\n");
		AbstractPackageManager pm = StandInPlatform.packages(project);
		assertEquals(1, pm.getInstalled().size());
		List<String> errors = new ArrayList<String>();
		// The root path is replaced so the expected messages do not depend on where the workspace
		// lies.
		pm.getErrors().forEachRemaining(e -> errors.add(e.getMsg().replace(root.getPath(), "<root>")));
		assertEquals("[Error loading rpm <root>/bitbake_build/tmp/deploy/rpm/noarch/gone.rpm,"
				+ " Error parsing rpm <root>/bitbake_build/tmp/deploy/rpm/noarch/broken.rpm]", errors.toString());
	}
}
