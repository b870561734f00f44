/*
 * Builds a display tree where each node wraps an FSEntry and holds child directory nodes and plain
 * file entries, a parent link and, on the top node, a link to its package node. getRootPackage
 * walks up parents to find that package, and getTreePath prefixes its query name with ":" to give
 * the node's identity for equals. The folder size (-1 until set) and the touched-child answer are
 * cached on the node for callers to fill in.
 */
package com.belretec.wrlinux.core.fs;

import java.util.ArrayList;
import java.util.List;

public class FSTreeEntry implements Comparable<Object> {
	
	/**
	 * Both child lists stay null until the first add, so getFiles and getDirs may return null.
	 */
	private List<FSEntry> fFiles;
	private List<FSTreeEntry> fDirs;
	private FSTreeEntry fParent;
	private FSEntry fThisEntry;
	private FSTreePackageEntry fPackageParent;
	
	private final static String TREE_PATH_SEPARATOR = ":";
	private long fFolderSize = -1;
	private boolean fTouchedChildCached;
	private boolean fContainsTouchedChild;
	
	public FSTreeEntry(FSEntry entry){
		fThisEntry = entry;
		fFolderSize = -1;
	}
	
	protected void setParent(FSTreeEntry parent){
		fParent = parent;
	}
	protected void setPackageParent(FSTreePackageEntry pkgParent){
		fPackageParent = pkgParent;
	}
	
	public FSTreePackageEntry getPackageParent() {
		return fPackageParent;
	}

	protected void addFile(FSEntry file){
		if(fFiles == null)
			fFiles = new ArrayList<FSEntry>();
		fFiles.add(file);
	}
	
	protected void addFiles(List<FSEntry> files){
		if(files == null || files.isEmpty())
			return;
		if(fFiles == null)
			fFiles = new ArrayList<FSEntry>();
		fFiles.addAll(files);
		
	}
	
	protected List<FSEntry> getFiles(){
		return fFiles;
	}
	
	public List<FSTreeEntry> getDirs(){
		return fDirs;
	}
	
	protected void addDir(FSTreeEntry dir){
		if(fDirs == null)
			fDirs = new ArrayList<FSTreeEntry>();
		fDirs.add(dir);
	}
	
	protected void addDirs(List<FSTreeEntry> dirs){
		if(dirs == null || dirs.isEmpty())
			return;
		if(fDirs == null)
			fDirs = new ArrayList<FSTreeEntry>();
		fDirs.addAll(dirs);
	}
	
	public List<Comparable<Object>> getChildren(){
		// Returns a new list with directories first, then files, and is empty rather than null
		// when there are no children.
		List<Comparable<Object>> children = new ArrayList<Comparable<Object>>();
		if(fDirs != null)
			children.addAll(fDirs);
		if(fFiles != null)
			children.addAll(fFiles);
		return children;
	}

	public String getPath() {
		return getEntry().getPath();
	}
	
	public String getLabel() {
		return getEntry().getLabel();
	}

	public FSTreePackageEntry getRootPackage(){
		// Returns the first package parent found walking upward, or null if no ancestor has one.
		if(getPackageParent() != null)
			return getPackageParent();
		if(getParent() != null){
			FSTreePackageEntry found = getParent().getRootPackage();
			if(found != null)
				return found;
		}
		return null;

	}
	
	public String getTreePath(){
		FSTreePackageEntry rootNode = getRootPackage();
		if(rootNode != null)
			return rootNode.getPackage().getQueryName()+FSTreeEntry.TREE_PATH_SEPARATOR+this.getPath();
		return getPath();
	}
	
	public static String[] readTreePath(String path){
		// Splits on every ":", so a file path that itself contains ":" yields more than two parts.
		return path.split(FSTreeEntry.TREE_PATH_SEPARATOR);
	}

	@Override
	public int hashCode() {
		// Hashes the plain path while equals compares tree paths, so one path under two packages
		// hashes alike but compares unequal.
		return getPath().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if((o == null) || !(o instanceof FSTreeEntry))
			return false;
		if(o == this)
				return true;
		return getTreePath().equals(((FSTreeEntry)o).getTreePath());
	}

	@Override
	public String toString() {
		return this.getTreePath();
	}

	public FSTreeEntry getParent() {
		return fParent;
	}

	public FSEntry getEntry() {
		return fThisEntry;
	}

	public int compareTo(Object o) {
		// Unlike FSEntry, a null or foreign argument returns -1; ordering ignores both case and
		// package.
		if((o == null) || !(o instanceof FSTreeEntry))
			return -1;
		if(o == this)
				return 0;
		return getPath().compareToIgnoreCase(((FSTreeEntry)o).getPath());
	}

	public void setFolderSize(long folderSize) {
		this.fFolderSize = folderSize;
	}

	public long getFolderSize() {
		return fFolderSize;
	}
	
	public boolean hasChildren(){
		if(((this.fFiles != null) && (this.fFiles.size() != 0)) || ((this.fDirs!= null) && (this.fDirs.size() != 0))){
				return true;
		}
		return false;
	}

	protected boolean isTouchedChildCached() {
		return fTouchedChildCached;
	}

	protected void setContainsTouchedChild(boolean value) {
		// Marks the cached value as valid; nothing here clears that mark.
		this.fTouchedChildCached = true;
		this.fContainsTouchedChild = value;
	}

	protected boolean containsTouchedChild() {
		return fContainsTouchedChild;
	}

	public FSTreeEntry cloneEntry() {
		FSTreeEntry current = this;
		// Copies only the ancestor chain: each new node shares its FSEntry, has no children and no
		// package parent, so cloning "/usr/bin" yields bin -> usr -> "/".
		FSTreeEntry head = new FSTreeEntry(current.getEntry());
		FSTreeEntry tail = head;
		while(current.getParent() != null){
			current = current.getParent();
			FSTreeEntry parentCopy = new FSTreeEntry(current.getEntry());
			tail.setParent(parentCopy);
			tail = parentCopy;
		}
		return head;
	}
	
	public FSTreeEntry cloneEntry(FSTreePackageEntry pd) {
		FSTreeEntry current = this;
		FSTreeEntry head = new FSTreeEntry(current.getEntry());
		FSTreeEntry tail = head;
		while(current.getParent() != null){
			current = current.getParent();
			FSTreeEntry parentCopy = new FSTreeEntry(current.getEntry());
			tail.setParent(parentCopy);
			tail = parentCopy;
		}
		// The package goes on the top-most copy, so getRootPackage and getTreePath on the clone
		// find it by walking up.
		tail.setPackageParent(pd);
		return head;
	}

	public boolean isRoot() {
		// Only an exact "/" path counts as the root.
		return this.getPath().equals("/");
	}
	
}
