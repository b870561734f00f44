/*
 * Tests the target filesystem layout built from a project's installed packages. Each entry carries
 * a label, mode, owner, size and owning package. Edits made between beginChange and endChange are
 * saved as <cl> elements in changelist.xml, and touch marks are saved in profile.xml, both under
 * SAVE_DIR. layout() creates the project, optionally seeds those two files and then builds the
 * layout, so the saved edits are replayed on top of the packages. Further tests cover undo, export
 * and import, copying target files to the local configuration, recursive removal and link
 * resolution.
 */
package com.belretec.wrlinux.core.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.junit.Test;

import com.belretec.wrlinux.core.rpm.AbstractPackageManager;
import com.belretec.wrlinux.core.rpm.StandInPlatform;

public class FSLayoutManagerTest {

	/**
	 * Relative to the project location; both saved files and the changelist.xml.bak backup live
	 * here.
	 */
	private static final String SAVE_DIR = "layers/local/conf/image_final/";

	private IProject fProject;
	private File fRoot;

	/**
	 * A null changeList or profile leaves that file unwritten, so the layout shows only the
	 * packages. An empty string still writes a change list, with an empty change_list element.
	 */
	private FSLayoutManager layout(String name, String changeList, String profile) throws Exception {
		fProject = StandInPlatform.project(name);
		fRoot = fProject.getLocation().toFile();
		if (changeList != null)
			StandInPlatform.write(new File(fRoot, SAVE_DIR + "changelist.xml"), list(changeList));
		if (profile != null)
			StandInPlatform.write(new File(fRoot, SAVE_DIR + "profile.xml"), list(profile));
		AbstractPackageManager pm = StandInPlatform.packages(fProject);
		FSLayoutManager fs = new FSLayoutManager(pm);
		// The seed files are written before this call so that buildFS can replay them.
		fs.buildFS(null, pm.getInstalled(), false);
		return fs;
	}

	private static String list(String cls) {
		return "<layout_change_list version=\"1\"><change_list>" + cls + "</change_list></layout_change_list>";
	}

	private String read(String saved) throws Exception {
		return Files.readString(new File(fRoot, SAVE_DIR + saved).toPath());
	}

	/**
	 * Renders an entry as "label mode owner/group size package", with "null" when no package owns
	 * it. For example, "/dev" gives "dev drwxrwxrwx root/root 4096 null".
	 */
	private static String describe(FSLayoutManager fs, String path) {
		FSEntry e = fs.getEntryOfPath(path);
		return e.getLabel() + " " + e.getModeLabel() + " " + e.getOwnerLabel() + " " + e.getSize() + " "
				+ (e.getPackage() == null ? null : e.getPackage().getName());
	}

	@Test
	public void buildsTheLayoutFromTheRPMsThenReplaysTheSavedEdits() throws Exception {
		FSLayoutManager fs = layout("fsbuild", "<cl action=\"adddir\" name=\"/usr/lib/opt\" umode=\"750\" uid=\"daemon\"/>"
				+ "<cl action=\"chmod\" name=\"/etc/hostname\" umode=\"600\" uid=\"root\" gid=\"daemon\"/>"
				+ "<cl action=\"delfile\" name=\"/usr/bin/hello\"/>", "<cl action=\"touched\" name=\"/etc/hello.conf\"/>");
		// The profile's touched mark shows on /etc/hello.conf; its mode, owner and size come from
		// the package "hello".
		assertEquals("hello.conf -rw-r----- root/daemon 15 hello", describe(fs, "/etc/hello.conf"));
		assertTrue(fs.getEntryOfPath("/etc/hello.conf").isTouched());
		assertEquals("console (c 5,1) -rw------- root/tty 0 base-files", describe(fs, "/dev/console"));
		assertEquals("dev drwxrwxrwx root/root 4096 null", describe(fs, "/dev"));
		// The size of /lib is 7, the length of its target "usr/lib", and the entry counts as a
		// link to a directory.
		assertEquals("lib->usr/lib lrwxrwxrwx root/root 7 base-files", describe(fs, "/lib"));
		assertTrue(fs.getEntryOfPath("/lib").isLinkToDir());
		assertEquals("libfoo.so.1 -rwxr-xr-x root/root 7 base-files", describe(fs, "/usr/lib/libfoo.so.1"));
		// The adddir edit with umode 750 and uid daemon yields drwxr-x--- daemon/root, with
		// "added" in the package column.
		assertEquals("opt drwxr-x--- daemon/root 0 added", describe(fs, "/usr/lib/opt"));
		assertTrue(fs.getEntryOfPath("/usr/lib/opt").isAdded());
		// The chmod edit sets mode 600 and group daemon, while the size and the package stay those
		// of base-files.
		assertEquals("hostname -rw------- root/daemon 7 base-files", describe(fs, "/etc/hostname"));
		// delfile keeps the entry in the layout but marks it removed, and its file type can still
		// be read.
		assertTrue(fs.getEntryOfPath("/usr/bin/hello").isRemoved());
		assertEquals("POSIX shell script, ASCII text executable", fs.getFileType(fs.getEntryOfPath("/usr/bin/hello")));
		assertFalse(fs.getErrors().hasNext());
	}

