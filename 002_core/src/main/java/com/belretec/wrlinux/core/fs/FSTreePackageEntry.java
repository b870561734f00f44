/*
 * Wraps an RPM package as a top-level tree node, with equality, hashing, ordering and text all
 * delegated to the package. It holds the root FSTreeEntry set by package code and a size cached as
 * -1 until set.
 */
package com.belretec.wrlinux.core.fs;

import com.belretec.wrlinux.core.rpm.RPMPackage;

public class FSTreePackageEntry implements Comparable<Object>{
	
	private RPMPackage fPackage;
	private FSTreeEntry fRootNode;
	private long fPackageSize = -1;
	
	public FSTreePackageEntry(RPMPackage p){
		fPackage = p;
	}
	
	public RPMPackage getPackage(){
		return fPackage;
	}
	public String getLabel(){
		return fPackage.getPackageLabel();
	}
	
	public String getRPMFile(){
		return fPackage.getRPMFile();
	}

	@Override
	public int hashCode() {
		return fPackage.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if((o == null) || !(o instanceof FSTreePackageEntry))
			return false;
		if(o == this)
				return true;
		return fPackage.equals(((FSTreePackageEntry)o).getPackage());
	}

	@Override
	public String toString() {
		return fPackage.toString();
	}

	protected void setRootNode(FSTreeEntry rootNode) {
		this.fRootNode = rootNode;
	}

	public FSTreeEntry getRootNode() {
		return fRootNode;
	}

	public int compareTo(Object o) {
		// A null or foreign argument returns 1, so package nodes sort after it; other nodes follow
		// the package's own ordering.
		if((o == null) || !(o instanceof FSTreePackageEntry))
			return 1;
		if(o == this)
				return 0;
		return getPackage().compareTo(((FSTreePackageEntry)o).getPackage());
	}

	public void setPackageSize(long packageSize) {
		this.fPackageSize = packageSize;
	}

	public long getPackageSize() {
		return fPackageSize;
	}
}
