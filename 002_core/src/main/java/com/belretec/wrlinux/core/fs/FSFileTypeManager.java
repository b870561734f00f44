/*
 * Maps file-type names to list indexes and back, starting with the five types whose indexes
 * FSEntry's constructor assigns. addFileType returns the existing index for a known name or
 * appends a new one, and getFileType reads the list by index.
 */
package com.belretec.wrlinux.core.fs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FSFileTypeManager {
	
	
	
	private List<String> fFileTypeList = new ArrayList<String>();
	private Map<String, Integer> fFileTypeMap = new HashMap<String, Integer>();
	
	public FSFileTypeManager(){
		fFileTypeList.add("directory");
		fFileTypeMap.put("directory", new Integer(0));
		fFileTypeList.add("link");
		fFileTypeMap.put("link", new Integer(1));
		fFileTypeList.add("block device");
		fFileTypeMap.put("block device", new Integer(2));
		fFileTypeList.add("char device");
		fFileTypeMap.put("char device", new Integer(3));
		fFileTypeList.add("pipe");
		fFileTypeMap.put("pipe", new Integer(4));
		
	}
	
	public int addFileType(String name){
		int idx;
		if(fFileTypeMap.containsKey(name))
			return fFileTypeMap.get(name).intValue();
		
		fFileTypeList.add(name);
		idx = fFileTypeList.size()-1;
		fFileTypeMap.put(name, new Integer(idx));
		return idx;
	}
	
	public String getFileType(int index){
		// -1, the FSEntry value meaning no type, gives null; any other index outside the list
		// makes List.get throw IndexOutOfBoundsException.
		if(index == -1)
			return null;
		return fFileTypeList.get(index);
	}

	
	

}
