/*
 * A check-list selection dialog with an extra row below the list holding a label, a text field and
 * a Browse button; the button opens a directory chooser and copies the chosen path into the field.
 * On OK, the checked list elements and, when the field is not empty, its text are put together as
 * the dialog result. The help context id given to the constructor is attached to the dialog area
 * when present; otherwise help is turned off.
 */
package com.belretec.wrlinux.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * WRLinux List Selection Dialog
 * 
 */
public class WRSelectionDialogWithBrowse extends ListSelectionDialog 
{
	/**
	 * Default Constructor - Initializes Multiple Directory Selection Dialog
	 *
	 * @param parent the parent shell
	 * @param input the set of elements for the inner list
	 * @param contentProvider content provider for the inner list
	 * @param labelProvider label provider for the inner list
	 * @param message the message for the dialog
	 * @param contextId the help context id, or null if no help is available
	 */
	public WRSelectionDialogWithBrowse(Shell parent, Object input, IStructuredContentProvider contentProvider, 
                                   ILabelProvider labelProvider, String message,String contextId) 
	{
		super(parent, input, contentProvider, labelProvider, message);
		fContextId = contextId;
	}
	
	
   protected Control createDialogArea(Composite parent) 
    {
    	Composite contents = (Composite) super.createDialogArea(parent);
    	// The browse row is created in parent as a sibling after the list composite built by the
    	// superclass, so it appears beneath the list.
    	addBrowseButton(parent);
    	Dialog.applyDialogFont(parent);
    	if(fContextId != null)
			PlatformUI.getWorkbench().getHelpSystem().setHelp(contents, fContextId);
	    else
		    setHelpAvailable(false);
    	return contents;
    }
   private void addBrowseButton(Composite parent) 
   {
		Composite browseFolderComposite = new Composite(parent,SWT.NONE);
		GridLayout browseFolderLayout = new GridLayout();
		// Three columns: the info label, the folder text field and the browse button.
		browseFolderLayout.numColumns = 3;
		browseFolderLayout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		browseFolderComposite.setLayout(browseFolderLayout);
	    GridData data = new GridData(GridData.FILL_HORIZONTAL);	    
		browseFolderComposite.setLayoutData(data);
		Label infoLabel = new Label (browseFolderComposite,SWT.NONE) ;		
		infoLabel.setText(WRLinuxAppMessages.getString("WRSelectionDialogWithBrowse.0"));
		fFolderText= new Text(browseFolderComposite,SWT.BORDER);   
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 200;
		fFolderText.setLayoutData(data);
   	    Button browseButton= createButton(browseFolderComposite,BROWSE_BUTTON_ID ,WRLinuxAppMessages.getString("WRSelectionDialogWithBrowse.1"),false);
        setButtonLayoutData(browseButton);
        SelectionListener listener = new SelectionAdapter() 
        {
        	
           public void widgetSelected(SelectionEvent e)
           {
				DirectoryDialog dialog = new DirectoryDialog(getShell(),SWT.OPEN);
				dialog.setText(WRLinuxAppMessages.getString("WRSelectionDialogWithBrowse.2"));
				// open returns null when the user cancels, so in that case the field keeps
				// whatever it already held.
				fBrowsedFolder = dialog.open();
				if (fBrowsedFolder != null)
				{
					fFolderText.setText(fBrowsedFolder);
				}   
           }
        };
        browseButton.addSelectionListener(listener);
        
    }   
   /**
    * Replaces the superclass result with the checked elements in viewer order followed by the
    * field text as a String; for example two checked entries plus "/opt/sdk" in the field give a
    * three-element list with the path last.
    */
   protected void okPressed() 
   {
   	List<Object> list= new ArrayList<Object>();
	Object[] children = getViewer().getCheckedElements();
	if (children != null) 
	{
		list.addAll(Arrays.asList(children));
	}	
	// The field text is read rather than fBrowsedFolder, so a path typed by hand is returned as
	// well; an empty field adds nothing and no duplicate check is made against the checked
	// elements.
	if(fFolderText.getText().length()!=0)
			{
		      list.add(fFolderText.getText());
			}
	setResult(list);
	setReturnCode(OK);
	close();
    
   }
   private String fContextId;	
   /**
    * Offset from CLIENT_ID so the id stays out of the range used by the standard dialog buttons.
    */
   private static final int BROWSE_BUTTON_ID = IDialogConstants.CLIENT_ID + 1;
   private Text fFolderText;
   /**
    * Written only by the browse listener; okPressed reads the text field instead.
    */
   private String fBrowsedFolder; 
}
