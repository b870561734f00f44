/*
 * Models one file-system entry as a path, a POSIX-style mode word, a size, owner and group, a link
 * target, device numbers and a bit set of change flags, attached to an RPM package or marked as
 * coming from the fs directory. The type and permission tests all read the S_IF* fields of fMode,
 * while the added, removed, changed, broken-link and touched tests read fFlags. Display methods
 * build their labels from these tests, and matchFilter chains the flag, glob, package and mode
 * checks to decide visibility. Identity and hashing use the path alone.
 */
package com.belretec.wrlinux.core.fs;

import com.belretec.runtime.utils.GlobMatcher;
import com.belretec.wrlinux.core.rpm.RPMPackage;

import java.util.Collection;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class FSEntry implements Comparable<Object>{
	
	private String fPath;
	private RPMPackage fPackage;
	/**
	 * Bit set of the OPT_* values below; isModified treats any set bit as a modification.
	 */
	private int fFlags;
	public final static int OPT_ADDED = 0x1 << 0;
	public final static int OPT_REMOVED = 0x1 <<1;
	public final static int OPT_CHANGED = 0x1 <<2;
	public final static int OPT_BROKEN_LINK = 0x1 <<3;
	public final static int OPT_NOT_TOUCHED = 0x1 <<4;
	public final static int OPT_TOUCHED = 0x1 <<5;
	/**
	 * The touch type is kept apart from fFlags, and a non-default value widens the touched test in
	 * matchFilter to bit OPT_TOUCHED shifted left by this value.
	 */
	private int fTouchType = FSEntry.TOUCH_TYPE_DEFAULT;
	public final static int TOUCH_TYPE_DEFAULT = 0;
	public final static int S_IFMT 		= 0170000; /* type of file */
	public final static int S_IFSOCK 	= 0140000; /* socket */
	public final static int S_IFLNK	 	= 0120000; /* symbolic link */
	public final static int S_IFREG 	 = 0100000; /* regular */
	public final static int S_IFBLK		= 0060000; /* block special */
	public final static int S_IFDIR 	 = 040000; /* directory */
	public final static int S_IFCHR 	 = 020000; /* character special */
	public final static int S_IFIFO 	 = 010000; /* this is a fifo */
	public final static int S_ISUID 	 = 04000; /* set user id on execution */
	public final static int S_ISGID 	 = 02000; /* set group id on execution */
	public final static int S_ISVTX 	 = 01000; /* save swapped text even after use */
	public final static int S_IRUSR 	 = 0400; /* read permission, owner */
	public final static int S_IWUSR 	 = 0200; /* write permission, owner */
	public final static int S_IXUSR 	 = 0100; /* execute/search permission, owner */
	public final static int S_IRGRP 	 = 040; /* read permission, group */
	public final static int S_IWGRP 	 = 020; /* write permission, group */
	public final static int S_IXGRP 	 = 010; /* execute/search permission, group */
	public final static int S_IROTH 	 = 04; /* read permission, other */
	public final static int S_IWOTH 	 = 02; /* write permission, other */
	public final static int S_IXOTH 	 = 01; /* execute/search permission, other */	
	private int fMode;
	private long fSize;
	private String fOwner;
	private String fGroup;
	private String fLinkName;
	private boolean fLinkToDir;
	private IPath fSourceLocation;
	private boolean fFromFSDir;
	private FSEntry fHardLinkedFile;
	private int fMajorNumber;
	private int fMinorNumber;
	
	/**
	 * Index of the type name, matching the preset order in FSFileTypeManager (0 directory, 1 link,
	 * 2 block device, 3 char device, 4 pipe); -1 means none, which regular files and sockets keep.
	 */
	private int fFileType = -1;


	
	
	
	public FSEntry(String path, RPMPackage pkg, int flags, int mode, long size, String linkName, String owner, String group){
		fPath = path;
		fPackage = pkg;
		fFlags = flags;
		fMode = mode;
		fSize = size;
		fLinkName = linkName;
		fOwner = owner;
		fGroup = group;
		fFromFSDir = false;
		// The type index is derived from the mode once, here; later setMode calls do not update
		// it.
		if(isDir())
			setFileType(0);
		else if(isLink())
			setFileType(1);
		else if(isBlockDevice())
			setFileType(2);
		else if(isCharDevice())
			setFileType(3);
		else if(isFifo())
			setFileType(4);
		// Clears OPT_TOUCHED even if the caller's flags carried it, so every new entry starts
		// untouched with the default touch type.
		setTouched(false, TOUCH_TYPE_DEFAULT);
	}
	
	/**
	 * Used only by copy, which fills every field itself and so skips the type derivation and touch
	 * reset above.
	 */
	private FSEntry(){
		;
	}
	
	public String getPath() {
		return fPath;
	}
	
	private void setPath(String path){
		fPath = path;
	}
	
	public RPMPackage getPackage() {
		return fPackage;
	}
	
	private void setPackage(RPMPackage pkg){
		fPackage = pkg;
	}
	
	public String getPackageLabel(){
		if(getPackage() != null)
			return getPackage().getPackageLabel();
		// With no package, an entry from the fs directory is labelled "fs" and any other gets an
		// empty label.
		if(fFromFSDir)
			return "fs";
		return "";
	}
	
	public String getOwnerLabel(){
		return getOwner()+"/"+getGroup();
	}
	public boolean isFromFSDir(){
		return fFromFSDir;
	}
	
	public String getBasename(){
		String baseName;
		IPath path = new Path(fPath);
		baseName = path.lastSegment();
		// lastSegment is null for a path with no segments such as "/", so the whole path is
		// returned instead.
		if(baseName == null)
			return fPath;
		return baseName;
		
	}
	
	public String getStatusLineLabel(String type){
		IPath path = new Path(fPath);
		// For non-directories the last segment is swapped for getLabel, so "/usr/bin/sh" linking
		// to "bash" shows as "/usr/bin/sh->bash", followed by " - " and the package label and type
		// when present.
		if(!isDir()){
			path = path.removeLastSegments(1);
			path = path.append(getLabel());
		}
		String statusLabel = path+(getPackage()!=null?" - "+getPackageLabel():"")+(type!=null?" - "+type:"");
		// The source location is shown only for added entries that have one.
		if(isAdded() && getAbsoluteSourceLocation() != null)
			statusLabel += " - "+getAbsoluteSourceLocation();
		return statusLabel;
	}
	
	public String getLabel(){
		String labelString = getBasename();
		// Device numbers go before any link arrow, e.g. "tty0 (c 4,0)".
		if(isCharDevice()){
			labelString += " (c "+getMajorNumber()+","+getMinorNumber()+")";
		}else if(isBlockDevice()){
			labelString += " (b "+getMajorNumber()+","+getMinorNumber()+")";
		}
		// A symbolic link is checked before a hard link, so an entry with both shows only the "->"
		// or "-x->" form.
		if(isLink())
			if(isBrokenLink())
				return labelString+"-x->"+getLinkName();
			else
				return labelString+"->"+getLinkName();
		else if(isHardLink()){
			return labelString+">>"+fHardLinkedFile.getPath();
		}
		return labelString;
	}
	
	
	/***
	 * -rwxrwxrwx
	 */
	public String getModeLabel(){
		// Starts from ten dashes and sets only the positions that apply, so regular files and
		// block and char devices keep '-' in position 0.
		StringBuffer perms = new StringBuffer();		
		perms.append("----------");
		if(isLink()){
			perms.setCharAt(0, 'l');
		}else if(isDir()){
			perms.setCharAt(0, 'd');
		}else if(isFifo()){
			perms.setCharAt(0, 'p');
		}else if(isSocket()){
			perms.setCharAt(0, 's');
		}
		if((fMode & S_IRUSR) == S_IRUSR)
			perms.setCharAt(1, 'r');
		if((fMode & S_IWUSR) == S_IWUSR)
			perms.setCharAt(2, 'w');
		// A set-uid bit shows 's' whatever the execute bit is; e.g. mode 0104755 gives
		// "-rwsr-xr-x".
		if(isUIDBit()){
			perms.setCharAt(3, 's');
		}else if((fMode & S_IXUSR) == S_IXUSR)
			perms.setCharAt(3, 'x');
		
		if((fMode & S_IRGRP) == S_IRGRP)
			perms.setCharAt(4, 'r');
		if((fMode & S_IWGRP) == S_IWGRP)
			perms.setCharAt(5, 'w');
		if(isGIDBit()){
			perms.setCharAt(6, 's');
		}else if((fMode & S_IXGRP) == S_IXGRP)
			perms.setCharAt(6, 'x');
		
		if((fMode & S_IROTH) == S_IROTH)
			perms.setCharAt(7, 'r');
		if((fMode & S_IWOTH) == S_IWOTH)
			perms.setCharAt(8, 'w');
		if(isSticky()){
			perms.setCharAt(9, 't');
		}else if((fMode & S_IXOTH) == S_IXOTH){
			perms.setCharAt(9, 'x');
		}
		return perms.toString();
	}
	
	void setFlags(int flags){
		fFlags = flags;
	}
	
	int getFlags(){
		return fFlags;
	}

	@Override
	public int hashCode() {		
		// Hashes only the path, matching equals, so two entries with the same path from different
		// packages are equal.
		return fPath.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if((o == null) || !(o instanceof FSEntry))
			return false;
		if(o == this)
				return true;
		return fPath.equals(((FSEntry)o).getPath());
	}

	@Override
	public String toString() {
		// The mode is printed in octal, e.g. "/bin/sh:pkg:0:120777".
		return fPath+":"+this.getPackageLabel()+":"+this.getFlags()+":"+Integer.toOctalString(this.getMode());
	}

	public int getMode() {
		return fMode;
	}
	
	public int getPermissions(){
		// Clears the 0x3F000 bits, which include the 0xF000 S_IFMT field, so 0100755 yields 0755
		// with set-id and sticky bits kept.
		return fMode & ~0x3F000;
	}
	
	protected void setMode(int mode){
		fMode = mode;
	}
	
	protected void setPermissions(int perms){
		// Keeps the type bits above 0xFFF and replaces the low twelve bits, e.g. mode 040755 with
		// perms 0700 becomes 040700.
		fMode = ( fMode & ~0xFFF) | perms;
	}
	
	protected void setPermissionsFromString(String permString){
		//octal permission string
		setPermissions(Integer.parseInt(permString,8));
	}

	public void setSize(long size) {
		fSize = size;
	}

	public long getSize() {
		return fSize;
	}
	
	public long getRealSize(){
		// A hard link reports 0 so the shared data is counted only once, under the file it links
		// to.
		if(isHardLink()){
			return 0;
		}
		return fSize;
		
	}

	public String getLinkName() {
		return fLinkName;
	}
	
	protected void setLinkName(String linkName){
		fLinkName = linkName;
	}
	
	public boolean isLink(){
		if((fMode & S_IFMT) == S_IFLNK)
			return true;
		return false;
	}
	
	public boolean isHardLink(){
		// Hard-link status comes from a linked target being set, not from the mode bits.
		if(fHardLinkedFile != null){
			return true;
		}
		return false;
	}
	
	public boolean isFile(){
		if((fMode & S_IFMT) == S_IFREG)
			return true;
		return false;
	}
	
	public boolean isDir(){
		if((fMode & S_IFMT) == S_IFDIR)
			return true;
		return false;
	}
	
	public boolean isBlockDevice(){
		if((fMode & S_IFMT) == S_IFBLK)
			return true;
		return false;
	}
	
	public boolean isCharDevice(){
		if((fMode & S_IFMT) == S_IFCHR)
			return true;
		return false;
	}
	
	public boolean isFifo(){
		if((fMode & S_IFMT) == S_IFIFO)
			return true;
		return false;
	}
	
	public boolean isSocket(){
		if((fMode & S_IFMT) == S_IFSOCK)
			return true;
		return false;
	}
	
	public boolean isSticky(){
		if((fMode & S_ISVTX) == S_ISVTX)
			return true;
		return false;
	}
	
	public boolean isUIDBit(){
		if((fMode & S_ISUID) == S_ISUID)
			return true;
		return false;
	}
	
	public boolean isGIDBit(){
		if((fMode & S_ISGID) == S_ISGID)
			return true;
		return false;
	}
	
	public String getGroup() {
		return fGroup;
	}
	
	protected void setGroup(String group){
		fGroup = group;
	}
	
	public String getOwner() {
		return fOwner;
	}
	
	protected void setOwner(String owner){
		fOwner = owner;
	}

	public void setAbsoluteSourceLocation(IPath sourceLocation) {
		fSourceLocation = sourceLocation;
	}

	public IPath getAbsoluteSourceLocation() {
		return fSourceLocation;
	}

	
	
	public boolean isRemoved(){
		if((fFlags & OPT_REMOVED) == OPT_REMOVED)
			return true;
		return false;
	}
	
	protected void setRemoved(){
		fFlags |= OPT_REMOVED;
	}

	public boolean isAdded(){
		if((fFlags & OPT_ADDED) == OPT_ADDED)
			return true;
		return false;
	}
	
	protected void setAdded(){
		fFlags |= OPT_ADDED;
	}
	
	public boolean isChanged(){
		if((fFlags & OPT_CHANGED) == OPT_CHANGED)
			return true;
		return false;
	}
	
	protected void setChanged(){
		fFlags |= OPT_CHANGED;
	}
	
	protected void reset(){
		// Clears every flag, including broken-link and touched, along with the touch type.
		fFlags = 0;
		setTouchType(TOUCH_TYPE_DEFAULT);
	}

	public boolean isModified() {
		if(fFlags != 0)
			return true;
		return false;
	}
	
	public FSEntry copy(){
		// Shallow copy: the package, source location and hard-linked target are shared references,
		// not copied objects.
		FSEntry copyEntry = new FSEntry();
		copyEntry.setPath(getPath());
		copyEntry.setPackage(getPackage());
		copyEntry.setMode(getMode());
		copyEntry.setLinkName(getLinkName());
		copyEntry.setSize(getSize());
		copyEntry.setAbsoluteSourceLocation(getAbsoluteSourceLocation());
		copyEntry.setOwner(getOwner());
		copyEntry.setGroup(getGroup());
		copyEntry.setFlags(getFlags());
		copyEntry.setHardLinkedFile(fHardLinkedFile);
		copyEntry.setMajorNumber(getMajorNumber());
		copyEntry.setMinorNumber(getMinorNumber());
		// These calls set bits that setFlags already copied, so they leave the flags as they were.
		copyEntry.setBrokenLink(isBrokenLink());
		copyEntry.setFileType(getFileType());
		copyEntry.setTouched(isTouched(), getTouchType());
		copyEntry.setLinkToDir(isLinkToDir());
		// Assigned directly because no setter exists for this field.
		copyEntry.fFromFSDir = fFromFSDir;
		return copyEntry;
	}

	protected void setHardLinkedFile(FSEntry file){
		fHardLinkedFile = file;
	}
	
	protected void setMajorNumber(int majorNumber) {
		fMajorNumber = majorNumber;
	}

	protected int getMajorNumber() {
		return fMajorNumber;
	}

	protected void setMinorNumber(int minorNumber) {
		fMinorNumber = minorNumber;
	}

	protected int getMinorNumber() {
		return fMinorNumber;
	}

	protected void setLinkToDir(boolean linkToDir) {
		this.fLinkToDir = linkToDir;
	}

	public boolean isLinkToDir() {
		return fLinkToDir;
	}
	
	public IPath getLinkedPath(){
		IPath linkedPath = new Path(getLinkName());
		// A relative target is resolved against the entry's parent directory, so "/usr/bin/sh"
		// with target "bash" gives "/usr/bin/bash"; an absolute target is returned as is.
		if(!linkedPath.isAbsolute()){
			linkedPath = (new Path(fPath)).removeLastSegments(1).append(linkedPath);
		}
		return linkedPath;
	}
	
	public boolean isBrokenLink(){
		if((fFlags & OPT_BROKEN_LINK) == OPT_BROKEN_LINK)
			return true;
		return false;
	}
	
	protected void setBrokenLink(boolean value){
		if(value)
			fFlags |= OPT_BROKEN_LINK;
		else
			fFlags &= ~OPT_BROKEN_LINK;		
	}
	
	protected boolean matchPatternFilter(GlobMatcher matcher) {
		// Matches the glob against the basename only; a null matcher accepts everything.
		if(matcher != null)
			return matcher.matches(getBasename());
		return true;
	}
	
	protected boolean matchPackageFilter(Collection<RPMPackage> pkgList) {
		// A null list disables the package filter, while a non-null list rejects entries that have
		// no package.
		if(pkgList != null){
			if(getPackage() != null){
				return pkgList.contains(getPackage());
			}
			return false;
		}
		return true;
	}
	
	protected boolean matchFilter(int filter, GlobMatcher matcher, Collection<RPMPackage> pkgList, int[] modes) {
		boolean typeFilter = false;		
		boolean patternFilter = false;
		boolean pkgFilter = false;
		boolean modeFilter = false;
		
		// A zero filter accepts every entry; otherwise the bits are ORed, so the entry passes if
		// any requested state holds.
		if(filter == 0)
			typeFilter = true;
		else{
			if(((filter & OPT_ADDED) == OPT_ADDED) && isAdded())
				typeFilter = true;
			if(((filter & OPT_REMOVED) == OPT_REMOVED) && isRemoved())
				typeFilter = true;
			if(((filter & OPT_CHANGED) == OPT_CHANGED) && isChanged())
				typeFilter = true;
			if(((filter & OPT_BROKEN_LINK) == OPT_BROKEN_LINK) && isBrokenLink())
				typeFilter = true;
			// OPT_NOT_TOUCHED in the filter selects entries whose touched bit is clear.
			if(((filter & OPT_NOT_TOUCHED) == OPT_NOT_TOUCHED) && !isTouched())
				typeFilter = true;
			if(((filter & OPT_TOUCHED) == OPT_TOUCHED) && isTouched())
				typeFilter = true;
			if(getTouchType() != FSEntry.TOUCH_TYPE_DEFAULT){
				// For touch type 2 this tests filter bit 0x20 << 2 = 0x80, so callers can select
				// touched entries of one touch type.
				if(((filter & (OPT_TOUCHED << getTouchType())) == (OPT_TOUCHED << getTouchType())) && isTouched())
					typeFilter = true;
			}
		}
		// Each later stage runs only if the earlier ones passed.
		if(typeFilter){
			patternFilter = matchPatternFilter(matcher);
		}
		if(typeFilter && patternFilter){
			pkgFilter = matchPackageFilter(pkgList);
		}
		if(typeFilter && patternFilter && pkgFilter){
			// A null array accepts every type, zero elements are skipped, and an empty or all-zero
			// array accepts none.
			if(modes != null){
				for (int i = 0; i < modes.length; i++) {
					int mode = modes[i];
					if( mode != 0){
						modeFilter = matchModeFilter(mode);
						if(modeFilter)
							break;
					}
				}
			}else{
				modeFilter = true;
			}
		}
		if(typeFilter && patternFilter && pkgFilter && modeFilter)
			return true;
		return false;
	}

	private boolean matchModeFilter(int mode) {
		// Compares only the S_IFMT field, so the mode must be a type value such as S_IFDIR
		// (040000).
		if((this.getMode() & FSEntry.S_IFMT) == mode)
			return true;
		return false;
	}

	protected void setFileType(int fileType) {
		this.fFileType = fileType;
	}

	protected int getFileType() {
		return fFileType;
	}

	public boolean isTouched(){
		if((fFlags & OPT_TOUCHED) == OPT_TOUCHED)
			return true;
		return false;
	}
	
	protected void setTouched(boolean value, int touchType){
		if(value)
			fFlags |= OPT_TOUCHED;
		else
			fFlags &= ~OPT_TOUCHED;
		// The touch type is stored even when the touched bit is cleared.
		setTouchType(touchType);
		
	}
	
	

	public int compareTo(Object o) {
		// A null or non-FSEntry argument returns 1, so this entry sorts after it.
		if((o == null) || !(o instanceof FSEntry))
			return 1;
		if(o == this)
				return 0;
		// Ordering ignores case, e.g. "/bin" sorts before "/Etc".
		return fPath.compareToIgnoreCase(((FSEntry)o).getPath());
	}

	public int getTouchType() {
		return fTouchType;
	}

	private void setTouchType(int touchType) {
		this.fTouchType = touchType;
	}
	
}
