/*
 * Callbacks from the Kconfig tree component into the workbench for a kernel editor and its page.
 * Parse errors and warnings become problem markers of one custom type on the workspace file they
 * name, and clearErrorMarkers removes that type across the whole project. Source links open the
 * named file in a text editor, resolved against the page's kernel root, and jump to the given
 * line. Modification, menu, status-line, history and save callbacks are forwarded to the editor
 * and page, while show-all and forward/backward navigation do nothing.
 */
package com.belretec.wrlinux.ui.editor.kce;

import com.belretec.kcl.core.ErrorHandler;
import com.belretec.kcl.core.Menu;
import com.belretec.kcl.ui.KclTreeHooks;
import com.belretec.kcl.ui.editor.AbstractKclConfigEditor;
import com.belretec.resources.ui.util.WorkspaceHelper;
import com.belretec.wrlinux.ui.WRLinuxUIPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class WRLinuxKernelHooks extends KclTreeHooks { 

	/**
	 * Editor whose dirty state, status line and save are driven by the tree; fProject is taken
	 * from it once, at construction.
	 */
	private AbstractKclConfigEditor fEditor;
	private WRLinuxKernelPage fKernelPage;
	private IProject fProject;

	public WRLinuxKernelHooks(WRLinuxKernelPage kernelPage,AbstractKclConfigEditor editor) {
		super();
		fEditor = editor;
		fKernelPage = kernelPage;
		fProject = fEditor.getProject();
	}
	
	/**
	 * The editor is notified first, and then the base flag is set.
	 */
	public void setModified(boolean val) {
		fEditor.updateDirtyState();
		super.setModified(val);
	}
	
	/**
	 * An absolute name is mapped through its file system location, and the first matching
	 * workspace file is used, since one location can map to several; a relative name is looked up
	 * under the project root. Returns null when nothing matches.
	 */
	private IResource findFile(String name){
		IResource o = null;
		IPath path = new Path(name);
		if (path.isAbsolute()) {
			IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(path.toFile().toURI());
			if(files != null && files.length != 0 ){
				o = files[0];
			}
		} else {
			// relative to prj root
			o = fEditor.getProject().findMember(name);
		}
		return o;
	}
	
	/**
	 * Rebases a file name onto the page's kernel root. With root /k/linux, the absolute
	 * /k/linux/init/Kconfig shares two segments and gives /k/linux/init/Kconfig again, and the
	 * relative init/Kconfig gives the same result. An absolute path that shares no segment keeps
	 * all its segments under the root, so /tmp/x becomes /k/linux/tmp/x.
	 */
	private IEditorInput getLocalEditorInput(String file){
		
		IPath kernelSourcePath = fKernelPage.getRootDir();
		if (kernelSourcePath == null){
			// kernel source location is not known
			return null;
		}
		IPath filePath = new Path(file);
		IPath relFilePath = filePath;
		if (filePath.isAbsolute()){
			int idx = kernelSourcePath.matchingFirstSegments(filePath);
			relFilePath = filePath.removeFirstSegments(idx);
		}
		IPath loc = kernelSourcePath.append(relFilePath);
        return WorkspaceHelper.getEditorInputForLocation(loc);			
	}
	
    /**
     * line is zero-based; a line past the end throws BadLocationException, which leaves the caret
     * where it was.
     */
    private void gotoLine(ITextEditor editor,int line) {
		IDocumentProvider provider = editor.getDocumentProvider();
		IDocument document = provider.getDocument(editor.getEditorInput());
		try {
			int start = document.getLineOffset(line);
			editor.selectAndReveal(start, 0);
			IWorkbenchPage page = editor.getSite().getPage();
			page.activate(editor);
		} catch (BadLocationException x) {
			// ignore
		}
    }
    
    /**
     * The tree passes a one-based line, hence line-1. An editor is reused when one already shows
     * the same input with the same editor id.
     */
    public void handleLink(String file,int line) {
    	IEditorInput input = getLocalEditorInput(file);
        if (input == null) {
        	WRLinuxUIPlugin.getDefault().logWarning("Failed to open file "+file,null); //$NON-NLS-1$
        	return;
        }
    	try {
    	    IEditorPart part = fEditor.getSite().getPage().openEditor(input,"org.eclipse.ui.DefaultTextEditor",true,IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID); //$NON-NLS-1$
    	    if(part != null && part instanceof ITextEditor) {
    	    	gotoLine((ITextEditor)part,line-1);
    	    } 
    	} catch (PartInitException e) {
    	    handleError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), e);
    	}    	
    }
    
    /**
     * Information messages go only to the plugin log and never become markers.
     */
    public void logInfo(ErrorHandler.ErrorEntry msg) {
    	WRLinuxUIPlugin.getDefault().logInfo(msg.toString(),null); 
    }
    
    
    /**
     * An entry whose file does not resolve to an existing workspace resource is dropped. The line
     * is stored both as the marker's location text and as its line number, and CHAR_START and
     * CHAR_END of -1 give no character range.
     */
    public void logError(ErrorHandler.ErrorEntry msg) {
    	String file = msg.getFile();
    	IResource f = findFile(file);
    	if (f == null || !f.exists()) {
    		return;
    	}
    	
        try { 
        	IMarker marker = f.createMarker("com.belretec.wrlinux.ui.KCLParseProblemMarker");
            marker.setAttribute(IMarker.LOCATION, String.valueOf(msg.getLine()));
            marker.setAttribute(IMarker.LINE_NUMBER, msg.getLine());
            marker.setAttribute(IMarker.MESSAGE, msg.getMsg());
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            marker.setAttribute(IMarker.CHAR_START, -1);
            marker.setAttribute(IMarker.CHAR_END, -1);
        } catch (CoreException e) {
        	// ignore
        }

    }
    
    /**
     * Same as logError, but with warning severity.
     */
    public void logWarning(ErrorHandler.ErrorEntry msg) {
    	String file = msg.getFile();
    	IResource f = findFile(file);
    	if (f == null || !f.exists()) {
    		return;
    	}

        try {
        	IMarker marker = f.createMarker("com.belretec.wrlinux.ui.KCLParseProblemMarker");
            marker.setAttribute(IMarker.LOCATION, String.valueOf(msg.getLine()));
            marker.setAttribute(IMarker.LINE_NUMBER, msg.getLine());
            marker.setAttribute(IMarker.MESSAGE, msg.getMsg());
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
            marker.setAttribute(IMarker.CHAR_START, -1);
            marker.setAttribute(IMarker.CHAR_END, -1);
        } catch (CoreException e) {
        	// ignore
        }

    }
    
    /**
     * false leaves marker subtypes out, and DEPTH_INFINITE covers every resource in the project;
     * failures are ignored.
     */
    public void clearErrorMarkers() {
    	try {
			fProject.deleteMarkers("com.belretec.wrlinux.ui.KCLParseProblemMarker", false, IResource.DEPTH_INFINITE);
		} catch (CoreException e) {
		}
    }
    
    public void updateShowAll(boolean val) {
    }
    
    public void forward() {
    }
    
    public void backward() {
    }
    
    /**
     * The menu argument is not used; the page records its own current position in the history.
     */
    public void addToHistory(Menu m) {
    	fKernelPage.markInNavigationHistory();
    }    
    
    public boolean isWorkbenchMode() {
    	return true;
    }
    
    public void trace(String message) {
    	WRLinuxUIPlugin.getDefault().trace(message);   
    }
    
	/**
	 * Refreshes the submenu only when the editor is a WRLinuxKernelEditor, then always updates the
	 * page's own actions.
	 */
	public void fireMenuUpdate(){
		if (fEditor instanceof WRLinuxKernelEditor){
			((WRLinuxKernelEditor)fEditor).fireMenuUpdate();
		}
		fKernelPage.updateActions();
	}
    
	public void setStatusLine(Image image,String msg) {
		fEditor.setStatusLine(image,msg);
	}
	public void clearStatusLine() {
		fEditor.clearStatusLine();
	}
	
	public boolean hasDoSave() {
		return true;
	}
	/**
	 * Goes through the editor's save, which returns at once when the editor is not dirty.
	 */
	public void doSave() {
		fEditor.doSave(new NullProgressMonitor());
	}
}
