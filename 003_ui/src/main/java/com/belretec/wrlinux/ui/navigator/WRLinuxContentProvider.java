/*
 * Tree content provider that plugs into the common navigator's pipeline and keeps no state.
 * getChildren, hasChildren and getElements each build a fresh list through getChildrenInternal.
 * The pipelined hooks add that same list into the set the navigator passes in, so children from
 * other providers stay alongside. getParent maps the three node types back through their own
 * getParent, and getPipelinedParent falls back to the navigator's suggestion for anything else.
 * The add, remove, update and refresh hooks leave the navigator's changes as they are.
 */
package com.belretec.wrlinux.ui.navigator;

import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.navigator.ICommonContentExtensionSite;
import org.eclipse.ui.navigator.IPipelinedTreeContentProvider;
import org.eclipse.ui.navigator.PipelinedShapeModification;
import org.eclipse.ui.navigator.PipelinedViewerUpdate;

/**
 * Adds kernel, USE and configuration nodes under open platform projects in the common navigator.
 * Other elements get no children from here.
 */
public class WRLinuxContentProvider implements
		IPipelinedTreeContentProvider {

	public void init(ICommonContentExtensionSite aConfig) {

	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	public void saveState(IMemento aMemento) {

	}

	public void restoreState(IMemento aMemento) {

	}

	public void dispose() {
	}

	/**
	 * Returns null for any element this provider did not create, which getPipelinedParent reads as
	 * having no parent of its own.
	 */
	public Object getParent(Object element) {
		if(element instanceof WRLinuxKernelElementNode){
			return ((WRLinuxKernelElementNode)element).getParent(element);
		}
        if(element instanceof WRLinuxUSEElementNode){
            return ((WRLinuxUSEElementNode)element).getParent(element);
        }
		if(element instanceof WRLinuxConfigElementNode){
			return ((WRLinuxConfigElementNode)element).getParent(element);
		}
		return null;
	}

	public Object[] getChildren(Object parentElement) {
		return getChildrenInternal(parentElement).toArray();
	}
	
	/**
	 * Works on the resource that the element adapts to, so a navigator wrapper around a project is
	 * handled like the project itself.
	 */
	protected List getChildrenInternal(Object parentElement) {
		List children = new ArrayList();
		Object element = parentElement;
		if (parentElement instanceof IAdaptable) {
			Object adapted = ((IAdaptable)parentElement).getAdapter(IResource.class);
			if (adapted != null)
				element = adapted;
		}
		// element only decides whether a resource is involved; the project test below fetches the
		// adapter again from parentElement.
		if (element instanceof IResource) {
			IResource parentResource = null;
			if (parentElement instanceof IAdaptable) {
				parentResource = ((IAdaptable)parentElement).getAdapter(IResource.class);
			}
			if (parentResource != null)
			{
				if (parentResource instanceof IProject){
					IProject project =(IProject) parentResource;
					// Only open projects whose type is PlatformProject get nodes. An open,
					// configured platform project yields kernel, USE, config; an unconfigured one
					// yields config alone; closed or non-platform projects yield an empty list.
					if (project.isOpen()&&WRProjectPropertyManager.getInstance().getProjectType(project).equals("PlatformProject")){ //$NON-NLS-1$
						WRLinuxProjectAttributes attr =  new WRLinuxProjectAttributes(project);
						// The kernel and USE nodes appear only once the project is configured. The
						// configuration node is always added, after them.
						if(attr.isConfigured()){
							children.add(new WRLinuxKernelElementNode(project));
							children.add(new WRLinuxUSEElementNode(project));
						}
						children.add(new WRLinuxConfigElementNode(project));
					}
				}
			}
		}
		
		// Elements that are not project resources get an empty list, never null.
		return children;
	}
	
	
	/**
	 * Builds the full child list, including the project attribute lookup, only to test whether it
	 * is empty.
	 */
	public boolean hasChildren(Object parentElement) {
		Object[] children = getChildren(parentElement);
		if(children.length > 0){
			return true;
		}
		
		return false;
	}

	/**
	 * Top-level elements are computed the same way as the children of the input.
	 */
	public Object[] getElements(Object inputElement) {

		return getChildren(inputElement);
	}

	public Object getPipelinedParent(Object anObject,
			Object aSuggestedParent) {
		// The provider's own parent takes precedence; the navigator's suggested parent is used
		// only when getParent returns null.
		Object parent = getParent(anObject);
		if(parent != null){
			return parent;
		}
		
		return aSuggestedParent;
	}

	public void getPipelinedChildren(Object aParent,
			Set theCurrentChildren) {
		// Adds to the navigator's set rather than replacing it, so children from other providers
		// are kept.
		theCurrentChildren.addAll(getChildrenInternal(aParent));
	}

	public void getPipelinedElements(Object anInput,
			Set theCurrentElements) {
		getPipelinedChildren(anInput, theCurrentElements);
	}

	public PipelinedShapeModification interceptAdd(
			PipelinedShapeModification anAddModification) {

		return anAddModification;
	}

	public PipelinedShapeModification interceptRemove(
			PipelinedShapeModification aRemoveModification) {
		return aRemoveModification;
	}

	/**
	 * Returning false tells the navigator that this update was not changed here; refresh is
	 * handled the same way.
	 */
	public boolean interceptUpdate(
			PipelinedViewerUpdate anUpdateSynchronization) {
		return false;
	}

	public boolean interceptRefresh(
			PipelinedViewerUpdate aRefreshSynchronization) {
		return false;
	}
}
