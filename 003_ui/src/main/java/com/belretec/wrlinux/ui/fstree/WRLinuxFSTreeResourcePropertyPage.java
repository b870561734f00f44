/*
 * Property page for an FS tree node that shows its file-system location and whether it is a folder
 * or a file, both in read-only text fields. createContents reads the node, its project and its
 * location from the page element. If the element is not a node or has no project, the page shows
 * an error and returns an empty composite. Nothing can be edited, so performOk and performCancel
 * simply accept.
 */
package com.belretec.wrlinux.ui.fstree;

import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.osgi.util.TextProcessor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;

public class WRLinuxFSTreeResourcePropertyPage extends PropertyPage 
{    
    
	/**
	 * Set in createContents; if it is still null after the node check, the page shows only the
	 * error message.
	 */
	private IProject		    fPlatformProject;
	private IPath				fLocation;
	private WRLinuxFSTreeNode   fNode;
	
	/**
	 * Width hint counted in average characters; a longer path wraps inside the SWT.WRAP text
	 * field.
	 */
	private static final int    MAX_VALUE_WIDTH = 80;	//the max char count of dir text;
	
    protected Control createContents(Composite parent)
    {
        // Must run before convertWidthInCharsToPixels, which relies on the dialog font metrics it
        // records.
        initializeDialogUnits(parent);   
        
        Composite composite= new Composite(parent, SWT.NONE);
        composite.setFont(parent.getFont());
        GridLayout layout = new GridLayout();
        // Two columns give each row a label on the left and its value on the right.
        layout.numColumns = 2;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        
        // Reset on every call, so an element that is not a node always reaches the error branch.
        fPlatformProject= null;
        
		IAdaptable element = getElement();		
        if (element instanceof WRLinuxFSTreeNode ) {
        	fNode = (WRLinuxFSTreeNode)element;
        	fPlatformProject = ((WRLinuxFSTreeNode)element).getProject();        	
        	fLocation = ((WRLinuxFSTreeNode)element).getLocation();
        }
        
        if ( fPlatformProject == null )
		{	
			setErrorMessage(WRLinuxUIMessages.getString("WRLinuxFSTreePropertyPage.1"));			
			return composite;								
		}
        
		/************************************************************
		 *  Create: Location 
		 ************************************************************/  
		Label  pathLabel = new Label(composite, SWT.NONE);
		pathLabel.setText("Location:");

		GridData  gd = new GridData();        
		// Keeps the label level with the first line when a long path wraps.
		gd.verticalAlignment = SWT.TOP;       
		pathLabel.setLayoutData(gd);

		Text pathValueText = new Text(composite, SWT.WRAP |SWT.READ_ONLY );

		// TextProcessor adds directional markers in bidirectional locales so the path segments
		// display in order.
		String pathString = TextProcessor.process(fLocation.toString());
		pathValueText.setText(pathString);

		gd = new GridData();
		// Converts 80 characters to pixels with the dialog font; grab plus FILL then lets the
		// field widen with the dialog.
		gd.widthHint = convertWidthInCharsToPixels(MAX_VALUE_WIDTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		pathValueText.setLayoutData(gd);
		// The widget background color makes the read-only text field blend in with the labels.
		pathValueText.setBackground(pathValueText.getDisplay()
				.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		/************************************************************
		 *  Create: Type
		 ************************************************************/  
		Label typeTitle = new Label(composite, SWT.LEFT);		
		typeTitle.setText("Type:");		
		
		Text typeValue = new Text(composite, SWT.LEFT  |SWT.READ_ONLY );
		String type = fNode.isFolder() ? "Folder" : "File";
		typeValue.setText(type);
		typeValue.setBackground(typeValue.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		
        Dialog.applyDialogFont(composite);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.belretec.wrlinux.ui.fstree_property_page");
        
    	return composite;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.preference.PreferencePage#performOk()
     */
    public boolean performOk() {
    	return true;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.preference.IPreferencePage#performCancel()
     */
    public boolean performCancel() {

		return true;
	}
}