	@Test
	public void editsAreSavedToTheChangeListAndUndone() throws Exception {
		FSLayoutManager fs = layout("fsedit", null, null);
		File host = StandInPlatform.write(new File(fRoot, "host/data.txt"), "data");
		host.setExecutable(true);
		Files.createSymbolicLink(new File(fRoot, "host/link").toPath(), new File("data.txt").toPath());
		// Every edit up to endChange forms one change. endChange returns true once both files are
		// saved.
		fs.beginChange();
		fs.addDir("/opt", null, null);
		// data.txt holds 4 bytes and has the owner's execute bit added, so it saves as umode 744.
		// The link saves as addsymlink with target "data.txt" and size 8, the length of that
		// target.
		fs.addFiles("/opt", java.util.List.of(host.getPath(), fRoot + "/host/link"));
		fs.addBlockDevice("/dev/sda", 8, 0);
		fs.addFifo("/dev/fifo");
		fs.removeFile(fs.getEntryOfPath("/etc/hostname"), true, true);
		fs.changeOwner(fs.getEntryOfPath("/etc/hello.conf"), "daemon");
		assertTrue(fs.endChange(null, null));
		assertTrue(new File(fRoot, SAVE_DIR + "profile.xml").exists());
		String saved = read("changelist.xml");
		for (String cl : new String[] { "action=\"adddir\" gid=\"root\" name=\"/opt\" size=\"4096\" uid=\"root\" umode=\"777\"",
				"action=\"addfile\" gid=\"root\" name=\"/opt/data.txt\" size=\"4\" source=\"" + host.getPath() + "\" uid=\"root\" umode=\"744\"",
				"action=\"addsymlink\" gid=\"root\" name=\"/opt/link\" size=\"8\" target=\"data.txt\"",
				"action=\"addbdev\" gid=\"root\" major=\"8\" minor=\"0\" name=\"/dev/sda\"", "action=\"addpipe\" gid=\"root\" name=\"/dev/fifo\"",
				"action=\"delfile\" name=\"/etc/hostname\"", "action=\"chmod\" gid=\"daemon\" name=\"/etc/hello.conf\" uid=\"daemon\" umode=\"640\"" })
			assertTrue(cl + " in " + saved, saved.contains(cl));
		// A second change: the removal of /opt and the chmod (0100600, a regular file with
		// permissions 600) are both rolled back by undoChange. /opt/data.txt returns, and
		// hello.conf keeps mode 640 and owner daemon from the first change.
		fs.beginChange();
		fs.removeDir(null, fs.getEntryOfPath("/opt"), true, false, null);
		fs.chmod(fs.getEntryOfPath("/etc/hello.conf"), 0100600);
		fs.undoChange();
		assertEquals("data.txt -rwxr--r-- root/root 4 added", describe(fs, "/opt/data.txt"));
		assertEquals("hello.conf -rw-r----- daemon/daemon 15 hello", describe(fs, "/etc/hello.conf"));
		// Undo saves nothing, so no backup exists yet. The next endChange copies the previous
		// changelist.xml to changelist.xml.bak, which equals the first save, and writes the touch
		// into profile.xml.
		assertFalse(new File(fRoot, SAVE_DIR + "changelist.xml.bak").exists());
		fs.touchEntry(fs.getEntryOfPath("/etc/hello.conf"), 0);
		assertTrue(fs.endChange(null, null));
		assertEquals(saved, read("changelist.xml.bak"));
		assertTrue(read("profile.xml").contains("<cl action=\"touched\" name=\"/etc/hello.conf\"/>"));
	}

	@Test
	public void changeListsAndProfilesAreExportedAndImported() throws Exception {
		FSLayoutManager fs = layout("fsexport", null, null);
		fs.addCharDevice("/dev/tty0", 4, 0);
		// Every entry under /usr gets touched. Importing both exported files into a second project
		// reproduces the char device and the touches, while /etc/hostname, outside /usr, stays
		// untouched. A single undo then reverts both imports.
		fs.touchEntryRecursive(fs.getEntryOfPath("/usr"), null, 0);
		File changes = new File(fRoot, "export-changes.xml"), touches = new File(fRoot, "export-profile.xml");
		fs.exportChangeListFile(null, changes.getPath(), null);
		fs.exportProfileFile(null, touches.getPath(), null);
		FSLayoutManager other = layout("fsimport", null, null);
		other.importChangeListFile(null, changes.getPath());
		other.importTouchDataFile(null, touches.getPath(), false);
		assertEquals("tty0 (c 4,0) -rw-rw-rw- root/root 0 added", describe(other, "/dev/tty0"));
		assertTrue(other.getEntryOfPath("/usr/lib/libfoo.so.1").isTouched());
		assertFalse(other.getEntryOfPath("/etc/hostname").isTouched());
		other.undoChange();
		assertNull(other.getEntryOfPath("/dev/tty0"));
		assertFalse(other.getEntryOfPath("/usr/lib/libfoo.so.1").isTouched());
	}

