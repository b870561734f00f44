/*
 * Models a target root filesystem as a map from absolute path to entry, built from the file lists
 * in the headers of installed RPM packages, and lets callers add, remove, touch and re-permission
 * entries, saving those edits as a change list and a touch profile. buildFS reads each package
 * through scan into a pristine map, copies that into a live map with beginChangeFile, and replays
 * the saved files onto the copy. Edits follow a begin, end or undo order: beginChange snapshots
 * the live map on the first edit, endChange saves both files and drops the snapshot, undoChange
 * swaps the snapshot back, and getFSMap decides which of these maps every reader and edit uses. An
 * entry replaced by an added one is parked in a hidden map, so removing the addition brings it
 * back. Display trees and sizes come from a lazily built sorted list of the entries: getTree and
 * getPackageTree assemble directory trees, and the collect methods sum sizes over subtrees.
 */
package com.belretec.wrlinux.core.fs;

import org.redline_rpm.header.AbstractHeader;
import org.redline_rpm.header.Format;
import org.redline_rpm.header.Header;
import org.redline_rpm.header.Signature;
import org.redline_rpm.ChannelWrapper;
import org.redline_rpm.ReadableChannelWrapper;
import com.belretec.runtime.jni.FileUtilities;
import com.belretec.runtime.jni.Stat;
import com.belretec.runtime.jni.User;
import com.belretec.runtime.utils.GlobMatcher;
import com.belretec.wrlinux.core.WRLinuxCoreMessages;
import com.belretec.wrlinux.core.fs.FSChangeFileParser.FSChangeElement;
import com.belretec.wrlinux.core.rpm.AbstractPackageManager;
import com.belretec.wrlinux.core.rpm.ErrorHandler;
import com.belretec.wrlinux.core.rpm.RPMPackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Module manages the filesystem management (scan header build up map, synchron....)
 * 
 */
public class FSLayoutManager {

    /**
     * Size in bytes given to directories that have no size of their own: intermediate directories
     * created for package paths, and empty directories added with addDir.
     */
    private static final int DEFAULT_FOLDER_SIZE = 4 * 1024; // 4k
    /**
     * Octal permission bits used for added files, devices and pipes when no mode is given; the
     * 0777 below is used for directories and for symlinks.
     */
    private static final int DEFAULT_FILE_PERMS = 0666;
    private static final int DEFAULT_DIR_PERMS = 0777;
    protected static final String ROOT_PATH = "/";
    private static final String CHANGELIST_XML = "changelist.xml";
    private static final String ROOT = "root";
    private static final String ADDED_PKG_NAME = "added";
    private static final String PROFILE_XML = "profile.xml";
    /**
     * Keys of the maps returned by collectSizes and the collectTreeSizes methods; the value under
     * TOTAL_SIZE excludes removed entries.
     */
    public static final String TOTAL_SIZE = "size";
    public static final String REMOVED_SIZE = "removed";
    public static final String TOUCHED_SIZE = "touched";
    public static final String ADDED_SIZE = "added";

    /**
     * Maps path to entry as built from the package headers alone. After buildFS it is only read:
     * beginChangeFile copies it, and resetEntry and resetEntryRecursive use it to restore an
     * entry's package state.
     */
    private Map<String, FSEntry> fFSMap;
    /**
     * Snapshot of the live map taken by beginChange, which undoChange swaps back in. After
     * endChange it names the live map itself. getFSMap returns it while fIsModified is false and
     * it is non-null.
     */
    private Map<String, FSEntry> fFSMapCopy;
    /**
     * Live map that edits change in place; beginChangeFile fills it with copies of the pristine
     * entries, and the saved change list is then replayed onto it.
     */
    private Map<String, FSEntry> fFSMapWithChange;
    private ErrorHandler fErrorHandler;
    /**
     * True between beginChange and endChange or undoChange. It selects between the live map and
     * the snapshot in getFSMap, and it keeps beginChange from taking a second snapshot.
     */
    boolean fIsModified;
    /**
     * Entry for "/" made in buildFS; getTree and getPackageTree wrap it as the root node and skip
     * it by identity when they meet it among the sorted entries.
     */
    private FSEntry fRootEntry;
    /**
     * Entries pushed aside when an added entry took their path, keyed by path; removeEntry puts
     * them back and saveChangeFile writes each as a delfile. The Copy and WithChange variants
     * follow the same snapshot scheme as the path maps.
     */
    private Map<String, FSEntry> fHiddenRemovedEntries;
    private Map<String, FSEntry> fHiddenRemovedEntriesCopy;
    private Map<String, FSEntry> fHiddenRemovedWithChange;
    /**
     * Path form of "/", used as the root key in the tree node maps and to stop getParentEntry.
     */
    private static final IPath fRootPath = new Path(ROOT_PATH);
    private List<RPMPackage> fPkgList;
    /**
     * Single pseudo-package, static and so shared by all instances, that owns every entry added by
     * the user or by a change list. buildFS appends it to the package list so its entries get a
     * node in getPackageTree.
     */
    private static final RPMPackage fAddedPkg = new RPMPackage(ADDED_PKG_NAME,
            null, null, null);
    /**
     * When set, this package's directories replace directories already claimed by another package
     * in buildFS; that comparison is by identity.
     */
    private RPMPackage fDevPackage;

    private FSFileTypeManager fFileTypeManager;
    /**
     * Cached sum of entry sizes for getTotalSize; -1 means not computed, and only getTree resets
     * it.
     */
    private long fTotalSize = -1;

    /**
     * Entries of the current map in their natural order, built lazily by getSortedValuesList. Code
     * that changes the map, or switches which map is current, sets it to null so the next read
     * rebuilds it.
     */
    private List<FSEntry> fSortedValuesList;

    /**
     * Supplies the save directory for the change list and profile files and the two local roots
     * used by the copy methods.
     */
    private AbstractPackageManager fPkgManager;

    /**
     * Only the pristine map is allocated here; the live map exists only after buildFS, so buildFS
     * has to run before any method that reads or edits entries.
     */
    public FSLayoutManager(AbstractPackageManager pkgManager) {
        fPkgManager = pkgManager;
        fFSMap = new HashMap<String, FSEntry>();
        fErrorHandler = new ErrorHandler();
        fIsModified = false;
    }

    /**
     * Reads the lead, signature and header of one RPM from the channel and returns them as a
     * Format, leaving the channel positioned after the header; the payload is not read. The
     * header's start and end offsets are taken from the byte counts the wrapper tracks per key.
     */
    public Format scan(ReadableChannelWrapper in) throws IOException {
        Format format = new Format();
        ChannelWrapper.Key<Integer> headerStartKey = in.start();
        in.start();
        format.getLead().read(in);
        in.start();
        int count = format.getSignature().read(in);
        int expected = ByteBuffer.wrap(
                (byte[]) format.getSignature().getEntry(
                        Signature.SignatureTag.SIGNATURES).getValues(), 8, 4)
                .getInt()
                / -16;
        // headerStartKey was started before the lead, so finishing it here gives the length of
        // lead plus signature, which is the offset where the header begins.
        int headerStartPos = in.finish(headerStartKey).intValue();
        format.getHeader().setStartPos(headerStartPos);
        ChannelWrapper.Key<Integer> headerKey = in.start();
        count = format.getHeader().read(in);
        expected = ByteBuffer.wrap(
                (byte[]) format.getHeader().getEntry(
                        Header.HeaderTag.HEADERIMMUTABLE).getValues(), 8, 4)
                .getInt()
                / -16;
        int headerLength = in.finish(headerKey).intValue();
        // End offset is the start offset plus the header length measured with headerKey.
        format.getHeader().setEndPos(headerStartPos + headerLength);
        return format;
    }

