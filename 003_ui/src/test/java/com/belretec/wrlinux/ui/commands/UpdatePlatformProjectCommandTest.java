/*
 * Tests updating a platform project from the wrtool client. A project is made over a temp folder
 * whose settings name target t1, the settings are then rewritten, and wrtool is run against the
 * IPC server port of the running workbench. The test checks that the build targets were reloaded,
 * that an unknown project gives exit code 1, and that the command sent with no project answers an
 * error text. The @After hook deletes the project with its contents.
 */
package com.belretec.wrlinux.ui.commands;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.junit.After;
import org.junit.Test;

import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.shell.core.ipc.IPC;
import com.belretec.wrlinux.core.model.PlatformProjectTest;

public class UpdatePlatformProjectCommandTest {

	IProject fProject;

	@After
	public void delete() throws Exception {
		fProject.delete(true, true, null);
	}

	static int wrtool(String... args) throws Exception {
		// wrtool is found in bin/wrtool, two folders above the folder named by the
		// wrlinux.platforms system property.
		File bin = new File(new File(System.getProperty("wrlinux.platforms")).getParentFile().getParentFile(), "bin/wrtool");
		ProcessBuilder pb = new ProcessBuilder(bin.getPath(), "--port=" + IPC.getInstance().getServerPort());
		pb.command().addAll(List.of(args));
		// inheritIO sends the client's output to the test log; waitFor blocks until the client
		// exits and returns its exit code.
		return pb.inheritIO().start().waitFor();
	}

	@Test
	public void updatePlatformFromTheClientReloadsTheProjectSettings() throws Exception {
		final File dir = Files.createTempDirectory("upd").toFile();
		File settings = new File(dir, ".workbench.properties");
		Files.write(settings.toPath(), List.of("BuildTarget.Name=t1"));
		fProject = PlatformProjectTest.strategy("PlatformProject", true, "upd", dir.getPath()).doPerform(null, null);
		// With two targets written, get(0) below must be t2, the first one in the file.
		Files.write(settings.toPath(), List.of("BuildTarget.Name=t2", "BuildTarget.Name=t3"));
		assertEquals(0, wrtool("update-platform", "/upd"));
		assertEquals("t2", WRProjectPropertyManager.getInstance().getBuildTargets(fProject).get(0).getName());
		assertEquals(1, wrtool("update-platform", "/nosuch"));
		assertEquals("ERROR\nNo project specified.", IPC.getInstance().execute("update-platform"));
	}
}