	@Test
	public void targetFilesAreCopiedToTheLocalConfigurationAndDeleted() throws Exception {
		FSLayoutManager fs = layout("fslocal", null, null);
		FSEntry hostname = fs.getEntryOfPath("/etc/hostname");
		// The exported copy is made read-only so that the test can check the local copy is still
		// made writable.
		new File(fRoot, "export/dist/etc/hostname").setReadOnly();
		// Copies the target file into the local package's files folder at the same relative path
		// and marks the entry changed. A device node such as /dev/console gives null.
		File local = fs.copyEntryToLocalFSConfigLocation(hostname).toFile();
		assertEquals(new File(fRoot, "layers/local/recipes-local/fs-local-pkg/files/etc/hostname"), local);
		assertEquals("target\n", Files.readString(local.toPath()));
		assertTrue(local.canWrite() && hostname.isChanged() && fs.isFileInLocalFSLocation(hostname));
		assertNull(fs.copyEntryToLocalFSConfigLocation(fs.getEntryOfPath("/dev/console")));
		// Deletes the local copy; the entry then no longer counts as being in the local location.
		fs.deleteLocalFSConfigLocation(hostname);
		assertFalse(local.exists() || fs.isFileInLocalFSLocation(hostname));
	}

	@Test
	public void removingADirectoryReachesChildrenSortedAfterASibling() throws Exception {
		FSLayoutManager fs = layout("fsremove", null, null);
		// "/usr/lib-foo" sorts between "/usr/lib" and "/usr/lib/libfoo.so.1" because '-' comes
		// before '/'. Removing /usr/lib must still reach the children that sort after this
		// sibling, while leaving the sibling itself untouched.
		fs.addDir("/usr/lib-foo", null, null);
		fs.removeDir(null, fs.getEntryOfPath("/usr/lib"), true, true, null);
		assertTrue(fs.getEntryOfPath("/usr/lib/libfoo.so.1").isRemoved());
		assertFalse(fs.getEntryOfPath("/usr/lib-foo").isRemoved());
	}

	@Test
	public void undoKeepsLinksToDirectories() throws Exception {
		FSLayoutManager fs = layout("fsundo", null, null);
		// An empty change that is undone must leave /lib a link to usr/lib, so "/lib/x" still
		// resolves to "/usr/lib/x".
		fs.beginChange();
		fs.undoChange();
		assertEquals("/usr/lib/x", fs.getResolvedPath("/lib/x").toString());
	}

	@Test
	public void aLinkThroughALinkedDirectoryIsResolved() throws Exception {
		FSLayoutManager fs = layout("fslink", null, null);
		fs.addDir("/usr/lib/sub", null, null);
		fs.addFile("/usr/lib/sub", StandInPlatform.write(new File(fRoot, "host/f"), "f").getPath());
		// /lnk resolves through /lib, a link to usr/lib, to /usr/lib/sub/f, which exists.
		// /dangling resolves to an entry that does not exist, so it counts as broken.
		fs.addFreeLink("/lnk", "/lib/sub/f");
		assertFalse(fs.getEntryOfPath("/lnk").isBrokenLink());
		fs.addFreeLink("/dangling", "/lib/sub/none");
		assertTrue(fs.getEntryOfPath("/dangling").isBrokenLink());
	}

	@Test
	public void aRefusedSaveLeavesTheChangeOpen() throws Exception {
		// The empty change list is seeded, and refreshLocal lets the workspace see it before it is
		// made read-only through the workspace.
		FSLayoutManager fs = layout("fsrefused", "", null);
		fProject.refreshLocal(IResource.DEPTH_INFINITE, null);
		IFile changes = fProject.getFile(SAVE_DIR + "changelist.xml");
		ResourceAttributes readOnly = changes.getResourceAttributes();
		readOnly.setReadOnly(true);
		changes.setResourceAttributes(readOnly);
		fs.addFifo("/dev/fifo");
		// When the save fails, endChange returns false, the layout stays modified, and the file
		// keeps its seeded content.
		assertFalse(fs.endChange(null, null));
		assertTrue(fs.isModified());
		assertEquals(list(""), read("changelist.xml"));
	}
}