    /**
     * Copies the values of one header tag into a list, whatever array type lies behind it (string
     * array or primitive array). Returns null rather than an empty list for a missing tag or an
     * empty array, which is why every caller tests for null.
     */
    @SuppressWarnings("unchecked")
    private List<Object> getEntryList(AbstractHeader.Entry<?> entry) {
        Object values = entry != null ? entry.getValues() : null;
        if (values != null && Array.getLength(values) != 0) {
            List<Object> valuesList = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(values); i++)
                valuesList.add(Array.get(values, i)); // boxes INT16/INT32 values
            return valuesList;
        }
        return null;
    }

    /**
     * Rebuilds the model. It clears errors and state, reads the file list of each installed
     * package into fFSMap, copies that map into the live map with beginChangeFile, and then
     * replays the saved change list and touch profile onto it. Packages that fail to load are
     * recorded as errors and skipped. The replayed changes are not flagged as a modification,
     * because fIsModified is forced back to false at the end.
     */
    public void buildFS(IProgressMonitor monitor, List<RPMPackage> pkgList,
            boolean onlySmart) {
        fErrorHandler.clearErrors();
        fIsModified = false;
        // Works on a copy so that appending the added pseudo-package and the dev package does not
        // change the caller's list.
        fPkgList = new ArrayList<RPMPackage>(pkgList);
        fAddedPkg.setRPMFile(ADDED_PKG_NAME + ".rpm");
        fPkgList.add(fAddedPkg);
        // Swaps the field for the equal instance found in the list, because the directory rule
        // further down compares packages with ==. If no equal package is in the list, the dev
        // package is appended so it is scanned too.
        if (fDevPackage != null) {
            int idx = fPkgList.indexOf(fDevPackage);
            if (idx != -1) {
                fDevPackage = fPkgList.get(idx);
            } else {
                fPkgList.add(fDevPackage);
            }
        }
        // Everything built by an earlier call is dropped, including the undo snapshot and the file
        // type table, so the type indexes stored in new entries refer to the new manager.
        fFSMap = new HashMap<String, FSEntry>();
        fHiddenRemovedEntries = new HashMap<String, FSEntry>();
        fFSMapCopy = null;
        fHiddenRemovedEntriesCopy = null;
        fFileTypeManager = new FSFileTypeManager();
        fSortedValuesList = null;
        fRootEntry = new FSEntry(ROOT_PATH, null, 0, FSEntry.S_IFDIR | DEFAULT_DIR_PERMS, 0, null, ROOT,
                ROOT);
        fFSMap.put(ROOT_PATH, fRootEntry);
        for (Iterator nextPkg = fPkgList.iterator(); nextPkg.hasNext();) {
            RPMPackage p = (RPMPackage) nextPkg.next();
            // Packages not marked installed contribute no entries; the added pseudo-package is
            // subject to the same test.
            if (p.isInstalled() == false) {
                // ignore not installed packages
                continue;
            }
            // Each installed package counts as one unit of work. On cancel the pristine map is
            // emptied and the method returns before beginChangeFile, so the live map is not
            // rebuilt and no change file is read.
            if (monitor != null) {
                monitor.worked(1);
                if (monitor.isCanceled()) {
                    fFSMap = new HashMap<String, FSEntry>();
                    return;
                }
            }
            File rpmPath = null;
            String pkgRPMFile = p.getRPMFile();
            // A file name that does not exist on disk is reported and the package skipped. A null
            // name leaves rpmPath null; the FileInputStream constructor then throws, and the catch
            // below reports the package by its raw name.
            if (pkgRPMFile != null) {
                rpmPath = new File(pkgRPMFile);
                if (rpmPath.exists() == false) {
                    fErrorHandler.addError("Error loading rpm "
                            + rpmPath.getAbsolutePath(), false);
                    continue;
                }
            }

            // Per-package views of the header tags. The file tags are parallel lists: index i of
            // modes, sizes, links, owners, groups, inodes, rdevs, dir indexes and file classes all
            // describe the i-th base name, while dirs maps a directory's position to its name.
            Map<Object, Object> dirs = new HashMap<Object, Object>();
            List<Object> dirIndex = new ArrayList<Object>();
            List<Object> modes = new ArrayList<Object>();
            List<Object> sizes = new ArrayList<Object>();
            List<Object> links = new ArrayList<Object>();
            List<Object> owners = new ArrayList<Object>();
            List<Object> groups = new ArrayList<Object>();
            List<Object> inodes = new ArrayList<Object>();
            List<Object> rdevs = new ArrayList<Object>();
            List<Object> fileTypes = new ArrayList<Object>();
            List<Object> fileTypeList = new ArrayList<Object>();
            // Maps an "rdev/inode" key to the last entry seen with it in this package, so that
            // files sharing both values are chained as hard links. The map is local, so links are
            // never matched across packages.
            Map<String, FSEntry> pkgFiles = new HashMap<String, FSEntry>();

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(rpmPath);
                ReadableChannelWrapper in = new ReadableChannelWrapper(Channels
                        .newChannel(fis));
                // scan reads only lead, signature and header. The file list comes entirely from
                // header tags, and the stream is closed in the finally block without the payload
                // being touched.
                Format format = scan(in);
                List<Object> tags = getEntryList(format.getHeader().getEntry(
                        Header.HeaderTag.DIRNAMES));
                if (tags != null) {
                    // Each directory is keyed by its position in DIRNAMES, which is the number
                    // DIRINDEXES uses to name a file's directory.
                    for (int i = 0; i < tags.size(); i++) {
                        dirs.put(new Integer(i), tags.get(i));
                    }
                }
                tags = getEntryList(format.getHeader().getEntry(
                        Header.HeaderTag.FILEMODES));
                if (tags != null) {
                    modes.addAll(tags);
                }
                tags = getEntryList(format.getHeader().getEntry(
                        Header.HeaderTag.DIRINDEXES));
                if (tags != null) {
                    dirIndex.addAll(tags);
                }
                tags = getEntryList(format.getHeader().getEntry(
                        Header.HeaderTag.FILESIZES));
                if (tags != null) {
                    sizes.addAll(tags);
                }
                tags = getEntryList(format.getHeader().getEntry(
                        Header.HeaderTag.FILELINKTOS));
                if (tags != null) {
                    links.addAll(tags);
                }
                tags = getEntryList(format.getHeader().getEntry(
                        Header.HeaderTag.FILERDEVS));
                if (tags != null) {
                    rdevs.addAll(tags);
                }
                tags = getEntryList(format.getHeader().getEntry(
                        Header.HeaderTag.FILEINODES));
                if (tags != null) {
                    inodes.addAll(tags);
                }
                tags = getEntryList(format.getHeader().getEntry(
                        Header.HeaderTag.FILEUSERNAME));
                if (tags != null) {
                    owners.addAll(tags);
                }
                tags = getEntryList(format.getHeader().getEntry(
                        Header.HeaderTag.FILEGROUPNAME));
                if (tags != null) {
                    groups.addAll(tags);
                }
                tags = getEntryList(format.getHeader().getEntry(
                        Header.HeaderTag.FILECLASS));
                if (tags != null) {
                    fileTypes.addAll(tags);
                }
                tags = getEntryList(format.getHeader().getEntry(
                        Header.HeaderTag.CLASSDICT));
                if (tags != null) {
                    fileTypeList.addAll(tags);
                }
                tags = getEntryList(format.getHeader().getEntry(
                        Header.HeaderTag.BASENAMES));
                // BASENAMES drives the loop, and every other list is read at the same index. A
                // list shorter than BASENAMES, or a value of another type than the cast expects,
                // throws; the catch below then reports the package and skips its remaining files,
                // while the files already added stay.
                if (tags != null) {
                    for (int i = 0, length = tags.size(); i < length; i++) {
                        Integer idx = (Integer) dirIndex.get(i);
                        String dir = (String) dirs.get(idx);
                        Integer size = (Integer) sizes.get(i);
                        Short mode = (Short) modes.get(i);
                        // Files whose directory index, directory name or mode is missing are
                        // skipped without an error.
                        if (idx == null || dir == null || mode == null)
                            continue;
                        int realMode = mode.intValue();
                        // Modes arrive as signed 16-bit values, so a mode with the top bit set is
                        // negative; adding 2 * Short.MAX_VALUE + 2, which is 65536, restores the
                        // unsigned value. Example: a regular file with mode 0100644 is 33188
                        // unsigned, is read as -32348, and becomes 33188 again.
                        if (realMode < 0) {
                            realMode = realMode + Short.MAX_VALUE
                                    + Short.MAX_VALUE + 2;
                        }
                        String linkToName = null;
                        boolean isDir = false;
                        // Every ancestor of the file's directory must exist in the map before the
                        // file is added. Directories created here have no package, so a package's
                        // own directory entry replaces them when one appears later.
                        createNeededDirs(dir);
                        // Joining through Path normalises the separator, so a DIRNAMES value with
                        // a trailing "/" and the base name form one path, e.g. "/usr/bin/" and
                        // "ls" give "/usr/bin/ls".
                        IPath filePath = new Path(dir).append(tags.get(i)
                                .toString());
                        if ((realMode & FSEntry.S_IFMT) == FSEntry.S_IFLNK) {
                            linkToName = (String) links.get(i);
                        }
                        if ((realMode & FSEntry.S_IFMT) == FSEntry.S_IFDIR) {
                            isDir = true;
                        }
                        String owner = (String) owners.get(i);
                        String group = (String) groups.get(i);
                        Integer inode = (Integer) inodes.get(i);
                        Short rdev = (Short) rdevs.get(i);
                        FSEntry entry = null;
                        // Directories are shared between packages. A new directory is always put,
                        // and one with no package (made by createNeededDirs, or the root) is
                        // replaced. One owned by a package is kept unless this package is the dev
                        // package; in that kept case entry stays null, so the device, hard link
                        // and file type steps below are skipped for it.
                        if (isDir) {
                            FSEntry existing = fFSMap.get(filePath.toString());
                            if (existing == null) {
                                entry = new FSEntry(filePath.toString(), p, 0,
                                        realMode, size.longValue(), linkToName,
                                        owner, group);
                                fFSMap.put(filePath.toString(), entry);
                            } else {
                                if (existing.getPackage() != null) {
                                    // keep the old entry unless it is the dev package
                                    if (fDevPackage != null
                                            && p == fDevPackage) {
                                        entry = new FSEntry(filePath
                                                .toString(), p, 0, realMode,
                                                size.longValue(), linkToName,
                                                owner, group);
                                        fFSMap.put(filePath.toString(), entry);
                                    }
                                } else {
                                    entry = new FSEntry(filePath.toString(), p,
                                            0, realMode, size.longValue(),
                                            linkToName, owner, group);
                                    fFSMap.put(filePath.toString(), entry);
                                }
                            }
                        } else {
                            // Non-directories are always put, so when two packages list the same
                            // file the one later in the package list wins.
                            entry = new FSEntry(filePath.toString(), p, 0,
                                    realMode, size.longValue(), linkToName,
                                    owner, group);
                            fFSMap.put(filePath.toString(), entry);
                        }
                        // FILERDEVS holds a device's numbers as major * 256 + minor.
                        if (entry != null && rdev != null && (entry.isCharDevice() || entry.isBlockDevice())) {
                            // Worked example for the formula above: rdev 1025 gives major 4 and
                            // minor 1.
                            entry.setMajorNumber((rdev.intValue() >> 8) & 0xff);
                            entry.setMinorNumber(rdev.intValue() & 0xff);
                        }
                        // Hard-link and file-type handling both need an inode and an rdev; an
                        // entry missing either gets neither.
                        if (entry != null && inode != null && rdev != null) {
                            // The previous entry with the same key becomes this entry's hard-link
                            // partner, and the key then points at this entry. Three linked files
                            // therefore form a chain in which each refers to the one before it.
                            FSEntry linkedFile = pkgFiles.get(rdev
                                    .toString()
                                    + "/" + inode.toString());
                            if (linkedFile != null) {
                                entry.setHardLinkedFile(linkedFile);
                            }
                            pkgFiles.put(rdev.toString() + "/"
                                    + inode.toString(), entry);
                            // FILECLASS may be shorter than BASENAMES, hence the bound check. Its
                            // value indexes CLASSDICT; the class string found there is registered
                            // with the file type manager, and the returned index is stored in the
                            // entry. Empty class strings are not registered.
                            Integer fileClass = null;
                            if (i < fileTypes.size()) {
                                fileClass = (Integer) fileTypes.get(i);
                            }
                            if (fileClass != null) {
                                String fileType = (String) fileTypeList
                                        .get(fileClass);
                                if (fileType != null && fileType.length() != 0) {
                                    int fileTypeIndex = fFileTypeManager
                                            .addFileType(fileType);
                                    entry.setFileType(fileTypeIndex);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                fErrorHandler.addError("Error loading rpm "
                        + (rpmPath != null ? rpmPath.getAbsolutePath() : pkgRPMFile), false);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        // ignore any error
                    }
                }
            }
        }

        // The order is required. beginChangeFile copies the fresh package map into the live map,
        // and the change list is replayed onto that copy. The profile is read last because
        // handleTouch needs added entries to exist already.
        beginChangeFile();
        loadChangeFile(monitor, getChangeListFile(), false);
        loadProfileFile(monitor, getProfileListFile(), false);
        // Two passes are made. Whether a link points to a directory depends on flags of other
        // links: resolveLink follows directory links along the path, and a link to a link takes
        // over its target's flag. The map is visited in hash order, so a flag set late in the
        // first pass is seen by the links that depend on it only in the second pass.
        resolveSymlinks();
        resolveSymlinks();
        // Replaying saved changes is not a user edit, so the flag is cleared, and no undo snapshot
        // exists after a build.
        fIsModified = false;
    }

    /**
     * Creates map entries, top down, for each missing ancestor of dir; each is owned by root, has
     * default directory permissions and no package. Example: for "/usr/share/doc/" it checks and
     * creates "/usr", "/usr/share" and "/usr/share/doc". When dir itself is already present,
     * nothing else is checked.
     */
    private void createNeededDirs(String dir) {
        IPath dirPath = new Path(dir).removeTrailingSeparator();
        if (fFSMap.containsKey(dirPath.toString()) == false) {
            int segments = dirPath.segmentCount();
            for (int j = 1; j <= segments; j++) {
                String dirPart = dirPath.uptoSegment(j).toString();
                if (fFSMap.containsKey(dirPart) == false) {
                    FSEntry entry = new FSEntry(dirPart, null, 0, FSEntry.S_IFDIR | DEFAULT_DIR_PERMS,
                            DEFAULT_FOLDER_SIZE, null, ROOT, ROOT);
                    fFSMap.put(dirPart, entry);
                }
            }
            return;
        }
    }

    /**
     * Adds every file and directory below dir to filesList, depth first, each directory before its
     * contents. File.isDirectory follows symlinks, so a link to a directory is listed but not
     * descended into. A directory whose lstat fails is listed but not descended into either.
     */
    private void listDirTree(File dir, List<File> filesList) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    filesList.add(files[i]);
                    int[] stats;
                    String p = files[i].getAbsolutePath();
                    stats = Stat.lstat(p);
                    if (stats != null) {
                        int mode = stats[0];
                        if ((mode & FSEntry.S_IFMT) == FSEntry.S_IFLNK) {
                            // do not follow links to directories
                            try {
                                // lstat showed a link. getStats follows it, and a link whose
                                // target cannot be found is also not followed.
                                int[] linkStats = Stat.getStats(p.toString());
                                int linkMode = linkStats[0];
                                if ((linkMode & FSEntry.S_IFMT) == FSEntry.S_IFDIR) {
                                    continue;
                                }
                            } catch (FileNotFoundException e) {
                                continue;
                            }
                        }
                        listDirTree(files[i], filesList);
                    }
                } else {
                    filesList.add(files[i]);
                }
            }
        }
    }

    /**
     * Returns the given entries plus every ancestor directory found in the current map, as a set
     * so shared ancestors appear once. Example: for /usr/bin/ls, segments 0 to 2 give "/", "/usr"
     * and "/usr/bin". Ancestors missing from the map are left out.
     */
    private Collection<FSEntry> collectNeededEntries(Collection<FSEntry> files) {
        Collection<FSEntry> allNeededEntries = new HashSet<FSEntry>();
        for (Iterator nextPkgFile = files.iterator(); nextPkgFile.hasNext();) {
            FSEntry entry = (FSEntry) nextPkgFile.next();
            allNeededEntries.add(entry);
            IPath entryPath = new Path(entry.getPath());
            for (int i = 0, length = entryPath.segmentCount(); i < length; i++) {
                String pathPart = entryPath.uptoSegment(i).toString();
                FSEntry parentEntry = getFSMap().get(pathPart);
                if (parentEntry == null)
                    continue;
                allNeededEntries.add(parentEntry);
            }
        }
        return allNeededEntries;
    }

    /**
     * Segment-wise prefix test: "/usr" is a prefix of "/usr/lib/x" but not of "/usr2/x", although
     * both strings start with "/usr". The root path is a prefix of every path, and a path is a
     * prefix of itself.
     */
    public boolean isPrefixOf(IPath rootPath, IPath anotherPath) {
        if (rootPath.isRoot())
            return true;
        int len = rootPath.segmentCount();
        if (len > anotherPath.segmentCount())
            return false;
        for (int i = 0; i < len; i++) {
            if (!rootPath.segment(i).equals(anotherPath.segment(i)))
                return false;
        }
        return true;
    }

    /**
     * Collects rootEntry and everything below it. It relies on the sorted list placing a
     * directory's descendants after it among the paths it is a string prefix of, because the scan
     * stops at the first entry that does not start with it; siblings such as "/usr/lib-foo" sorted
     * in between are skipped. Entries not in filteredFiles are skipped without ending the scan; a
     * null filter takes everything. The lock is held while the cached sorted list is read.
     */
    private void collectTreeEntries(FSEntry rootEntry,
            Collection<FSEntry> allEntries, Collection<FSEntry> filteredFiles) {
        synchronized (this) {
            IPath rootPath = new Path(rootEntry.getPath());
            List<FSEntry> sortedList = getSortedValuesList();
            FSEntry entry = null;
            // A non-negative index means rootEntry was found in the sorted list. The scan starts
            // there, so rootEntry itself is the first entry collected when it passes the filter.
            int idx = Collections.binarySearch(sortedList, rootEntry);
            if (idx >= 0) {
                for (int i = idx; i < sortedList.size(); i++) {
                    try {
                        entry = sortedList.get(i);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        break;
                    }
                    String path = entry.getPath();
                    // Example with root /usr: /usr/lib passes both checks, /usr2 passes startsWith
                    // but fails isPrefixOf and is skipped, and /var fails startsWith and ends the
                    // scan.
                    if (path.startsWith(rootPath.toString()) == false)
                        break;
                    IPath entryPath = new Path(path);
                    if (isPrefixOf(rootPath, entryPath) == false)
                        continue;
                    if (filteredFiles != null
                            && filteredFiles.contains(entry) == false) {
                        continue;
                    }
                    allEntries.add(entry);
                }
            } else {
                // Fallback when binarySearch does not find rootEntry: walk linearly to the first
                // entry inside rootPath, take it unless filtered out, then continue as in the
                // branch above. With no entry inside rootPath nothing is taken.
                Iterator nextEntry = sortedList.iterator();
                while (nextEntry.hasNext()) {
                    entry = (FSEntry) nextEntry.next();
                    String path = entry.getPath();
                    if (path.startsWith(rootPath.toString())) {
                        IPath entryPath = new Path(path);
                        if (isPrefixOf(rootPath, entryPath))
                            break;
                    }
                }
                if (entry != null && isPrefixOf(rootPath, new Path(entry.getPath()))
                        && (filteredFiles == null || filteredFiles.contains(entry)))
                    allEntries.add(entry);
                while (nextEntry.hasNext()) {
                    entry = (FSEntry) nextEntry.next();
                    String path = entry.getPath();
                    if (path.startsWith(rootPath.toString()) == false)
                        break;
                    IPath entryPath = new Path(path);
                    if (isPrefixOf(rootPath, entryPath) == false)
                        continue;
                    if (filteredFiles != null
                            && filteredFiles.contains(entry) == false) {
                        continue;
                    }
                    allEntries.add(entry);
                }
            }
        }
    }

    /**
     * Same as the found branch of collectTreeEntries, but it also keeps only entries owned by p; a
     * null p keeps all. When binarySearch does not find rootEntry nothing is collected, because
     * there is no fallback branch.
     */
    private void collectTreeEntriesWithPackage(FSEntry rootEntry,
            Collection<FSEntry> allEntries, Collection<FSEntry> filteredFiles,
            RPMPackage p) {
        synchronized (this) {
            IPath rootPath = new Path(rootEntry.getPath());
            List<FSEntry> sortedList = getSortedValuesList();
            FSEntry entry = null;
            int idx = Collections.binarySearch(sortedList, rootEntry);
            if (idx >= 0) {
                for (int i = idx; i < sortedList.size(); i++) {
                    try {
                        entry = sortedList.get(i);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        break;
                    }
                    String path = entry.getPath();
                    if (path.startsWith(rootPath.toString()) == false)
                        break;
                    IPath entryPath = new Path(path);
                    if (isPrefixOf(rootPath, entryPath) == false)
                        continue;
                    if (filteredFiles != null
                            && filteredFiles.contains(entry) == false) {
                        continue;
                    }
                    boolean ok = false;
                    if (p == null)
                        ok = true;
                    else {
                        if (entry.getPackage() != null
                                && entry.getPackage().equals(p)) {
                            ok = true;
                        }
                    }
                    if (ok) {
                        allEntries.add(entry);
                    }
                }
            }
            return;
        }
    }

    /**
     * Ignores rootEntry and the tree shape. It walks the whole current map and takes every entry
     * owned by p that passes the filter, so the result is the package's complete file set. Entries
     * with no package, such as generated parent directories, are never taken.
     */
    private void collectPackageTreeEntries(FSTreePackageEntry rootEntry,
            Collection<FSEntry> allEntries, Collection<FSEntry> filteredFiles,
            RPMPackage p) {
        FSEntry entry = null;
        for (Iterator nextEntry = getFSMap().values().iterator(); nextEntry
                .hasNext();) {
            entry = (FSEntry) nextEntry.next();
            if (filteredFiles != null && filteredFiles.contains(entry) == false)
                continue;
            if (entry.getPackage() == null
                    || entry.getPackage().equals(p) == false)
                continue;
            if (allEntries.contains(entry) == false) {
                allEntries.add(entry);
            }
        }
    }

    /**
     * Builds a directory tree for the given entries. Ancestors are added and everything is sorted;
     * directories and links to directories become nodes keyed by path, and other entries become
     * files of the node for their parent path. Returns null for an empty collection. Example:
     * {/usr/bin/ls} gives nodes "/", "/usr" and "/usr/bin", with ls as a file of "/usr/bin".
     */
    public FSTreeEntry getTree(Collection<FSEntry> files) {
        // The cached total is dropped here, so the next getTotalSize recomputes it from the
        // current map.
        fTotalSize = -1;
        if (files.size() == 0)
            return null;
        Collection<FSEntry> allNeededEntries = collectNeededEntries(files);
        List<FSEntry> neededFiles = new ArrayList<FSEntry>(allNeededEntries);
        Collections.sort(neededFiles);
        Map<IPath, FSTreeEntry> dirNodes = new HashMap<IPath, FSTreeEntry>();
        FSTreeEntry rootNode = new FSTreeEntry(fRootEntry);
        dirNodes.put(fRootPath, rootNode);
        FSEntry entry;
        for (Iterator nextFile = neededFiles.iterator(); nextFile.hasNext();) {
            boolean isDir = false;
            entry = (FSEntry) nextFile.next();
            String path = entry.getPath();
            // The root already has its node; the identity test skips only the entry created in
            // buildFS.
            if (entry == fRootEntry) {
                continue;
            }
            if (entry.isDir()) {
                isDir = true;
            }
            // A link to a directory is handled as a directory: it gets its own node, which
            // resolveSymlinksForTree later fills with its target's children.
            if (entry.isLink() && entry.isLinkToDir()) {
                isDir = true;
            }

            IPath thisPath = new Path(path);
            IPath dir = thisPath;
            // For a file, the node to attach to is its parent path; for a directory, it is the
            // directory's own path.
            if (isDir == false) {
                dir = thisPath.removeLastSegments(1);
            }
            // Fast path, taken when the node already exists. A directory met here adds nothing.
            // Files are never attached under a node that is a link to a directory; such nodes get
            // children only from their link target.
            FSTreeEntry foundEntry = dirNodes.get(dir);
            if (foundEntry != null) {
                if (!foundEntry.getEntry().isLinkToDir()) {
                    if (isDir == false) {
                        foundEntry.addFile(entry);
                    }
                }
                continue;
            }
            // Slow path: walk from the root down the segments of dir, reusing existing nodes and
            // creating missing ones as children of the previous node. Each created node wraps the
            // current entry. The walk stops at a link-to-directory node, so nothing is created
            // beneath a link.
            FSTreeEntry actNode = rootNode;
            for (int i = 1, length = dir.segmentCount(); i <= length; i++) {
                IPath dirPart = dir.uptoSegment(i);
                foundEntry = dirNodes.get(dirPart);
                if (foundEntry != null) {
                    actNode = foundEntry;
                    if (actNode.getEntry().isLinkToDir()) {
                        break;
                    }
                } else {
                    FSTreeEntry newNode = new FSTreeEntry(entry);
                    actNode.addDir(newNode);
                    newNode.setParent(actNode);
                    dirNodes.put(dirPart, newNode);
                    actNode = newNode;
                }
            }
            if (actNode != null) {
                if (!actNode.getEntry().isLinkToDir()) {
                    if (isDir == false) {
                        actNode.addFile(entry);
                    }
                }
            }
        }

        // Runs after all nodes exist, so every link-to-directory node can find its target node.
        resolveSymlinksForTree(dirNodes);
        return rootNode;
    }

    /**
     * For each node whose entry is a link to a directory, resolves the link target to a path. When
     * this tree has a node for that path, the link node receives the target's child directories
     * and files. A target without a node in this tree leaves the link node empty.
     */
    private void resolveSymlinksForTree(Map<IPath, FSTreeEntry> dirNodes) {
        FSTreeEntry node;
        for (Iterator nextNode = dirNodes.values().iterator(); nextNode
                .hasNext();) {
            node = (FSTreeEntry) nextNode.next();
            FSEntry entry = node.getEntry();
            if (entry.isLink() && entry.isLinkToDir()) {
                String linkName = entry.getLinkName();
                if (linkName != null) {
                    IPath linkPath = entry.getLinkedPath();
                    IPath resolvedPath = resolveLink(linkPath);
                    if (resolvedPath != null) {
                        FSTreeEntry linkTarget = dirNodes.get(resolvedPath);
                        if (linkTarget != null) {
                            node.addDirs(linkTarget.getDirs());
                            node.addFiles(linkTarget.getFiles());
                        }
                    }
                }
            }
        }
    }

    /**
     * Errors collected since the last buildFS, which clears them.
     */
    public Iterator<ErrorHandler.ErrorEntry> getErrors() {
        return fErrorHandler.getErrors();
    }

    public void addErrorListener(ErrorHandler.IErrorListener listener) {
        fErrorHandler.addErrorListener(listener);
    }

    public void removeErrorListener(ErrorHandler.IErrorListener listener) {
        fErrorHandler.removeErrorListener(listener);
    }

    /**
     * Adds each source with addFile, in list order; a failure is recorded and does not stop the
     * others.
     */
    public void addFiles(String destination, List<String> sourceLocations) {
        for (Iterator nextFile = sourceLocations.iterator(); nextFile.hasNext();) {
            String sourceLocation = (String) nextFile.next();
            addFile(destination, sourceLocation);
        }
    }

    /**
     * Adds one host file, link or other non-directory under a directory in the model. The
     * destination is first resolved through a link to a directory. The entry takes the host's
     * mode, owner and group from lstat, and a symlink also takes its link text. Example: adding
     * /tmp/a.conf to "/etc" creates "/etc/a.conf".
     */
    public void addFile(String destination, String sourceLocation) {
        File f = new File(sourceLocation);
        IPath destPath = getResolvedPath(destination);
        if (destPath == null) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.6")
                    + destination, false);
            return;
        }
        // checkAddFile appends the source name itself, so it tests the final path: that path must
        // be free or hold a removed entry, and its parent must not be removed. A missing source
        // also fails here.
        if (!checkAddFile(destPath.toString(), sourceLocation)) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.6")
                    + destPath.toString(), false);
            return;
        }
        destPath = destPath.append(new Path(sourceLocation).lastSegment());
        int mode = 0;
        String owner = ROOT;
        String group = ROOT;
        String linkName = null;
        boolean linkToDir = false;
        // lstat does not follow links, so a symlink source is added as a link, not as a copy of
        // its target. Index 0 of the result is read as the mode, index 4 as the owner id and index
        // 5 as the group id.
        int[] stats = Stat.lstat(sourceLocation);
        if (stats == null) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.7")
                    + sourceLocation, false);
            return;
        } else {
            mode = stats[0];
            if ((mode & FSEntry.S_IFMT) == FSEntry.S_IFLNK) {
                linkName = Stat.readlink(f.getAbsolutePath());
                if (linkName == null) {
                    fErrorHandler.addError(WRLinuxCoreMessages
                            .getString("FSLayoutManager.8")
                            + f.getAbsolutePath(), false);
                    return;
                }
                // The second stat follows the link only to decide whether it points to a
                // directory. A dangling link is still added, with linkToDir false.
                try {
                    int[] linkStats = Stat.getStats(f.getAbsolutePath());
                    int linkMode = linkStats[0];
                    if ((linkMode & FSEntry.S_IFMT) == FSEntry.S_IFDIR) {
                        linkToDir = true;
                    }
                } catch (FileNotFoundException e) {

                }

            }
        }
        int ownerId = stats[4];
        owner = User.getUserName(ownerId);
        int groupId = stats[5];
        group = User.getGroupName(groupId);

        FSEntry newFile = null;
        // A link's size is the length of its link text, e.g. 8 for "/usr/lib"; other entries take
        // the host file's length.
        if (linkName != null) {
            newFile = new FSEntry(destPath.toString(), fAddedPkg, 0, mode,
                    linkName.length(), linkName, owner, group);
            newFile.setLinkToDir(linkToDir);
        } else {
            newFile = new FSEntry(destPath.toString(), fAddedPkg, 0, mode, f
                    .length(), null, owner, group);
        }
        // The host location is kept so saveChangeFile can write it as the addfile source, and
        // handleAdd can check that it still exists on reload.
        newFile.setAbsoluteSourceLocation(new Path(sourceLocation));
        newFile.setAdded();
        // beginChange must come before addEntry: it snapshots the live map on the first edit, so
        // an undo restores the state from before this add.
        beginChange();
        addEntry(destPath, newFile, true);
    }

    /**
     * Adds a symlink that does not come from the host. Its link text is linkTarget, its size is
     * the text's length, root owns it and its permission bits are 0777. The target need not exist;
     * the resolveSymlinks run started by addEntry marks the link broken if it does not.
     */
    public void addFreeLink(String linkSource, String linkTarget) {
        IPath destPath = getResolvedPath(linkSource);
        if (destPath == null) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.11")
                    + linkSource, false);
            return;
        }
        // Unlike addFile, only the path and its parent are checked, since no host file is
        // involved.
        if (checkAddFileEntryInternal(destPath.toString()) == false) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.11")
                    + linkSource, true);
            return;
        }
        FSEntry newLink = new FSEntry(destPath.toString(), fAddedPkg, 0, FSEntry.S_IFLNK | DEFAULT_DIR_PERMS,
                linkTarget.length(), linkTarget, ROOT, ROOT);
        newLink.setAdded();
        beginChange();
        addEntry(destPath, newLink, true);
    }

    /**
     * Adds a character device node with the given numbers, owned by root, with permissions 0666
     * and size 0. It fails with an error when the resolved path holds an entry that is not
     * removed, or when the parent is removed.
     */
    public void addCharDevice(String devicePath, int majorNumber, int minorNumber) {
        IPath destPath = getResolvedPath(devicePath);
        if (destPath == null) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.13")
                    + devicePath, false);
            return;
        }
        if (checkAddFileEntryInternal(destPath.toString()) == false) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.13")
                    + devicePath, true);
            return;
        }
        FSEntry newDevice = new FSEntry(destPath.toString(), fAddedPkg, 0,
                FSEntry.S_IFCHR | DEFAULT_FILE_PERMS, 0, null, ROOT, ROOT);
        newDevice.setMajorNumber(majorNumber);
        newDevice.setMinorNumber(minorNumber);
        newDevice.setAdded();
        beginChange();
        addEntry(destPath, newDevice, true);
    }

    /**
     * Same as addCharDevice, except that the type bits mark a block device.
     */
    public void addBlockDevice(String devicePath, int majorNumber, int minorNumber) {
        IPath destPath = getResolvedPath(devicePath);
        if (destPath == null) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.15")
                    + devicePath, false);
            return;
        }
        if (checkAddFileEntryInternal(destPath.toString()) == false) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.15")
                    + devicePath, true);
            return;
        }
        FSEntry newDevice = new FSEntry(destPath.toString(), fAddedPkg, 0,
                FSEntry.S_IFBLK | DEFAULT_FILE_PERMS, 0, null, ROOT, ROOT);
        newDevice.setMajorNumber(majorNumber);
        newDevice.setMinorNumber(minorNumber);
        newDevice.setAdded();
        beginChange();
        addEntry(destPath, newDevice, true);
    }

    /**
     * Adds a named pipe at the resolved path, with the same checks, owner and permissions as the
     * device methods and no device numbers.
     */
    public void addFifo(String fifoPath) {
        IPath destPath = getResolvedPath(fifoPath);
        if (destPath == null) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.17")
                    + fifoPath, false);
            return;
        }
        if (checkAddFileEntryInternal(destPath.toString()) == false) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.17")
                    + fifoPath, true);
            return;
        }
        FSEntry newFifo = new FSEntry(destPath.toString(), fAddedPkg, 0,
                FSEntry.S_IFIFO | DEFAULT_FILE_PERMS, 0, null, ROOT, ROOT);
        newFifo.setAdded();
        beginChange();
        addEntry(destPath, newFifo, true);
    }

    /**
     * Installs newEntry at destPath. An entry already at that path is moved to the hidden map
     * first instead of being lost, so removeEntry can restore it. Bulk callers pass callResolve
     * false and resolve links once at the end.
     */
    private void addEntry(IPath destPath, FSEntry newEntry, boolean callResolve) {
        saveHiddenEntry(destPath);
        getFSMap().put(destPath.toString(), newEntry);
        fSortedValuesList = null;
        if (callResolve) {
            resolveSymlinks();
        }
    }

    /**
     * Drops the entry at its path and, if a hidden entry was saved there, puts that one back.
     * Example: package file /etc/x is removed, a file added at /etc/x hides the package entry, and
     * then the added file is removed; /etc/x is the package entry again, still marked removed.
     */
    private void removeEntry(FSEntry entry, boolean callResolve) {
        getFSMap().remove(entry.getPath());
        if (getHiddenRemovedEntries().size() != 0) {
            FSEntry hiddenEntry = getHiddenRemovedEntries().get(
                    entry.getPath());
            if (hiddenEntry != null) {
                getFSMap().put(entry.getPath(), hiddenEntry);
                getHiddenRemovedEntries().remove(entry.getPath());
            }
        }
        if (callResolve) {
            resolveSymlinks();
        }
        fSortedValuesList = null;
    }

    /**
     * Used only by addEntry; the removal here is immediately followed by addEntry's put at the
     * same path.
     */
    private void saveHiddenEntry(IPath destPath) {
        FSEntry oldEntry = getFSMap().get(destPath.toString());
        if (oldEntry != null) {
            getHiddenRemovedEntries().put(destPath.toString(), oldEntry);
            getFSMap().remove(destPath.toString());
            fSortedValuesList = null;
        }
    }

    /**
     * This method and the three below share one pattern: beginChange first, so the first edit is
     * snapshotted, then the entry is changed in place and marked changed, so saveChangeFile writes
     * a chmod element for it. Removed entries are screened by callers such as applyProperties.
     */
    public void chmod(FSEntry entry, int mode) {
        beginChange();
        entry.setMode(mode);
        entry.setChanged();

    }

    public void changePermissions(FSEntry entry, int perm) {
        beginChange();
        entry.setPermissions(perm);
        entry.setChanged();
    }

    public void changeOwner(FSEntry entry, String owner) {
        beginChange();
        entry.setOwner(owner);
        entry.setChanged();
    }

    public void changeGroup(FSEntry entry, String group) {
        beginChange();
        entry.setGroup(group);
        entry.setChanged();
    }

    /**
     * Checks whether a host file can be added under destination: the source must exist, and the
     * final path destination/<source name> must pass checkAddFileEntryInternal. Example:
     * destination "/etc" with source "/tmp/a.conf" checks "/etc/a.conf".
     */
    public boolean checkAddFile(String destination, String sourceLocation) {
        File f = new File(sourceLocation);
        if (!f.exists()) {
            return false;
        }
        IPath destPath = new Path(destination)
                .append(new Path(sourceLocation).lastSegment());
        return checkAddFileEntryInternal(destPath.toString());
    }

    /**
     * Path rule for any new entry: the path must be empty or hold a removed entry (which addEntry
     * then hides), and the parent must not be a removed entry. A parent missing from the map
     * passes.
     */
    private boolean checkAddFileEntryInternal(String destinationFile) {
        IPath destPath = new Path(destinationFile);

        if (checkAddEntry(destinationFile) == false)
            return false;

        IPath parentPath = destPath.removeLastSegments(1);
        if (checkAddDirEntry(parentPath.toString()) == false)
            return false;
        return true;
    }

    /**
     * Follows one link to a directory. If the path itself is such a link, its linked path is
     * returned; otherwise, if the parent is such a link, the name is appended to the parent's
     * linked path. Returns null when the parent is not in the map. Example: with /lib a link to
     * /usr/lib, "/lib/libc.so" becomes "/usr/lib/libc.so".
     */
    public IPath getResolvedPath(String destination) {
        IPath destPath = new Path(destination);
        FSEntry entry = getEntryOfPath(destination);
        if (entry != null && entry.isLinkToDir()) {
            destPath = entry.getLinkedPath();
        } else {
            IPath parentPath = destPath.removeLastSegments(1);
            String name = destPath.lastSegment();
            FSEntry parent = getEntryOfPath(parentPath.toString());
            if (parent == null) {
                return null;
            }
            if (parent.isLinkToDir()) {
                destPath = parent.getLinkedPath().append(name);
            }
        }
        return destPath;
    }

    /**
     * Only added entries are dropped from the map; for any other entry nothing happens.
     */
    private void removeAddedFile(FSEntry entry, boolean callResolve, boolean changeState) {
        if (entry.isAdded()) {
            if (changeState) {
                beginChange();
            }
            removeEntry(entry, false);
            if (callResolve) {
                resolveSymlinks();
            }
        }
    }

    /**
     * Package entries are not deleted but marked removed, so they stay in the map, count in the
     * removed sizes and are saved as delfile. Added entries are taken out of the map instead,
     * which also brings back any entry they hid. The root and entries already removed are refused
     * silently.
     */
    public void removeFile(FSEntry entry, boolean callResolve, boolean changeState) {
        if (checkRemove(entry) == false) {
            return;
        }
        if (entry.isAdded() == false) {
            if (changeState) {
                beginChange();
            }
            entry.setRemoved();
            if (callResolve) {
                resolveSymlinks();
            }
        } else {
            removeAddedFile(entry, callResolve, changeState);
        }
    }

    /**
     * Removes a directory and the entries beneath it. If the directory itself was added over a
     * hidden entry, only that entry is swapped back, and its subtree is left as is. Otherwise each
     * collected package entry is reset and marked removed, and each added one is reset and
     * dropped. A cancel stops part-way and keeps what was done.
     */
    public void removeDir(IProgressMonitor monitor, FSEntry dir,
            boolean callResolve, boolean changeState, Collection<FSEntry> filteredFiles) {
        if (checkRemove(dir) == false)
            return;
        if (changeState) {
            beginChange();
        }
        if (getHiddenRemovedEntries().size() != 0) {
            FSEntry hiddenEntry = getHiddenRemovedEntries().get(
                    dir.getPath());
            if (hiddenEntry != null) {
                removeEntry(dir, true);
                return;
            }
        }
        Collection<FSEntry> allSubEntries = new HashSet<FSEntry>();
        collectTreeEntries(dir, allSubEntries, filteredFiles);
        FSEntry entry;
        for (Iterator nextEntry = allSubEntries.iterator(); nextEntry.hasNext();) {
            entry = (FSEntry) nextEntry.next();
            if (entry.isAdded() == false) {
                entry.reset();
                entry.setRemoved();
            } else {
                entry.reset();
                removeEntry(entry, false);
            }
            if (monitor == null)
                continue;
            monitor.worked(1);
            if (monitor.isCanceled()) {
                break;
            }
        }

        if (callResolve) {
            resolveSymlinks();
        }
    }

    /**
     * Package-scoped form of removeDir for package trees. The entries beneath the node are limited
     * to the package at the top of its tree, or not limited when there is none, so entries of
     * other packages sharing the directories are left untouched.
     */
    public void removeDirWithPackage(IProgressMonitor monitor, FSTreeEntry dir,
            boolean callResolve,
            boolean changeState, Collection<FSEntry> filteredFiles) {
        if (checkRemove(dir.getEntry()) == false)
            return;
        if (changeState) {
            beginChange();
        }
        if (getHiddenRemovedEntries().size() != 0) {
            FSEntry hiddenEntry = getHiddenRemovedEntries()
                    .get(dir.getPath());
            if (hiddenEntry != null) {
                removeEntry(dir.getEntry(), true);
                return;
            }
        }
        RPMPackage p = null;
        FSTreePackageEntry rootPackage = dir.getRootPackage();
        if (rootPackage != null) {
            p = rootPackage.getPackage();
        }
        Collection<FSEntry> allSubEntries = new HashSet<FSEntry>();
        collectTreeEntriesWithPackage(dir.getEntry(), allSubEntries,
                filteredFiles, p);
        FSEntry entry;
        for (Iterator nextEntry = allSubEntries.iterator(); nextEntry.hasNext();) {
            entry = (FSEntry) nextEntry.next();
            if (entry.isAdded() == false) {
                entry.reset();
                entry.setRemoved();
            } else {

                entry.reset();
                removeEntry(entry, false);
            }
            if (monitor == null)
                continue;
            monitor.worked(1);
            if (monitor.isCanceled()) {
                break;
            }
        }

        if (callResolve) {
            resolveSymlinks();
        }
    }

    /**
     * With no source, the destination itself is checked as a new empty directory. With a source,
     * destination/<source name> is checked, and the source must exist.
     */
    public boolean checkAddDir(String destination, String sourceLocation) {
        if (sourceLocation == null) {
            return checkAddEntry(destination);
        }
        return checkAddFile(destination, sourceLocation);
    }

    /**
     * A directory can receive children unless it is a removed entry; a missing directory passes.
     */
    public boolean checkAddDirEntry(String destinationDir) {
        FSEntry existing = getFSMap().get(destinationDir);
        if (existing != null) {
            if (existing.isRemoved()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A path is free when nothing is there or the entry there is removed; addEntry then hides the
     * removed entry instead of overwriting it.
     */
    public boolean checkAddEntry(String destination) {
        FSEntry existing = getFSMap().get(destination);
        if (existing == null) {
            return true;
        }
        if (existing.isRemoved() == false) {
            return false;
        }
        return true;
    }

    /**
     * Adds a directory. With no source, an empty directory is created at the resolved destination.
     * With a source, the host directory and everything below it are imported under destination,
     * keeping host names, modes, owners and groups; entries are added without link resolution, and
     * links are resolved once at the end.
     */
    public void addDir(String destination, String sourceLocation,
            IProgressMonitor monitor) {
        IPath destPath = getResolvedPath(destination);
        if (destPath == null) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.20")
                    + destination, false);
            return;
        }
        // For an import, only the top directory's path is checked. Paths inside the tree are added
        // without checks, and any entry already at such a path is hidden by addEntry.
        if (!checkAddDir(destPath.toString(), sourceLocation)) {
            if (sourceLocation != null) {
                fErrorHandler.addError(WRLinuxCoreMessages
                        .getString("FSLayoutManager.20")
                        + sourceLocation, true);
            } else {
                fErrorHandler.addError(WRLinuxCoreMessages
                        .getString("FSLayoutManager.20")
                        + destination, true);
            }
            return;
        }
        if (sourceLocation == null) {
            FSEntry entry = new FSEntry(destPath.toString(), fAddedPkg, 0,
                    FSEntry.S_IFDIR | DEFAULT_DIR_PERMS, DEFAULT_FOLDER_SIZE, null, ROOT, ROOT);
            entry.setAdded();
            beginChange();
            addEntry(destPath, entry, true);
        } else {
            File f = new File(sourceLocation);
            if (f.exists()) {
                IPath root = new Path(f.getAbsolutePath());
                int mode = 0;
                String owner = ROOT;
                String group = ROOT;
                String linkName = null;
                boolean linkToDir = false;
                int[] stats = Stat.lstat(root.toString());
                if (stats == null) {
                    fErrorHandler.addError(WRLinuxCoreMessages
                            .getString("FSLayoutManager.23")
                            + sourceLocation, false);
                    return;
                } else {
                    mode = stats[0];
                    // Only a real directory can be the top of an import; a symlink source is
                    // refused with an error.
                    if ((mode & FSEntry.S_IFMT) == FSEntry.S_IFLNK) {
                        fErrorHandler.addError(WRLinuxCoreMessages
                                .getString("FSLayoutManager.24")
                                + sourceLocation, true);
                        return;
                    }
                }
                int ownerId = stats[4];
                owner = User.getUserName(ownerId);
                int groupId = stats[5];
                group = User.getGroupName(groupId);

                // Keeps the source's last segment. Example: source /src/conf (2 segments) imported
                // to "/etc" gives the top entry /etc/conf; /src/conf/a.txt with its first segment
                // removed is conf/a.txt, and so becomes /etc/conf/a.txt.
                IPath fsPath = destPath.append(root.removeFirstSegments(root
                        .segmentCount() - 1));
                if (monitor != null) {
                    monitor.worked(1);
                }
                FSEntry entry = new FSEntry(fsPath.toString(), fAddedPkg, 0,
                        mode, f.length(), null, owner, group);
                entry.setAbsoluteSourceLocation(new Path(sourceLocation));
                entry.setAdded();
                // One beginChange before the first add covers the whole import, so a single undo
                // removes the whole tree.
                beginChange();
                addEntry(fsPath, entry, false);
                List<File> filesList = new ArrayList<File>();
                // The listing includes links to directories as entries but not their contents,
                // which matches how such a link is stored below.
                listDirTree(f, filesList);
                for (Iterator nextFile = filesList.iterator(); nextFile
                        .hasNext();) {
                    File file = (File) nextFile.next();
                    IPath p = new Path(file.getAbsolutePath());
                    mode = 0;
                    owner = ROOT;
                    group = ROOT;
                    linkName = null;
                    linkToDir = false;
                    stats = Stat.lstat(file.getAbsolutePath());
                    if (stats == null) {
                        fErrorHandler.addError(WRLinuxCoreMessages
                                .getString("FSLayoutManager.25")
                                + file.getAbsolutePath(), false);
                        continue;
                    } else {
                        mode = stats[0];
                        if ((mode & FSEntry.S_IFMT) == FSEntry.S_IFLNK) {
                            linkName = Stat.readlink(file.getAbsolutePath());
                            if (linkName == null) {
                                fErrorHandler
                                        .addError(
                                                WRLinuxCoreMessages
                                                        .getString("FSLayoutManager.26")
                                                        + file
                                                                .getAbsolutePath(),
                                                false);
                                continue;
                            }
                            try {
                                int[] linkStats = Stat.getStats(file
                                        .getAbsolutePath());
                                int linkMode = linkStats[0];
                                if ((linkMode & FSEntry.S_IFMT) == FSEntry.S_IFDIR) {
                                    linkToDir = true;
                                }
                            } catch (FileNotFoundException e) {

                            }
                        }

                    }
                    mode = stats[0];
                    ownerId = stats[4];
                    owner = User.getUserName(ownerId);
                    groupId = stats[5];
                    group = User.getGroupName(groupId);

                    // Same mapping as the top entry, e.g. /src/conf/sub/b becomes /etc/conf/sub/b.
                    fsPath = destPath.append(p.removeFirstSegments(root
                            .segmentCount() - 1));
                    FSEntry subEntry = null;
                    if (linkName != null) {
                        subEntry = new FSEntry(fsPath.toString(), fAddedPkg, 0,
                            mode, linkName.length(), linkName,
                            owner, group);
                        subEntry.setLinkToDir(linkToDir);
                    } else {
                        subEntry = new FSEntry(fsPath.toString(), fAddedPkg, 0,
                            mode, file.length(), null, owner, group);
                    }
                    subEntry.setAbsoluteSourceLocation(p);
                    subEntry.setAdded();
                    addEntry(fsPath, subEntry, false);
                    if (monitor != null) {
                        monitor.worked(1);
                        if (monitor.isCanceled()) {
                            break;
                        }
                    }
                }
            }
            // One pass over all links after the import, since every addEntry call above passed
            // callResolve false.
            resolveSymlinks();
        }
    }

    /**
     * Looks up the map chosen by getFSMap, so during an edit it sees the live state and after an
     * undo the restored one.
     */
    public FSEntry getEntryOfPath(String path) {
        return getFSMap().get(path);
    }

    /**
     * Fills the snapshot maps with copy() of each live entry and each hidden entry. Entries are
     * edited in place, so the snapshot needs its own objects for undoChange to bring back the
     * earlier values.
     */
    private void copyFS() {
        FSEntry entry;
        for (Iterator nextFile = fFSMapWithChange.values().iterator(); nextFile
                .hasNext();) {
            entry = (FSEntry) nextFile.next();
            fFSMapCopy.put(entry.getPath(), entry.copy());
        }

        // save hidden entries
        for (Iterator nextFile = fHiddenRemovedWithChange.values().iterator(); nextFile
                .hasNext();) {
            entry = (FSEntry) nextFile.next();
            fHiddenRemovedEntriesCopy.put(entry.getPath(), entry.copy());
        }
    }

    /**
     * Fills the live maps with copy() of each pristine entry, so edits to live entries leave
     * fFSMap as read from the packages, which resetEntry relies on.
     */
    private void copyFSChange() {
        FSEntry entry;
        for (Iterator nextFile = fFSMap.values().iterator(); nextFile.hasNext();) {
            entry = (FSEntry) nextFile.next();
            fFSMapWithChange.put(entry.getPath(), entry.copy());
        }

        // save hidden entries
        for (Iterator nextFile = fHiddenRemovedEntries.values().iterator(); nextFile
                .hasNext();) {
            entry = (FSEntry) nextFile.next();
            fHiddenRemovedWithChange.put(entry.getPath(), entry.copy());
        }

    }

    public boolean isModified() {
        return fIsModified;
    }

    public void resetModified() {
        fIsModified = false;
    }

    /**
     * Takes the undo snapshot on the first edit after a build, an endChange or an undoChange;
     * later calls do nothing until the change is ended or undone. Edit methods call it before
     * changing anything; removeFile and removeDir leave it to the caller when changeState is
     * false.
     */
    public void beginChange() {
        if (fIsModified == false) {
            fFSMapCopy = new HashMap<String, FSEntry>();
            fHiddenRemovedEntriesCopy = new HashMap<String, FSEntry>();
            copyFS();
            fIsModified = true;
            fSortedValuesList = null;
        }
    }

    /**
     * Starts the live maps from the pristine package map; it runs once per build, before the saved
     * change list is replayed.
     */
    private void beginChangeFile() {
        fFSMapWithChange = new HashMap<String, FSEntry>();
        fHiddenRemovedWithChange = new HashMap<String, FSEntry>();
        copyFSChange();
        fSortedValuesList = null;
    }

    /**
     * Ends an edit by writing the change list and then the touch profile to the package manager's
     * save directory. If either save fails it returns false and stays modified, so the caller can
     * retry or undo. On success the snapshot field is pointed at the live map, so getFSMap keeps
     * returning the same objects.
     */
    public boolean endChange(IProgressMonitor monitor, Object context) {
        if (fIsModified) {
            boolean saveOk = saveChangeFile(monitor, getChangeListFile(),
                    false, context);
            if (saveOk) {
                saveOk = saveProfileFile(monitor, getProfileListFile(), false,
                        context, FSEntry.TOUCH_TYPE_DEFAULT);
            }
            if (saveOk == false) {
                return false;
            }
            fFSMapCopy = fFSMapWithChange;
            fHiddenRemovedEntriesCopy = fHiddenRemovedWithChange;
            fIsModified = false;
            fSortedValuesList = null;
        }
        return true;
    }

    /**
     * Discards edits made since beginChange by making the snapshot the live map. Entry objects
     * obtained before the undo belong to the discarded map, so callers must look entries up again.
     * Does nothing when no edit is open.
     */
    public void undoChange() {
        if (fIsModified) {
            fIsModified = false;
            fFSMapWithChange = fFSMapCopy;
            fHiddenRemovedWithChange = fHiddenRemovedEntriesCopy;
            fFSMapCopy = null;
            fHiddenRemovedEntriesCopy = null;
            fSortedValuesList = null;
        }
    }

    /**
     * Chooses the map that all readers and edits use: the snapshot only when no edit is open and a
     * snapshot exists, otherwise the live map. After endChange both fields name the same map;
     * after undoChange the snapshot is null and the restored live map is used.
     */
    private Map<String, FSEntry> getFSMap() {
        if (fIsModified == false && fFSMapCopy != null) {
            return fFSMapCopy;
        } else {
            return fFSMapWithChange;
        }
    }

    private Map<String, FSEntry> getHiddenRemovedEntries() {
        if (fIsModified == false && fHiddenRemovedEntriesCopy != null) {
            return fHiddenRemovedEntriesCopy;
        } else {
            return fHiddenRemovedWithChange;
        }
    }

    /**
     * Sums getRealSize over the current map into four figures: added entries, removed entries,
     * touched entries, and a total of all entries minus the removed ones. An added entry never
     * counts as removed. Example: added 100, removed 50 and unchanged 30 give a total of 180 - 50
     * = 130.
     */
    public Map<String, Long> collectSizes() {
        FSEntry entry;
        long added = 0;
        long removed = 0;
        long rest = 0;
        long touched = 0;
        for (Iterator nextFile = getFSMap().values().iterator(); nextFile
                .hasNext();) {
            entry = (FSEntry) nextFile.next();
            long size = entry.getRealSize();
            if (entry.isAdded()) {
                added += size;
            } else if (entry.isRemoved()) {
                removed += size;
            }
            if (entry.isTouched()) {
                touched += size;
            }
            rest += size;
        }
        Map<String, Long> sizes = new HashMap<String, Long>();
        sizes.put(ADDED_SIZE, new Long(added));
        sizes.put(REMOVED_SIZE, new Long(removed));
        sizes.put(TOUCHED_SIZE, new Long(touched));
        sizes.put(TOTAL_SIZE, new Long(rest - removed));
        return sizes;
    }

    /**
     * Sum over all entries, removed ones included, unlike TOTAL_SIZE of collectSizes. The value is
     * cached, and only getTree resets the cache.
     */
    public long getTotalSize() {
        if (fTotalSize == -1) {
            FSEntry entry;
            long size = 0;
            for (Iterator nextFile = getFSMap().values().iterator(); nextFile
                    .hasNext();) {
                entry = (FSEntry) nextFile.next();
                size += entry.getRealSize();
            }
            fTotalSize = size;
        }
        return fTotalSize;
    }

    /**
     * Sizes of a selection. Each root object is expanded to its entries: a package node to all
     * files of its package, an entry or tree node to its subtree. The union is taken so
     * overlapping selections count once, and the four figures are summed as in collectSizes.
     * Objects of other types are ignored.
     */
    public Map<String, Long> collectTreeSizes(List<Object> rootEntries,
            Collection<FSEntry> filteredFiles) {
        FSEntry entry;
        long added = 0;
        long removed = 0;
        long rest = 0;
        long touched = 0;
        Collection<FSEntry> allEntries = new HashSet<FSEntry>();
        for (Iterator nextRootEntry = rootEntries.iterator(); nextRootEntry
                .hasNext();) {
            Object o = nextRootEntry.next();
            if (o instanceof FSTreePackageEntry) {
                FSTreePackageEntry treePackage = (FSTreePackageEntry) o;
                RPMPackage p = treePackage.getPackage();
                collectPackageTreeEntries(treePackage, allEntries, filteredFiles, p);
            } else if (o instanceof FSEntry) {
                entry = (FSEntry) o;
                collectTreeEntries(entry, allEntries, filteredFiles);
            } else if (o instanceof FSTreeEntry) {
                FSTreeEntry treeEntry = (FSTreeEntry) o;
                collectTreeEntries(treeEntry.getEntry(), allEntries,
                        filteredFiles);
            }
        }
        for (Iterator nextEntry = allEntries.iterator(); nextEntry.hasNext();) {
            entry = (FSEntry) nextEntry.next();
            long size = entry.getRealSize();
            if (entry.isAdded()) {
                added += size;
            } else if (entry.isRemoved()) {
                removed += size;
            }
            if (entry.isTouched()) {
                touched += size;
            }
            rest += size;
        }
        Map<String, Long> sizes = new HashMap<String, Long>();
        sizes.put(ADDED_SIZE, new Long(added));
        sizes.put(REMOVED_SIZE, new Long(removed));
        sizes.put(TOUCHED_SIZE, new Long(touched));
        sizes.put(TOTAL_SIZE, new Long(rest - removed));
        return sizes;
    }

    /**
     * Like collectTreeSizes, but every root is limited to package p, and a package node
     * contributes the files of p instead of those of its own package.
     */
    private Map<String, Long> collectTreeSizesWithPackageInternal(
            List<Object> rootEntries, Collection<FSEntry> filteredFiles, RPMPackage p) {
        FSEntry entry;
        long added = 0;
        long removed = 0;
        long rest = 0;
        long touched = 0;
        Collection<FSEntry> allEntries = new HashSet<FSEntry>();
        for (Iterator nextRootEntry = rootEntries.iterator(); nextRootEntry
                .hasNext();) {
            Object o = nextRootEntry.next();
            if (o instanceof FSTreePackageEntry) {
                FSTreePackageEntry treePackage = (FSTreePackageEntry) o;
                collectPackageTreeEntries(treePackage, allEntries, filteredFiles, p);
            } else if (o instanceof FSEntry) {
                entry = (FSEntry) o;
                collectTreeEntriesWithPackage(entry, allEntries, filteredFiles, p);
            } else if (o instanceof FSTreeEntry) {
                FSTreeEntry treeEntry = (FSTreeEntry) o;
                collectTreeEntriesWithPackage(treeEntry.getEntry(), allEntries, filteredFiles, p);
            }
        }
        for (Iterator nextEntry = allEntries.iterator(); nextEntry.hasNext();) {
            entry = (FSEntry) nextEntry.next();
            long size = entry.getRealSize();
            if (entry.isAdded()) {
                added += size;
            } else if (entry.isRemoved()) {
                removed += size;
            }
            if (entry.isTouched()) {
                touched += size;
            }
            rest += size;
        }
        Map<String, Long> sizes = new HashMap<String, Long>();
        sizes.put(ADDED_SIZE, new Long(added));
        sizes.put(REMOVED_SIZE, new Long(removed));
        sizes.put(TOUCHED_SIZE, new Long(touched));
        sizes.put(TOTAL_SIZE, new Long(rest - removed));
        return sizes;
    }

    /**
     * Removed entries cannot be modified; any other entry can.
     */
    public boolean checkModifyEntry(FSEntry destEntry) {
        if (destEntry.isRemoved()) {
            return false;
        }
        return true;
    }

    /**
     * Refuses the root and entries already removed.
     */
    public boolean checkRemove(FSEntry destEntry) {
        if (destEntry.getPath().equals(ROOT_PATH)) {
            return false;
        }
        if (destEntry.isRemoved()) {
            return false;
        }
        return true;
    }

    /**
     * Applies only the values that differ; perms of 0, a null owner or a null group mean "leave
     * unchanged". Returns whether anything changed. A removed entry is reported and left alone.
     */
    public boolean applyProperties(FSEntry destEntry, int perms, String owner,
            String group) {
        if (checkModifyEntry(destEntry) == false) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.27")
                    + destEntry.getPath(), true);
            return false;
        }
        boolean changed = false;
        if (perms != 0) {
            if (perms != destEntry.getPermissions()) {
                changePermissions(destEntry, perms);
                changed = true;
            }
        }
        if (owner != null) {
            if (!owner.equals(destEntry.getOwner())) {
                changeOwner(destEntry, owner);
                changed = true;
            }
        }
        if (group != null) {
            if (!group.equals(destEntry.getGroup())) {
                changeGroup(destEntry, group);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Applies the same properties to the entry and the entries beneath it. Removed entries are
     * skipped here before applyProperties is called, so they produce no error.
     */
    public void applyPropertiesRecursive(FSEntry destEntry, int perms,
            String owner, String group, Collection<FSEntry> filteredFiles) {
        Collection<FSEntry> allSubEntries = new HashSet<FSEntry>();
        collectTreeEntries(destEntry, allSubEntries, filteredFiles);
        FSEntry entry;
        for (Iterator nextEntry = allSubEntries.iterator(); nextEntry.hasNext();) {
            entry = (FSEntry) nextEntry.next();
            if (checkModifyEntry(entry) == false) {
                continue;
            }
            applyProperties(entry, perms, owner, group);
        }
    }

    /**
     * Refreshes link state for every link in the current map. A link is broken when its target
     * path cannot be resolved or has no entry, or when the target is removed and the link is not.
     * Otherwise the link is marked as a link to a directory if its target is a directory, or a
     * link already marked so.
     */
    private void resolveSymlinks() {
        FSEntry entry;
        for (Iterator nextFile = getFSMap().values().iterator(); nextFile
                .hasNext();) {
            entry = (FSEntry) nextFile.next();
            if (entry.isLink()) {
                String linkName = entry.getLinkName();
                if (linkName != null) {
                    IPath linkPath = entry.getLinkedPath();
                    IPath resolvedPath = resolveLink(linkPath);
                    if (resolvedPath != null) {
                        FSEntry linkEntry = getEntryOfPath(resolvedPath
                                .toString());
                        if (linkEntry != null) {
                            // A removed link to a removed target is not flagged as broken.
                            if (linkEntry.isRemoved()
                                    && entry.isRemoved() == false) {
                                entry.setBrokenLink(true);
                            } else {
                                entry.setBrokenLink(false);
                                if (linkEntry.isDir()) {
                                    entry.setLinkToDir(true);
                                } else {
                                    if (linkEntry.isLink()) {
                                        if (linkEntry.isLinkToDir()) {
                                            entry.setLinkToDir(true);
                                        }
                                    }
                                }
                            }
                        } else {
                            entry.setBrokenLink(true);
                        }
                    } else {
                        entry.setBrokenLink(true);
                    }
                }
            }
        }

    }

    private IPath resolveLink(IPath linkPath) {
        // A target that is itself in the map is returned unchanged without a walk, even if one of
        // its prefixes is a link.
        FSEntry linkEntry = getEntryOfPath(linkPath.toString());
        if (linkEntry != null)
            return linkPath;
        IPath resolvedPath = fRootPath;
        // Each prefix is looked up on the path resolved so far, starting with "/", so each one must
        // be an entry or the result is null. A prefix that is a link to a directory replaces
        // everything resolved so far. Example: with /lib linking to /usr/lib, /lib/libc.so resolves
        // to /usr/lib/libc.so.
        for (int i = 0; i < linkPath.segmentCount(); i++) {
            FSEntry partEntry = getEntryOfPath(resolvedPath.toString());
            if (partEntry == null) {
                return null;
            }
            if (partEntry.isLinkToDir()) {
                resolvedPath = partEntry.getLinkedPath().append(
                        linkPath.segment(i));
            } else {
                resolvedPath = resolvedPath.append(linkPath.segment(i));
            }
        }
        return resolvedPath;
    }

    /**
     * Returns the entries of the current map that FSEntry.matchFilter accepts for the given
     * filter, pattern, packages and modes.
     */
    public Set<FSEntry> getFilteredFiles(int filter, GlobMatcher matcher,
            Collection<RPMPackage> pkgList, int[] modes) {
        Set<FSEntry> files = new HashSet<FSEntry>();
        FSEntry entry;
        for (Iterator nextFile = getFSMap().values().iterator(); nextFile
                .hasNext();) {
            entry = (FSEntry) nextFile.next();
            if (entry.matchFilter(filter, matcher, pkgList, modes)) {
                files.add(entry);
            }
        }
        return files;
    }

    /**
     * Returns the values view of the current map, not a copy. A view obtained before undoChange
     * keeps showing the discarded map.
     */
    public Collection<FSEntry> getAllFiles() {
        return getFSMap().values();
    }

    /**
     * Groups entries by owning package. Added entries without a package fall under the added
     * pseudo-package. Other entries without a package, such as generated parent directories, are
     * grouped under a null key, which getPackageTree never reads.
     */
    private Map<RPMPackage, List<FSEntry>> buildPackageTree(
            Collection<FSEntry> files) {
        Map<RPMPackage, List<FSEntry>> pkgTree = new HashMap<RPMPackage, List<FSEntry>>();
        FSEntry entry;
        for (Iterator nextFile = files.iterator(); nextFile.hasNext();) {
            entry = (FSEntry) nextFile.next();
            RPMPackage p = entry.getPackage();
            if (p == null && entry.isAdded() == true)
                p = fAddedPkg;
            List<FSEntry> pkgFiles = pkgTree.get(p);
            if (pkgFiles == null) {
                pkgFiles = new ArrayList<FSEntry>();
                pkgFiles.add(entry);
                pkgTree.put(p, pkgFiles);
            } else {
                pkgFiles.add(entry);
            }
        }
        return pkgTree;
    }

    /**
     * Builds one tree per package that owns any of the files, in the order of the package list.
     * Each package tree is built the same way as getTree, with its own node map, and its root node
     * is tied to the package node.
     */
    public List<FSTreePackageEntry> getPackageTree(Collection<FSEntry> files) {
        Map<RPMPackage, List<FSEntry>> pkgTree = buildPackageTree(files);
        List<FSTreePackageEntry> rootNodes = new ArrayList<FSTreePackageEntry>();
        for (Iterator nextPkg = fPkgList.iterator(); nextPkg.hasNext();) {
            RPMPackage p = (RPMPackage) nextPkg.next();
            List<FSEntry> pkgFiles = pkgTree.get(p);
            if (pkgFiles == null) {
                continue;
            }
            FSTreePackageEntry pkgRootNode = new FSTreePackageEntry(p);
            rootNodes.add(pkgRootNode);
            // Ancestors come from the whole current map, so a package tree includes directories
            // owned by other packages or by none on the way to its own files.
            Collection<FSEntry> allNeededEntries = collectNeededEntries(pkgFiles);
            List<FSEntry> neededFiles = new ArrayList<FSEntry>(allNeededEntries);
            Collections.sort(neededFiles);
            FSTreeEntry rootNode = new FSTreeEntry(fRootEntry);
            rootNode.setPackageParent(pkgRootNode);
            HashMap<IPath, FSTreeEntry> dirNodes = new HashMap<IPath, FSTreeEntry>();
            dirNodes.put(fRootPath, rootNode);
            pkgRootNode.setRootNode(rootNode);

            FSEntry entry;
            for (Iterator nextFile = neededFiles.iterator(); nextFile.hasNext();) {
                boolean isDir = false;
                entry = (FSEntry) nextFile.next();
                String path = entry.getPath();
                if (entry == fRootEntry)
                    continue;
                if (entry.isDir()) {
                    isDir = true;
                }
                if (entry.isLink() && entry.isLinkToDir()) {
                    isDir = true;
                }

                IPath thisPath = new Path(path);
                IPath dir = thisPath;
                if (isDir == false) {
                    dir = thisPath.removeLastSegments(1);
                }
                FSTreeEntry foundEntry = dirNodes.get(dir);
                if (foundEntry != null) {
                    if (!foundEntry.getEntry().isLinkToDir()) {
                        if (isDir == false) {
                            foundEntry.addFile(entry);
                        }
                    }
                    continue;
                }
                FSTreeEntry actNode = rootNode;
                for (int i = 1, length = dir.segmentCount(); i <= length; i++) {
                    IPath dirPart = dir.uptoSegment(i);
                    foundEntry = dirNodes.get(dirPart);
                    if (foundEntry != null) {
                        actNode = foundEntry;
                        if (actNode.getEntry().isLinkToDir()) {
                            break;
                        }
                    } else {
                        FSTreeEntry newNode = new FSTreeEntry(entry);
                        actNode.addDir(newNode);
                        newNode.setParent(actNode);
                        dirNodes.put(dirPart, newNode);
                        actNode = newNode;
                    }
                }
                if (actNode != null) {
                    if (!actNode.getEntry().isLinkToDir()) {
                        if (isDir == false) {
                            actNode.addFile(entry);
                        }
                    }
                }
            }

            // Links are resolved within this package's tree only, so a link whose target has no
            // node in it stays empty.
            resolveSymlinksForTree(dirNodes);
        }
        return rootNodes;
    }

    public List<RPMPackage> getPackageList() {
        return fPkgList;
    }

    /**
     * Maps the entry's stored index back to the class string from the RPM headers; returns null
     * before the first build.
     */
    public String getFileType(FSEntry entry) {
        if (fFileTypeManager == null)
            return null;
        return fFileTypeManager.getFileType(entry.getFileType());
    }

    /**
     * Replays a change list onto the current map. Each element needs an absolute path and an
     * action; bad elements are reported and skipped, and actions other than the eight listed are
     * ignored. When importing, one snapshot is taken first so the import can be undone; during a
     * build the changes go straight into the live map. An exception is reported and ends the
     * replay, leaving earlier elements applied.
     */
    private void loadChangeFile(IProgressMonitor monitor,
            IPath changeListFilePath, boolean importFile) {
        File f = new File(changeListFilePath.toString());
        if (f.exists() == false) {
            return;
        }
        FSChangeFileParser parser = new FSChangeFileParser(f.getAbsolutePath());
        try {
            List<FSChangeElement> changeList = new ArrayList<FSChangeElement>();
            parser.loadFile(changeList);
            if (changeList.size() != 0) {
                if (importFile) {
                    beginChange();
                }
            }
            for (Iterator nextChange = changeList.iterator(); nextChange
                    .hasNext();) {
                FSChangeElement element = (FSChangeElement) nextChange.next();
                if (monitor != null) {
                    monitor.worked(1);
                    // A cancel returns at once, leaving the elements before it applied.
                    if (monitor.isCanceled()) {
                        return;
                    }
                }
                String path = element.getName();
                if (path == null) {
                    fErrorHandler.addError(WRLinuxCoreMessages
                            .getString("FSLayoutManager.28")
                            + element.toString(), false);
                    continue;
                }
                IPath p = new Path(path);
                if (p.isAbsolute() == false) {
                    fErrorHandler.addError(WRLinuxCoreMessages
                            .getString("FSLayoutManager.29")
                            + path, false);
                    continue;
                }
                String action = element.getAction();
                if (action == null) {
                    fErrorHandler.addError(WRLinuxCoreMessages
                            .getString("FSLayoutManager.30")
                            + path, false);
                    continue;
                }
                // Handlers report their own errors and return false; the result is not used, so
                // one bad element never stops the others.
                if (action.equals("chmod")) {
                    if (handleChmod(path, element) == false) {
                        // ignore error
                    }
                } else if (action.equals("delfile")) {
                    if (handleDelfile(monitor, path, element) == false) {
                        // ignore error
                    }
                } else if (action.equals("addfile")) {
                    if (handleAdd(path, element, false) == false) {
                        // ignore error
                    }
                } else if (action.equals("addbdev")) {
                    if (handleDevice(path, element, true) == false) {
                        // ignore error
                    }
                } else if (action.equals("addcdev")) {
                    if (handleDevice(path, element, false) == false) {
                        // ignore error
                    }
                } else if (action.equals("addpipe")) {
                    if (handleFifo(path, element) == false) {
                        // ignore error
                    }
                } else if (action.equals("addsymlink")) {
                    if (handleSymlink(path, element) == false) {
                        // ignore error
                    }
                } else if (action.equals("adddir")) {
                    if (handleAdd(path, element, true) == false) {
                        // ignore error
                    }
                }

            }
        } catch (Exception e) {
            fErrorHandler.addError(e.getMessage(), true);
        }
    }

    /**
     * Applies a chmod element to an existing entry that is not removed. The mode string, owner and
     * group are each applied only when present, and the entry is marked changed in every case.
     */
    private boolean handleChmod(String path, FSChangeElement element) {
        IPath p = getResolvedPath(path);
        if (p == null) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.38")
                    + path, false);
            return false;
        }
        path = p.toString();
        FSEntry entry = getFSMap().get(path);
        if (entry == null) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.31")
                    + path, false);
            return false;
        } else {
            if (checkModifyEntry(entry) == false) {
                fErrorHandler.addError(WRLinuxCoreMessages
                        .getString("FSLayoutManager.43")
                        + path, false);
                return false;
            }
            String umode = element.getUmode();
            if (umode != null) {
                entry.setPermissionsFromString(umode);
            }
            String uid = element.getUid();
            if (uid != null) {
                entry.setOwner(uid);
            }
            String gid = element.getGid();
            if (gid != null) {
                entry.setGroup(gid);
            }
            entry.setChanged();
        }
        return true;
    }

    /**
     * Removes the entry at the resolved path: a directory together with its whole subtree,
     * anything else on its own. No snapshot is taken and no links are resolved here; the caller
     * does both.
     */
    private boolean handleDelfile(IProgressMonitor monitor, String path,
            FSChangeElement element) {
        IPath p = getResolvedPath(path);
        if (p == null) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.38")
                    + path, false);
            return false;
        }
        path = p.toString();
        FSEntry entry = getFSMap().get(path);
        if (entry == null) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.34")
                    + path, false);
            return false;
        }
        if (checkRemove(entry) == false) {
            return false;
        }
        if (entry.isDir()) {
            removeDir(monitor, entry, false, false, null);
        } else {
            removeFile(entry, false, false);
        }
        return true;
    }

    /**
     * Creates an added file or directory entry from an element. A file needs a source. When
     * absent, the mode defaults to 0666 or 0777 and owner and group to root. A given source must
     * exist on the host, and the entry is put only after every check has passed.
     */
    private boolean handleAdd(String path, FSChangeElement element,
            boolean dir) {
        String source = element.getSource();
        if (dir == false && source == null) {
            fErrorHandler.addError(WRLinuxCoreMessages.getString(
                    "FSLayoutManager.36") + "addfile"
                    + WRLinuxCoreMessages.getString("FSLayoutManager.37")
                    + path, false);
            return false;
        }
        IPath p = getResolvedPath(path);
        if (p == null) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.38")
                    + path, false);
            return false;
        }
        path = p.toString();
        if (checkAddFileEntryInternal(path) == false) {
            fErrorHandler
                    .addError(
                            (dir ? "adddir"
                                    : "addfile")
                                    + " "
                                    + path
                                    + WRLinuxCoreMessages
                                            .getString("FSLayoutManager.0"),
                            false);
            return false;
        }

        // Only type bits are set here; permission bits come just below, from the element or the
        // defaults.
        FSEntry entry = new FSEntry(path, fAddedPkg, FSEntry.OPT_ADDED, dir ? FSEntry.S_IFDIR : FSEntry.S_IFREG,
                0, null, null, null);
        String umode = element.getUmode();
        if (umode != null) {
            entry.setPermissionsFromString(umode);
        } else {
            if (dir)
                entry.setPermissions(DEFAULT_DIR_PERMS);
            else
                entry.setPermissions(DEFAULT_FILE_PERMS);
        }
        String uid = element.getUid();
        if (uid == null)
            uid = ROOT;
        entry.setOwner(uid);

        String gid = element.getGid();
        if (gid == null)
            gid = ROOT;
        entry.setGroup(gid);
        String size = element.getSize();
        if (size != null) {
            // A non-numeric size throws out of this method and ends the whole replay in
            // loadChangeFile.
            entry.setSize(Long.parseLong(size));
        }
        if (source != null) {
            entry.setAbsoluteSourceLocation(new Path(source));
            File f = entry.getAbsoluteSourceLocation().toFile();
            if (f.exists() == false) {
                fErrorHandler.addError((dir ? "adddir"
                        : "addfile")
                        + " " + path + WRLinuxCoreMessages.getString(
                        "FSLayoutManager.2") + source, false);
                return false;
            }
        }
        addEntry(p, entry, false);
        return true;

    }

    /**
     * Creates an added block or character device from an element. The entry is put into the map
     * first and filled in afterwards; it is the same object, so the map holds the final values.
     * Major and minor numbers are set when present.
     */
    private boolean handleDevice(String path, FSChangeElement element,
            boolean block) {
        IPath p = getResolvedPath(path);
        if (p == null) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.38")
                    + path, false);
            return false;
        }
        path = p.toString();
        if (checkAddFileEntryInternal(path) == false) {
            fErrorHandler.addError(
                    (block ? "addbdev"
                            : "addcdev")
                            + " "
                            + path
                            + WRLinuxCoreMessages.getString("FSLayoutManager.3"),
                    false);
            return false;
        }
        FSEntry entry = new FSEntry(path, fAddedPkg, FSEntry.OPT_ADDED, block ? FSEntry.S_IFBLK
                : FSEntry.S_IFCHR, 0, null, null, null);
        addEntry(p, entry, false);
        String umode = element.getUmode();
        if (umode != null) {
            entry.setPermissionsFromString(umode);
        } else
            entry.setPermissions(DEFAULT_FILE_PERMS);
        String uid = element.getUid();
        if (uid == null)
            uid = ROOT;
        entry.setOwner(uid);

        String gid = element.getGid();
        if (gid == null)
            gid = ROOT;
        entry.setGroup(gid);
        String size = element.getSize();
        if (size != null) {
            entry.setSize(Long.parseLong(size));
        }
        String major = element.getMajor();
        if (major != null) {
            entry.setMajorNumber(Integer.parseInt(major));
        }
        String minor = element.getMinor();
        if (minor != null) {
            entry.setMinorNumber(Integer.parseInt(minor));
        }
        return true;
    }

    /**
     * Creates an added named pipe from an element, filled in the same way as a device.
     */
    private boolean handleFifo(String path, FSChangeElement element) {
        IPath p = getResolvedPath(path);
        if (p == null) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.38")
                    + path, false);
            return false;
        }
        path = p.toString();
        if (checkAddFileEntryInternal(path) == false) {
            fErrorHandler.addError("addpipe " + path
                    + WRLinuxCoreMessages.getString("FSLayoutManager.4"), false);
            return false;
        }
        FSEntry entry = new FSEntry(path, fAddedPkg, FSEntry.OPT_ADDED, FSEntry.S_IFIFO, 0, null, null,
                null);
        addEntry(p, entry, false);
        String umode = element.getUmode();
        if (umode != null) {
            entry.setPermissionsFromString(umode);
        } else
            entry.setPermissions(DEFAULT_FILE_PERMS);
        String uid = element.getUid();
        if (uid == null)
            uid = ROOT;
        entry.setOwner(uid);

        String gid = element.getGid();
        if (gid == null)
            gid = ROOT;
        entry.setGroup(gid);
        String size = element.getSize();
        if (size != null) {
            entry.setSize(Long.parseLong(size));
        }
        return true;
    }

    /**
     * Creates an added symlink. The element must carry a target, which becomes the link text;
     * permissions default to 0777, and owner and group to root.
     */
    private boolean handleSymlink(String path, FSChangeElement element) {
        IPath p = getResolvedPath(path);
        if (p == null) {
            fErrorHandler.addError(WRLinuxCoreMessages
                    .getString("FSLayoutManager.38")
                    + path, false);
            return false;
        }
        path = p.toString();
        if (checkAddFileEntryInternal(path) == false) {
            fErrorHandler.addError("addsymlink " + path
                    + WRLinuxCoreMessages.getString("FSLayoutManager.39"),
                    false);
            return false;
        }
        String target = element.getTarget();
        if (target == null) {
            fErrorHandler.addError(WRLinuxCoreMessages.getString("FSLayoutManager.50") + path, false);
            return false;
        }
        FSEntry entry = new FSEntry(path, fAddedPkg, FSEntry.OPT_ADDED, FSEntry.S_IFLNK, 0, null, null,
                null);
        addEntry(p, entry, false);
        String umode = element.getUmode();
        if (umode != null) {
            entry.setPermissionsFromString(umode);
        } else
            entry.setPermissions(DEFAULT_DIR_PERMS);
        String uid = element.getUid();
        if (uid == null)
            uid = ROOT;
        entry.setOwner(uid);

        String gid = element.getGid();
        if (gid == null)
            gid = ROOT;
        entry.setGroup(gid);
        String size = element.getSize();
        if (size != null) {
            entry.setSize(Long.parseLong(size));
        }
        entry.setLinkName(target);
        return true;
    }

    /**
     * Returns null when the package manager has no save directory.
     */
    private IPath getChangeListFile() {
        IPath rootDir = fPkgManager.getFilesystemSaveDir();
        if (rootDir != null)
            return rootDir.append(CHANGELIST_XML);
        return null;
    }

    private IPath getProfileListFile() {
        IPath rootDir = fPkgManager.getFilesystemSaveDir();
        if (rootDir != null)
            return rootDir.append(PROFILE_XML);
        return null;
    }

    /**
     * Serialises the edits of the current map as change elements and hands them to the parser.
     * Hidden entries come first as delfile, so on replay the package entry is marked removed
     * before the added entry takes its path; an add is only allowed onto a free or removed path.
     * Each entry, in sorted order, then gives at most one element: an add element by type for
     * added entries, delfile for removed ones and chmod for changed ones.
     */
    private boolean saveChangeFile(IProgressMonitor monitor,
            IPath changeListFilePath, boolean exportFile, Object context) {

        File f = new File(changeListFilePath.toString());
        FSChangeFileParser parser = new FSChangeFileParser(f.getAbsolutePath());
        List<FSChangeElement> changeList = new ArrayList<FSChangeElement>();
        if (getHiddenRemovedEntries().size() != 0) {
            List<FSEntry> files = new ArrayList<FSEntry>(
                    getHiddenRemovedEntries().values());
            Collections.sort(files);
            for (Iterator hiddenFile = files.iterator(); hiddenFile.hasNext();) {
                FSEntry entry = (FSEntry) hiddenFile.next();
                FSChangeElement changeElement = new FSChangeElement(
                        "delfile", entry.getPath(), null,
                        null, null, null, null, null, null, null, null);
                changeList.add(changeElement);
            }
        }

        List<FSEntry> files = new ArrayList<FSEntry>(getFSMap().values());
        Collections.sort(files);
        FSEntry entry;
        for (Iterator nextFile = files.iterator(); nextFile.hasNext();) {
            entry = (FSEntry) nextFile.next();
            if (monitor != null) {
                monitor.worked(1);
                if (monitor.isCanceled()) {
                    break;
                }
            }
            // Permissions are written in octal without a prefix, e.g. 420 becomes "644", and sizes
            // in decimal. An added entry that is not a directory, link, device, pipe or regular
            // file produces no element.
            if (entry.isAdded()) {
                if (entry.isDir()) {
                    FSChangeElement changeElement = new FSChangeElement(
                            "adddir", entry.getPath(), null,
                            null, entry.getOwner(), entry.getGroup(),
                            entry.getAbsoluteSourceLocation() != null ? entry.getAbsoluteSourceLocation().toOSString()
                                    : null, Integer.toOctalString(entry
                                    .getPermissions()), Long.toString(entry
                                    .getSize()), null, null);
                    changeList.add(changeElement);
                } else {
                    if (entry.isLink()) {
                        FSChangeElement changeElement = new FSChangeElement(
                                "addsymlink", entry.getPath(),
                                null, null, entry.getOwner(), entry.getGroup(),
                                null, Integer.toOctalString(entry
                                        .getPermissions()), Long.toString(entry
                                        .getSize()), entry.getLinkName(), null);
                        changeList.add(changeElement);
                    } else {
                        if (entry.isBlockDevice()) {
                            // The third and fourth arguments carry the major and minor numbers.
                            // Directories and files use the seventh for the source location, and
                            // links use the tenth for the link text.
                            FSChangeElement changeElement = new FSChangeElement(
                                    "addbdev", entry
                                            .getPath(), Integer.toString(entry
                                            .getMajorNumber()), Integer
                                            .toString(entry.getMinorNumber()),
                                    entry.getOwner(), entry.getGroup(), null,
                                    Integer.toOctalString(entry.getPermissions()),
                                    Long.toString(entry.getSize()), null, null);
                            changeList.add(changeElement);
                        } else {
                            if (entry.isCharDevice()) {
                                FSChangeElement changeElement = new FSChangeElement(
                                        "addcdev", entry
                                                .getPath(), Integer
                                                .toString(entry
                                                        .getMajorNumber()),
                                        Integer.toString(entry
                                                .getMinorNumber()), entry
                                                .getOwner(), entry.getGroup(),
                                        null, Integer.toOctalString(entry
                                                .getPermissions()), Long
                                                .toString(entry.getSize()),
                                        null, null);
                                changeList.add(changeElement);
                            } else {
                                if (entry.isFifo()) {
                                    FSChangeElement changeElement = new FSChangeElement(
                                            "addpipe", entry
                                                    .getPath(), null, null,
                                            entry.getOwner(),
                                            entry.getGroup(), null, Integer
                                                    .toOctalString(entry
                                                            .getPermissions()),
                                            Long.toString(entry.getSize()),
                                            null, null);
                                    changeList.add(changeElement);
                                } else if (entry.isFile()) {
                                    FSChangeElement changeElement = new FSChangeElement(
                                            "addfile", entry
                                                    .getPath(), null, null,
                                            entry.getOwner(), entry.getGroup(),
                                            entry.getAbsoluteSourceLocation().toOSString(),
                                            Integer.toOctalString(entry
                                                    .getPermissions()), Long
                                                    .toString(entry.getSize()),
                                            null, null);
                                    changeList.add(changeElement);
                                }
                            }
                        }
                    }
                }
            } else if (entry.isRemoved()) {
                // Only the path is written; replay finds the entry by path and marks it removed
                // again.
                FSChangeElement changeElement = new FSChangeElement(
                        "delfile", entry.getPath(), null,
                        null, null, null, null, null, null, null, null);
                changeList.add(changeElement);

            } else if (entry.isChanged()) {
                FSChangeElement changeElement = new FSChangeElement(
                        "chmod", entry.getPath(), null, null,
                        entry.getOwner(), entry.getGroup(), null, Integer
                                .toOctalString(entry.getPermissions()), null,
                        null, null);
                changeList.add(changeElement);
            }
        }
        try {
            // Exceptions from the parser become errors and a false result.
            return parser.saveFile(changeList, exportFile, context);
        } catch (Exception e) {
            fErrorHandler.addError(e.getMessage(), true);
        }
        return false;
    }

    /**
     * Undoes, as one change, the edits to the entry and the entries below it. Removed and touched
     * entries are reset in place. A changed entry is replaced in the current map by a copy of its
     * pristine package entry, so the object the caller holds is no longer in the map. Changed
     * entries with no pristine counterpart, such as added ones, stay as they are.
     */
    public void resetEntryRecursive(FSEntry entry, Collection<FSEntry> filteredFiles) {
        beginChange();
        Collection<FSEntry> allSubEntries = new HashSet<FSEntry>();
        collectTreeEntries(entry, allSubEntries, filteredFiles);
        FSEntry e;
        for (Iterator nextEntry = allSubEntries.iterator(); nextEntry.hasNext();) {
            e = (FSEntry) nextEntry.next();
            if (e.isRemoved()) {
                e.reset();
            } else if (e.isChanged()) {
                FSEntry orig = fFSMap.get(e.getPath());
                if (orig != null) {
                    getFSMap().put(e.getPath(), orig.copy());
                    fSortedValuesList = null;
                }

            } else if (e.isTouched()) {
                e.reset();
            }
        }
        resolveSymlinks();
    }

    /**
     * Single-entry form of resetEntryRecursive, with the same three cases.
     */
    public void resetEntry(FSEntry entry) {
        beginChange();
        if (entry.isRemoved()) {
            entry.reset();
        } else if (entry.isChanged()) {
            FSEntry orig = fFSMap.get(entry.getPath());
            if (orig != null) {
                getFSMap().put(entry.getPath(), orig.copy());
                fSortedValuesList = null;
            }
        } else if (entry.isTouched()) {
            entry.reset();
        }
        resolveSymlinks();
    }

    /**
     * Rebuilt on demand after any code path sets it to null. Sorting uses FSEntry's natural order,
     * which the binarySearch calls in the collect methods also depend on.
     */
    private List<FSEntry> getSortedValuesList() {
        if (fSortedValuesList == null) {
            fSortedValuesList = new ArrayList<FSEntry>();
            fSortedValuesList.addAll(getFSMap().values());
            Collections.sort(fSortedValuesList);
        }
        return fSortedValuesList;
    }

    /**
     * Imports a change list from any file as one undoable change and resolves links afterwards;
     * unlike a build, the result stays marked modified.
     */
    public void importChangeListFile(IProgressMonitor monitor, String file) {
        loadChangeFile(monitor, new Path(file), true);
        resolveSymlinks();
    }

    /**
     * Writes the current edits to the given file in export mode; errors go to the error handler.
     */
    public void exportChangeListFile(IProgressMonitor monitor, String file, Object context) {
        saveChangeFile(monitor, new Path(file), true, context);
    }

    /**
     * Only regular files can be opened.
     */
    public boolean checkOpen(FSEntry entry) {
        if (entry.isFile()) {
            return true;
        }
        return false;
    }

    public IPath getLocalFSConfigRoot() {
        return fPkgManager.getLocalFSConfigRoot();
    }

    public IPath getLocalDistRoot() {
        return fPkgManager.getLocalDistRoot();
    }

    /**
     * Maps the entry's path below the local config root, e.g. /etc/passwd to <root>/etc/passwd.
     * Returns null when that root directory does not exist on the host.
     */
    public IPath getLocalFSConfigLocation(FSEntry entry) {
        IPath path = new Path(entry.getPath());
        IPath relPath = path.makeRelative();
        IPath rootPath = getLocalFSConfigRoot();
        if (rootPath.toFile().exists()) {
            return rootPath.append(relPath);
        }
        return null;
    }

    /**
     * Same mapping, below the local dist root.
     */
    public IPath getLocalDistLocation(FSEntry entry) {
        IPath path = new Path(entry.getPath());
        IPath relPath = path.makeRelative();
        IPath rootPath = getLocalDistRoot();
        if (rootPath.toFile().exists()) {
            return rootPath.append(relPath);
        }
        return null;
    }

    /**
     * Gives an entry a writable local config copy. When the dist root holds a file for the entry,
     * that file is copied to the config location, parent directories are created, and the copy is
     * made writable. cloneEntryPermissions then marks the entry changed with its current mode,
     * owner and group, so the next endChange writes a chmod element for it. Returns the config
     * path, or null when no copy was made.
     */
    public IPath copyEntryToLocalFSConfigLocation(FSEntry entry) throws IOException {
        if (isFileInLocalDistLocation(entry)) {
            IPath path = getLocalFSConfigLocation(entry);
            IPath distPath = getLocalDistLocation(entry);
            if (path == null || distPath == null) {
                fErrorHandler.addError(WRLinuxCoreMessages.getString("FSLayoutManager.65") + getLocalFSConfigRoot().toString(), false);
                return null;
            }
            IPath parent = path.removeLastSegments(1);
            if (parent.toFile().exists() == false) {
                if (parent.toFile().mkdirs() == false) {
                    fErrorHandler.addError(WRLinuxCoreMessages
                            .getString("FSLayoutManager.53")
                            + parent, false);
                    return null;
                }
            }
            FileUtilities.copyFile(distPath.toFile(), path.toFile());
            FileUtilities.setWritable(path.toString());
            cloneEntryPermissions(entry);
            return path;
        }
        return null;
    }

    /**
     * Deletes the local config copy of a regular-file entry if one exists; a failed delete is
     * reported.
     */
    public void deleteLocalFSConfigLocation(FSEntry entry) {
        if (entry.isFile()) {
            IPath source = getLocalFSConfigLocation(entry);
            if (source != null) {
                File f = source.toFile();
                if (f == null || f.exists() == false) {
                    return;
                } else {
                    if (f.delete() == false) {
                        fErrorHandler.addError((WRLinuxCoreMessages
                                .getString("FSLayoutManager.59")
                                + source), false);
                    }
                }
            }
        }
    }

    /**
     * True only for a regular-file entry whose local config copy exists on the host.
     */
    public boolean isFileInLocalFSLocation(FSEntry entry) {
        if (entry.isFile()) {
            IPath source = getLocalFSConfigLocation(entry);
            if (source != null) {
                File f = source.toFile();
                if (f == null || f.exists() == false) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isFileInLocalDistLocation(FSEntry entry) {
        if (entry.isFile()) {
            IPath source = getLocalDistLocation(entry);
            if (source != null) {
                File f = source.toFile();
                if (f == null || f.exists() == false) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null for the root, and for an entry whose parent path has no entry.
     */
    public FSEntry getParentEntry(FSEntry entry) {
        IPath path = new Path(entry.getPath());
        if (path.equals(fRootPath)) {
            return null;
        }
        IPath parentPath = path.removeLastSegments(1);
        return getEntryOfPath(parentPath.toString());
    }

    /**
     * Reads a touch profile and marks each listed entry touched with the default type; only
     * "touched" elements are acted on. Validation, cancel and error handling match loadChangeFile.
     */
    private void loadProfileFile(IProgressMonitor monitor, IPath profileFilePath, boolean importFile) {
        File f = new File(profileFilePath.toString());
        if (f.exists() == false) {
            return;
        }

        FSChangeFileParser parser = new FSChangeFileParser(f.getAbsolutePath());
        try {
            List<FSChangeElement> touchedList = new ArrayList<FSChangeElement>();
            parser.loadFile(touchedList);
            if (touchedList.size() != 0) {
                if (importFile) {
                    beginChange();
                }

            }
            for (Iterator nextChange = touchedList.iterator(); nextChange.hasNext();) {
                FSChangeElement element = (FSChangeElement) nextChange.next();
                if (monitor != null) {
                    monitor.worked(1);
                    if (monitor.isCanceled()) {
                        return;
                    }
                }
                String path = element.getName();
                if (path == null) {
                    fErrorHandler.addError(WRLinuxCoreMessages.getString("FSLayoutManager.28") + element.toString(), false);
                    continue;
                }
                IPath p = new Path(path);
                if (p.isAbsolute() == false) {
                    fErrorHandler.addError(WRLinuxCoreMessages.getString("FSLayoutManager.29") + path, false);
                    continue;
                }
                String action = element.getAction();
                if (action == null) {
                    fErrorHandler.addError(WRLinuxCoreMessages.getString("FSLayoutManager.30") + path, false);
                    continue;
                }
                if (action.equals("touched")) {
                    if (handleTouch(path, element, FSEntry.TOUCH_TYPE_DEFAULT) == false) {
                    }
                }
            }
        } catch (Exception e) {
            fErrorHandler.addError(e.getMessage(), true);
        }
    }

    /**
     * Marks an existing entry that is not removed as touched with touchType, after resolving the
     * path through a link to a directory.
     */
    private boolean handleTouch(String path, FSChangeElement element, int touchType) {
        IPath p = getResolvedPath(path);
        if (p == null) {
            fErrorHandler.addError(WRLinuxCoreMessages.getString("FSLayoutManager.38") + path, false);
            return false;
        }
        path = p.toString();
        FSEntry entry = getFSMap().get(path);
        if (entry == null) {
            fErrorHandler.addError(WRLinuxCoreMessages.getString("FSLayoutManager.51") + path, false);
            return false;
        } else {
            if (entry.isRemoved()) {
                fErrorHandler.addError(WRLinuxCoreMessages.getString("FSLayoutManager.52") + path, false);
                return false;
            }
        }
        entry.setTouched(true, touchType);
        return true;
    }

    /**
     * Unlike importChangeListFile, no link resolution follows, since touching changes no link.
     */
    public void importProfileDataFile(IProgressMonitor monitor, String file) {
        loadProfileFile(monitor, new Path(file), true);
    }

    /**
     * Writes one "touched" element per entry touched with touchType, in sorted order. Returns
     * false only when the parser throws.
     */
    private boolean saveProfileFile(IProgressMonitor monitor, IPath profileFilePath,
            boolean exportFile, Object context, int touchType) {
        File f = new File(profileFilePath.toString());
        FSChangeFileParser parser = new FSChangeFileParser(f.getAbsolutePath());
        List<FSChangeElement> touchedList = new ArrayList<FSChangeElement>();
        List<FSEntry> files = new ArrayList<FSEntry>(getFSMap().values());
        Collections.sort(files);
        FSEntry entry;
        for (Iterator nextFile = files.iterator(); nextFile.hasNext();) {
            entry = (FSEntry) nextFile.next();
            if (monitor != null) {
                monitor.worked(1);
                if (monitor.isCanceled()) {
                    break;
                }
            }
            if (entry.isTouched() && entry.getTouchType() == touchType) {
                String touchTypeString = null;
                FSChangeElement changeElement = new FSChangeElement("touched", entry.getPath(), null, null, null, null, null, null, null, null, touchTypeString);
                touchedList.add(changeElement);
            }
        }

        try {
            // Outside export mode the file is written even when no entry is touched.
            if (!exportFile) {
                parser.saveFile(touchedList, exportFile, context);
            } else {
                // an empty export writes no file
                if (touchedList.size() != 0) {
                    parser.saveFile(touchedList, exportFile, context);
                }
            }
            return true;
        } catch (Exception e) {
            fErrorHandler.addError(e.getMessage(), true);
        }
        return false;
    }

    public void exportProfileFile(IProgressMonitor monitor, String file,
            Object context) {
        saveProfileFile(monitor, new Path(file), true, context, FSEntry.TOUCH_TYPE_DEFAULT);
    }

    /**
     * Removed entries cannot be touched; the call is then ignored without an error.
     */
    public void touchEntry(FSEntry entry, int touchType) {
        if (entry.isRemoved()) {
            return ;
        }
        beginChange();
        entry.setTouched(true, touchType);
    }

    /**
     * Touches the entry and its subtree, skipping removed entries. beginChange runs even when
     * nothing ends up touched.
     */
    public void touchEntryRecursive(FSEntry entry, Collection<FSEntry> filteredFiles, int touchType) {
        beginChange();
        Collection<FSEntry> allSubEntries = new HashSet<FSEntry>();
        collectTreeEntries(entry, allSubEntries, filteredFiles);
        FSEntry e;
        for (Iterator nextEntry = allSubEntries.iterator(); nextEntry.hasNext();) {
            e = (FSEntry) nextEntry.next();
            if (e.isRemoved()) {
                continue;
            }
            e.setTouched(true, touchType);
        }
    }

    public void importTouchDataFile(IProgressMonitor monitor, String file, boolean readOnly) {
        importTouchFile(monitor, new Path(file), readOnly);
    }

    /**
     * Reads the file as loadProfileFile does. With readOnly true no snapshot is taken, so the
     * touches go into the current map without opening an edit, and this call does not set
     * isModified.
     */
    private void importTouchFile(IProgressMonitor monitor, IPath touchFilePath, boolean readOnly) {
        File f = new File(touchFilePath.toString());
        if (f.exists() == false) {
            return;
        }

        FSChangeFileParser parser = new FSChangeFileParser(f.getAbsolutePath());
        try {
            List<FSChangeElement> touchedList = new ArrayList<FSChangeElement>();
            parser.loadFile(touchedList);
            if (touchedList.size() != 0) {
                if (readOnly == false) {
                    beginChange();
                }
            }
            for (Iterator nextChange = touchedList.iterator(); nextChange.hasNext();) {
                FSChangeElement element = (FSChangeElement) nextChange.next();
                if (monitor != null) {
                    monitor.worked(1);
                    if (monitor.isCanceled()) {
                        return;
                    }
                }
                String path = element.getName();
                if (path == null) {
                    fErrorHandler.addError(WRLinuxCoreMessages.getString("FSLayoutManager.28") + element.toString(), false);
                    continue;
                }
                IPath p = new Path(path);
                if (p.isAbsolute() == false) {
                    fErrorHandler.addError(WRLinuxCoreMessages.getString("FSLayoutManager.29") + path, false);
                    continue;
                }
                String action = element.getAction();
                if (action == null) {
                    fErrorHandler.addError(WRLinuxCoreMessages.getString("FSLayoutManager.30") + path, false);
                    continue;
                }
                if (action.equals("touched")) {
                    if (handleTouch(path, element, FSEntry.TOUCH_TYPE_DEFAULT) == false) {
                    }
                }
            }
        } catch (Exception e) {
            fErrorHandler.addError(e.getMessage(), true);
        }

    }

    /**
     * Answers from the node's cache when it is filled; otherwise scans the node's subtree in the
     * current map and stores the answer on the node.
     */
    public boolean containsTouchedChild(FSTreeEntry entry) {
        if (entry.isTouchedChildCached()) {
            return entry.containsTouchedChild();
        }
        Collection<FSEntry> allSubEntries = new HashSet<FSEntry>();
        collectTreeEntries(entry.getEntry(), allSubEntries, null);
        FSEntry e;
        for (Iterator nextEntry = allSubEntries.iterator(); nextEntry.hasNext();) {
            e = (FSEntry) nextEntry.next();
            if (e.isTouched()) {
                entry.setContainsTouchedChild(true);
                return true;
            }
        }
        entry.setContainsTouchedChild(false);
        return false;
    }

    /**
     * Returns the entry followed by its ancestors up to the root, nearest first; e.g. /usr/lib/x
     * gives x, /usr/lib, /usr and /. The chain stops early at the first ancestor missing from the
     * map.
     */
    public List<FSEntry> getEntryTree(FSEntry entry) {
        List<FSEntry> entryTree = new ArrayList<FSEntry>();
        entryTree.add(entry);
        FSEntry parent = getParentEntry(entry);
        if (parent != null) {
            entryTree.add(parent);
        }
        while (parent != null) {
            parent = getParentEntry(parent);
            if (parent != null) {
                entryTree.add(parent);
            }
        }
        return entryTree;
    }

    /**
     * Copies the mode, owner and group of a host file into the entry as one change; returns with
     * no change when lstat fails. The full mode from lstat, type bits included, is passed to
     * chmod.
     */
    public void updateEntry(FSEntry entry, IPath fullPath) {
        int mode = 0;
        String owner = ROOT;
        String group = ROOT;
        int[] stats = Stat.lstat(fullPath.toString());
        if (stats == null)
            return;
        mode = stats[0];

        int ownerId = stats[4];
        owner = User.getUserName(ownerId);
        int groupId = stats[5];
        group = User.getGroupName(groupId);

        chmod(entry, mode);
        changeGroup(entry, group);
        changeOwner(entry, owner);
    }

    /**
     * Re-applies the entry's own mode, group and owner. The values stay the same, but an edit is
     * opened and the entry is marked changed.
     */
    public void cloneEntryPermissions(FSEntry entry) {
        chmod(entry, entry.getMode());
        changeGroup(entry, entry.getGroup());
        changeOwner(entry, entry.getOwner());
    }

    /**
     * Size in units of 1024 bytes by integer division, cached on the tree node. A node without
     * children takes its own entry's size; any other node sums its subtree through
     * collectTreeSizes, removed entries excluded. Example: 5000 bytes give 4.
     */
    public long getFolderSize(FSTreeEntry entry) {
        if (entry.getFolderSize() != -1) {
            return entry.getFolderSize();
        }
        if (entry.hasChildren() == false) {
            long totalVal = entry.getEntry().getRealSize() / 1024;
            entry.setFolderSize(totalVal);
            return totalVal;
        } else {
            Map<String, Long> sizes = null;
            List<Object> rootEntries = new ArrayList<Object>();
            rootEntries.add(entry);
            sizes = collectTreeSizes(rootEntries, null);
            if (sizes != null) {
                long totalVal = sizes.get(
                        FSLayoutManager.TOTAL_SIZE).longValue()
                        / 1024;
                entry.setFolderSize(totalVal);
                return totalVal;
            }
        }
        return -1;
    }

    /**
     * Subtree size limited to the package of the node's tree, in units of 1024 bytes; -1 when the
     * node belongs to no package. Unlike getFolderSize, the result is not cached.
     */
    public long getFolderSizeWithPackage(FSTreeEntry entry) {
        if (entry.getRootPackage() == null) {
            return -1;
        }
        FSTreePackageEntry rootPackage = entry.getRootPackage();
        if (rootPackage != null) {
            RPMPackage p = rootPackage.getPackage();
            if (p == null) {
                return -1;
            }
            Map<String, Long> sizes = null;
            List<Object> rootEntries = new ArrayList<Object>();
            rootEntries.add(entry);
            sizes = collectTreeSizesWithPackageInternal(rootEntries,
                    null, p);
            if (sizes != null) {
                return sizes.get(
                        FSLayoutManager.TOTAL_SIZE).longValue()
                        / 1024;
            }
        }
        return -1;
    }

    /**
     * Only a single root is limited to its package; more than one root falls back to
     * collectTreeSizes. Returns null when no package can be found from the root.
     */
    public Map<String, Long> collectTreeSizesWithPackage(
            List<Object> rootEntries,
            Collection<FSEntry> filteredFiles) {
        if (rootEntries.size() != 1) {
            return collectTreeSizes(rootEntries, filteredFiles);
        }
        RPMPackage p = null;
        Object o = rootEntries.get(0);
        if (o instanceof FSTreeEntry) {
            FSTreeEntry entry = (FSTreeEntry) o;
            FSTreePackageEntry packageEntry = entry
                    .getRootPackage();
            if (packageEntry == null) {
                return null;
            }
            p = packageEntry.getPackage();
        } else if (o instanceof FSEntry) {
            FSEntry entry = (FSEntry) o;
            p = entry.getPackage();
        } else if (o instanceof FSTreePackageEntry) {
            FSTreePackageEntry entry = (FSTreePackageEntry) o;
            p = entry.getPackage();
        }
        if (p == null) {
            return null;
        }

        return collectTreeSizesWithPackageInternal(rootEntries, filteredFiles,
                p);
    }

    /**
     * Size of all files owned by the node's package, in units of 1024 bytes, cached on the node.
     */
    public long getPackageSize(FSTreePackageEntry entry) {
        if (entry.getPackageSize() != -1) {
            return entry.getPackageSize();
        } else {
            Map<String, Long> sizes = null;
            List<Object> rootEntries = new ArrayList<Object>();
            rootEntries.add(entry);
            sizes = collectTreeSizes(rootEntries, null);
            if (sizes != null) {
                long packageSize = sizes.get(
                        FSLayoutManager.TOTAL_SIZE).longValue()
                        / 1024;
                entry.setPackageSize(packageSize);
                return packageSize;
            }
        }
        return -1;
    }

    /**
     * Builds a text from a message fragment for each non-zero value: the size of the whole
     * filesystem, then the selection's total, added, removed and touched sizes, each divided by
     * 1024. Returns null when every value is zero.
     */
    public String getStyledEntryTreeSizes(List<Object> rootEntries) {
        String msg = "";
        // getTotalSize includes removed entries, while the selection total below excludes them.
        long totalVal = getTotalSize();
        if (totalVal != 0) {
            msg += WRLinuxCoreMessages.getString("FSLayoutManager.54")
                    + Long.toString(totalVal / 1024);
        }
        Map<String, Long> sizes = null;
        sizes = collectTreeSizes(rootEntries, null);
        if (sizes != null) {
            long total = sizes.get(
                    FSLayoutManager.TOTAL_SIZE).longValue();
            long added = sizes.get(
                    FSLayoutManager.ADDED_SIZE).longValue();
            long removed = sizes.get(
                    FSLayoutManager.REMOVED_SIZE).longValue();
            long touched = sizes.get(
                    FSLayoutManager.TOUCHED_SIZE).longValue();
            if (total != 0) {
                msg += WRLinuxCoreMessages.getString("FSLayoutManager.55")
                        + Long.toString(total / 1024);
            }
            if (added != 0) {
                msg += WRLinuxCoreMessages.getString("FSLayoutManager.56")
                        + Long.toString(added / 1024);
            }
            if (removed != 0) {
                msg += WRLinuxCoreMessages.getString("FSLayoutManager.57")
                        + Long.toString(removed / 1024);
            }
            if (touched != 0) {
                msg += WRLinuxCoreMessages.getString("FSLayoutManager.58")
                        + Long.toString(touched / 1024);
            }
            if (msg.length() != 0) {
                return msg;
            }
        }
        return null;
    }

    /**
     * Package-limited form of getStyledEntryTreeSizes, for exactly one root; returns null for more
     * roots or when no package is found.
     */
    public String getStyledEntryTreeSizesWithPackage(
            List<Object> rootEntries) {
        if (rootEntries.size() != 1) {
            return null;
        }
        RPMPackage p = null;
        Object o = rootEntries.get(0);
        if (o instanceof FSTreeEntry) {
            FSTreeEntry entry = (FSTreeEntry) o;
            FSTreePackageEntry packageEntry = entry
                    .getRootPackage();
            if (packageEntry == null) {
                return null;
            }
            p = packageEntry.getPackage();
        } else if (o instanceof FSEntry) {
            FSEntry entry = (FSEntry) o;
            p = entry.getPackage();
        } else if (o instanceof FSTreePackageEntry) {
            FSTreePackageEntry entry = (FSTreePackageEntry) o;
            p = entry.getPackage();
        }
        if (p == null) {
            return null;
        }
        String msg = "";
        long totalVal = getTotalSize();
        if (totalVal != 0) {
            msg +=  WRLinuxCoreMessages.getString("FSLayoutManager.60")
                    + Long.toString(totalVal / 1024);
        }
        Map<String, Long> sizes = null;
        sizes = collectTreeSizesWithPackageInternal(rootEntries, null, p);
        if (sizes != null) {
            long total = sizes.get(
                    FSLayoutManager.TOTAL_SIZE).longValue();
            long added = sizes.get(
                    FSLayoutManager.ADDED_SIZE).longValue();
            long removed = sizes.get(
                    FSLayoutManager.REMOVED_SIZE).longValue();
            long touched = sizes.get(
                    FSLayoutManager.TOUCHED_SIZE).longValue();
            if (total != 0) {
                msg += WRLinuxCoreMessages.getString("FSLayoutManager.61")
                        + Long.toString(total / 1024);
            }
            if (added != 0) {
                msg += WRLinuxCoreMessages.getString("FSLayoutManager.62")
                        + Long.toString(added / 1024);
            }
            if (removed != 0) {
                msg += WRLinuxCoreMessages.getString("FSLayoutManager.63")
                        + Long.toString(removed / 1024);
            }
            if (touched != 0) {
                msg += WRLinuxCoreMessages.getString("FSLayoutManager.64")
                        + Long.toString(touched / 1024);
            }
            if (msg.length() != 0) {
                return msg;
            }
        }
        return null;
    }

    /**
     * Null before the first buildFS.
     */
    public FSEntry getRootEntry() {
        return fRootEntry;
    }
}
