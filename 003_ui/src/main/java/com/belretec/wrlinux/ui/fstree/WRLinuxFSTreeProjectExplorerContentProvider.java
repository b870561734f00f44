/*
 * Supplies Project Explorer children for FS tree nodes. A project whose type property is
 * "PlatformProject" gets top-level nodes built from its root directory, and each FS tree node
 * reports its own children and parent. getElements and hasChildren both go through getChildren
 * into getChildrenInternal, so hasChildren builds the full child list just to count it. The viewer
 * passed to inputChanged is the only state kept; the other lifecycle methods do nothing.
 */
package com.belretec.wrlinux.ui.fstree;

import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;
import com.belretec.wrlinux.core.model.WRLinuxProjectUtilsCoreManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.navigator.ICommonContentExtensionSite;
import org.eclipse.ui.navigator.ICommonContentProvider;

/*
 * This class provides the content for the Project Explorer
 */
public class WRLinuxFSTreeProjectExplorerContentProvider 
    implements ICommonContentProvider 
{
	
    /**
     * Marker that, as the sole entry of a project's FS tree list, asks for one node at the project
     * root instead of one node per folder.
     */
    public static final String FSTREE_ROOT_TAG = "ROOT";
    private Viewer fViewer;
    public void init(ICommonContentExtensionSite aConfig) {
    }
    


    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    	setViewer(viewer);
    }

    public void saveState(IMemento aMemento) {
    }

    public void restoreState(IMemento aMemento) {
    }

    public void dispose() {
    }

	/**
	 * Gets the viewer
	 * 
	 * @return the viewer
	 */
	protected Viewer getViewer() {
		return fViewer;
	}

	/**
	 * Sets the viewer
	 * 
	 * @param viewer
	 *            the viewer to set
	 */
	protected void setViewer(Viewer viewer) {
		fViewer = viewer;
	}  
    
    public Object getParent(Object element) {
    	if ( element instanceof WRLinuxFSTreeNode )
    	{
        	WRLinuxFSTreeNode fstreeNode = (WRLinuxFSTreeNode)element;
        	return fstreeNode.getParent(null);

    	}
		return null;
	}


	public Object[] getChildren(Object parentElement) {
		return getChildrenInternal(parentElement).toArray();
	}

	private List<Object> getChildrenInternal(Object parentElement) 
	{
		List<Object>   children = new ArrayList<Object>();   
		
		if ( parentElement instanceof IProject )
		{
			String projectType = WRProjectPropertyManager.getInstance().getProjectType((IProject)parentElement);
			// A project of any other type, or an element that is neither a project nor a node,
			// yields an empty list rather than null, so toArray in getChildren always has a list
			// to convert.
			if (projectType.equals("PlatformProject"))
			{
				createDevFolderNodes( (IProject)parentElement, children);
			}
		}
		else if ( parentElement instanceof WRLinuxFSTreeNode )
		{	  
			// Node children are copied into the same list so they take the same toArray path as
			// project children.
			children.addAll(Arrays.asList( ((WRLinuxFSTreeNode)parentElement).getChildren(parentElement)));
		}
		
		return children;
	}



	public boolean hasChildren(Object parentElement) {
		int numOfChildren =getChildren(parentElement).length;
        if (numOfChildren  > 0 )
        {
	     	return true;
        }

		return false;
	}

	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}
	
	/**
	 * Adds nodes to the caller's list in one of three cases, checked in order. An empty or missing
	 * FS tree list falls back to the default resource names. A list holding only the ROOT marker
	 * yields one node for the whole root dir. Otherwise each listed folder becomes a node. Entries
	 * are paths relative to the root dir, and in the first and third cases a name with no matching
	 * file on disk is skipped. Example: root /opt/p with list [a, b], where only /opt/p/b exists,
	 * adds one child.
	 */
	public void createDevFolderNodes( IProject project, List<Object>   children )
	{
		
		// A null or closed project, or one without a root dir, adds no children.
		if ( project ==null )
			return;
		
		if ( !project.isOpen())
			return;
			
		WRLinuxProjectAttributes attr = new WRLinuxProjectAttributes(project);
		IPath rootDirPath = attr.getRootDir();
		if ( rootDirPath == null )
			return;
		
		List<String> addSubFolders = attr.getFSTreeList();
		if ( addSubFolders == null ||( addSubFolders.size() == 0 ) )
		{
			List<String> defaultDirs = WRLinuxProjectUtilsCoreManager.getDefaultResources();
			for (  Iterator<String> nextDir = defaultDirs.iterator(); nextDir.hasNext(); )
			{
				String dirString = nextDir.next();
				IPath dir = rootDirPath.append(dirString);
				if ( dir.toFile().exists())
				{
					WRLinuxFSTreeNode dirNode = new WRLinuxFSTreeNode( project, project, dir, rootDirPath);
					children.add(dirNode);
				}
			}
			
			return; //don't need to add project root as one node
		}
	
		//handle project root case
		if ( (addSubFolders.size() == 1 ) && ( addSubFolders.get(0).equals(FSTREE_ROOT_TAG)) )
		{
			WRLinuxFSTreeNode prjRootNode = new WRLinuxFSTreeNode( project, project, rootDirPath, rootDirPath);
			children.add(prjRootNode);
			return;			
		}	
		
		for (  Iterator<String> nextFolder = addSubFolders.iterator(); nextFolder.hasNext(); )
		{
			String folder = nextFolder.next();	
			
			IPath path = rootDirPath.append(folder);					
			if ( !path.toFile().exists() )
				continue;
			
			WRLinuxFSTreeNode node = new WRLinuxFSTreeNode( project, project, path, rootDirPath);
			children.add(node);
		}
		
	}



}
