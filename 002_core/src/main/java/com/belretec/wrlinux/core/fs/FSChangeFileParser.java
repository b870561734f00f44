package com.belretec.wrlinux.core.fs;

import com.belretec.runtime.jni.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes a layout_change_list XML file made of cl entries grouped under change_list
 * elements.
 */
public class FSChangeFileParser {

	/** Real parser instance - lazy initialized */
	private static DocumentBuilder fParser = null;

	/** Location of the file to load */
	private String fLocation;

	//Tag name definition
	private static final String LAYOUT_CHANGE_LIST_TAG = "layout_change_list";
	private static final String CHANGELIST_TAG = "change_list";
	private static final String CL_TAG = "cl";
	private static final String ACTION_TAG = "action";
	private static final String NAME_TAG = "name";
	private static final String SOURCE_TAG = "source";
	private static final String UMODE_TAG = "umode";
	private static final String SIZE_TAG = "size";
	private static final String UID_TAG = "uid";
	private static final String GID_TAG = "gid";
	private static final String MAJOR_TAG = "major";
	private static final String MINOR_TAG = "minor";
	private static final String TARGET_TAG = "target";
	private static final String VERSION_TAG = "version";
	private static final String TOUCHTYPE_TAG = "touch_type";

	/**
	 * Holds the attributes of one cl element as raw strings. Any attribute missing in the file
	 * stays null.
	 */
	public static class FSChangeElement {
		private String fAction;
		private String fName;
		private String fMajor;
		private String fMinor;
		private String fUid;
		private String fGid;
		private String fSource;
		private String fUmode;
		private String fSize;
		private String fTarget;
		private String fTouchType;
		/**
		 * These are the values expected in the action attribute.
		 */
		final static String CHMOD = "chmod";
		final static String DELFILE = "delfile";
		final static String ADDFILE = "addfile";
		final static String ADDBDEV = "addbdev";
		final static String ADDCDEV = "addcdev";
		final static String ADDPIPE = "addpipe";
		final static String ADDSYMLINK = "addsymlink";
		final static String ADDDIR = "adddir";
		final static String TOUCHED = "touched";

		/**
		 * The argument order differs from the order in which attributes are written. Match callers
		 * by name, not by position.
		 */
		public FSChangeElement(String action, String name, String major,
				String minor, String uid, String gid, String source,
				String umode, String size, String target, String touchType) {
			this.fAction = action;
			this.fName = name;
			this.fMajor = major;
			this.fMinor = minor;
			this.fUid = uid;
			this.fGid = gid;
			this.fSource = source;
			this.fUmode = umode;
			this.fSize = size;
			this.fTarget = target;
			this.fTouchType = touchType;
		}

		void setAction(String action) {
			this.fAction = action;
		}

		String getAction() {
			return this.fAction;
		}

		void setName(String name) {
			this.fName = name;
		}

		String getName() {
			return this.fName;
		}

		void setMajor(String major) {
			this.fMajor = major;
		}

		String getMajor() {
			return this.fMajor;
		}

		void setMinor(String minor) {
			this.fMinor = minor;
		}

		String getMinor() {
			return this.fMinor;
		}

		void setUid(String uid) {
			this.fUid = uid;
		}

		String getUid() {
			return this.fUid;
		}

		void setGid(String gid) {
			this.fGid = gid;
		}

		String getGid() {
			return this.fGid;
		}

		void setSource(String source) {
			this.fSource = source;
		}

		String getSource() {
			return this.fSource;
		}

		void setUmode(String umode) {
			this.fUmode = umode;
		}

		String getUmode() {
			return this.fUmode;
		}

		void setSize(String size) {
			this.fSize = size;
		}

		String getSize() {
			return this.fSize;
		}

		void setTarget(String target) {
			this.fTarget = target;
		}

		String getTarget() {
			return this.fTarget;
		}

		public String toString() {
			return new StringBuilder("cl action:").append(this.fAction)
					.append(" name:").append(this.fName).append(" major:")
					.append(this.fMajor).append(" minor:").append(this.fMinor)
					.append(" uid:").append(this.fUid).append(" gid:")
					.append(this.fGid).append(" source:").append(this.fSource)
					.append(" umode:").append(this.fUmode).append(" size:")
					.append(this.fSize).append(" target:").append(this.fTarget)
					.append(" touch_type:").append(this.fTouchType)
					.toString();
		}

		String getTouchType() {
			return fTouchType;
		}

		void setTouchType(String touchType) {
			fTouchType = touchType;
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param location
	 *            The absolute path of the file to load and parse
	 */
	public FSChangeFileParser(String location) {
		fLocation = location;
	}

	/**
	 * Return an XML parser instance. If it doesn't exist, create one.
	 * 
	 * @return The DocumentBuilder instance that will handle the parse.
	 */
	protected DocumentBuilder getParser() {
		// The builder is static, so every instance shares the one created first.
		if (fParser == null) {
			try {
				// now create an XML parser
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				// keep external entities and DTDs out of the parse
				try {
					// Each feature is best effort. A parser that rejects one keeps its default for
					// that feature and for any feature set after it in this block.
					factory.setFeature(
							"http://xml.org/sax/features/external-general-entities",
							false);
					factory.setFeature(
							"http://xml.org/sax/features/external-parameter-entities",
							false);
					factory.setFeature(
							"http://apache.org/xml/features/nonvalidating/load-external-dtd",
							false);
				} catch (ParserConfigurationException e) {
					// features not supported by this parser
				}
				fParser = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				// If creation fails, fParser stays null. The next call tries again, and this call
				// returns null.
				assert (false);
			}
		}

		return fParser;
	}

	/**
	 * Parse the specified file and fill the given list with the changes it
	 * contains.
	 * 
	 * @param changeList
	 *            The list that receives the parsed changes.
	 * @return The operation result, true for success or false for fail.
	 * @throws Exception
	 *            if the file cannot be read or parsed.
	 */
	public boolean loadFile(List<FSChangeElement> changeList) throws Exception {
		// A null location, a missing file or a null list all return false and leave the list
		// untouched.
		if (fLocation != null) {
			File f = new File(fLocation);
			if (!f.exists())
				return false;

			if (null == changeList)
				return false;

			// The list is cleared before parsing, so a parse exception leaves it empty or partly
			// filled.
			changeList.clear();

			FileInputStream file = null;
			try {
				file = new FileInputStream(f);

				Document doc = getParser().parse(file);

				// Process the element tree - root is the document
				Element element = doc.getDocumentElement();
				// Root and child tag names are matched ignoring case. A file with some other root
				// still returns true, with an empty list.
				if (element.getNodeName().equalsIgnoreCase(
						LAYOUT_CHANGE_LIST_TAG)) {
					// Look for the change lists
					NodeList list = element.getChildNodes();
					// Only direct children of the root are examined. Entries from several
					// change_list elements are collected into one list.
					for (int j = 0; j < list.getLength(); j++) {
						Node subNode = list.item(j);
						// ignore whitespace - should only care about elements
						short type = subNode.getNodeType();
						if (type != Node.ELEMENT_NODE)
							continue;

						if (subNode.getNodeName().equalsIgnoreCase(
								CHANGELIST_TAG)) {

							NodeList pathList = subNode.getChildNodes();
							for (int l = 0; l < pathList.getLength(); l++) {
								subNode = pathList.item(l);
								// ignore whitespace - should only care about
								// elements
								type = subNode.getNodeType();
								if (type != Node.ELEMENT_NODE)
									continue;

								if (subNode.getNodeName().equalsIgnoreCase(
										CL_TAG)) {
									NamedNodeMap attrib = subNode
											.getAttributes();
									// An absent attribute leaves its field null. A present but
									// empty attribute gives an empty string.
									if (attrib != null) {
										String action = null;
										String name = null;
										String major = null;
										String minor = null;
										String uid = null;
										String gid = null;
										String source = null;
										String umode = null;
										String size = null;
										String target = null;
										String touchType = null;
										Node attrNode = attrib
												.getNamedItem(ACTION_TAG);
										if (attrNode != null) {
											action = attrNode.getNodeValue();
										}

										attrNode = attrib
												.getNamedItem(NAME_TAG);
										if (attrNode != null) {
											name = attrNode.getNodeValue();
										}

										attrNode = attrib
												.getNamedItem(MAJOR_TAG);
										if (attrNode != null) {
											major = attrNode.getNodeValue();
										}

										attrNode = attrib
												.getNamedItem(MINOR_TAG);
										if (attrNode != null) {
											minor = attrNode.getNodeValue();
										}

										attrNode = attrib
												.getNamedItem(UID_TAG);
										if (attrNode != null) {
											uid = attrNode.getNodeValue();
										}

										attrNode = attrib
												.getNamedItem(GID_TAG);
										if (attrNode != null) {
											gid = attrNode.getNodeValue();
										}

										attrNode = attrib
												.getNamedItem(SOURCE_TAG);
										if (attrNode != null) {
											source = attrNode.getNodeValue();
										}

										attrNode = attrib
												.getNamedItem(UMODE_TAG);
										if (attrNode != null) {
											umode = attrNode.getNodeValue();
										}

										attrNode = attrib
												.getNamedItem(SIZE_TAG);
										if (attrNode != null) {
											size = attrNode.getNodeValue();
										}

										attrNode = attrib
												.getNamedItem(TARGET_TAG);
										if (attrNode != null) {
											target = attrNode.getNodeValue();
										}

										attrNode = attrib
												.getNamedItem(TOUCHTYPE_TAG);
										if (attrNode != null) {
											touchType = attrNode.getNodeValue();
										}
										FSChangeElement change = new FSChangeElement(
												action, name, major, minor,
												uid, gid, source, umode, size,
												target, touchType);
										changeList.add(change);
									}
								}
							}
						}
					}
					return true;
				}
			} finally {
				if (null != file) {
					try {
						file.close();
					} catch (IOException e) {
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * A file that maps to no workspace resource is always editable. Otherwise the workspace
	 * decides, and may make a read-only file writable.
	 */
	private boolean validateEdit(Object context) {
		if (fLocation != null) {
			IFile[] files = ResourcesPlugin.getWorkspace().getRoot()
					.findFilesForLocationURI((new File(fLocation)).toURI());
			if (files.length == 0) {
				// No workspace files, so ok to edit
			} else {
				// Check with workspace to see whether read only or not.
				// And to make read only files writable.
				IStatus status = ResourcesPlugin.getWorkspace().validateEdit(
						files, context);
				if (!status.isOK()) { // Failed
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Write the given changes to the change file.
	 * 
	 * The file is completely overwritten. Unless exporting, a backup of the
	 * original file (original + ".bak" extension) is made if none exists yet.
	 * 
	 * @param changeList
	 *            The changes to write.
	 * @return The operation result, true for success or false for failure.
	 * @throws Exception
	 *            if the file cannot be written.
	 */
	@SuppressWarnings("boxing")
	public boolean saveFile(List<FSChangeElement> changeList,
			boolean exportFile, Object context) throws Exception {
		// Order matters here. The edit check and canWrite run before the backup, and the backup is
		// made before the stream opens, because opening the stream truncates the file.
		if (fLocation != null) {
			if (!validateEdit(context))
				return false;
			// Throws IOException instead of returning false when the file or its parent folder is
			// not writable.
			canWrite();
			File f = new File(fLocation);

			// Save off current file as a backup (if we are not exporting)
			if (!exportFile) {
				// For example, "changes.xml" is backed up to "changes.xml.bak". An existing backup
				// is never overwritten, so it keeps the content from before the first save.
				File backup = new File(new StringBuilder(fLocation).append(
						".bak").toString());
				if (!backup.exists() && f.exists()) {
					FileUtilities.copyFile(f, backup);
				}
			}

			FileOutputStream file = null;
			try {
				// The file is truncated here. A failure later in this block leaves it empty or
				// partial, with the .bak copy as the only earlier content.
				file = new FileOutputStream(f);

				Document doc = getParser().newDocument();
				Element configRootElement = doc
						.createElement(LAYOUT_CHANGE_LIST_TAG); // root element
				configRootElement.setAttribute(VERSION_TAG, "1");
				doc.appendChild(configRootElement);

				// Add available values
				Element changeListElement = doc.createElement(CHANGELIST_TAG);

				Iterator<FSChangeElement> nextChange = changeList.iterator();

				while (nextChange.hasNext()) {
					// change file definition
					FSChangeElement element = nextChange.next();

					Element change = doc.createElement(CL_TAG);
					change.setAttribute(ACTION_TAG, element.getAction());
					change.setAttribute(NAME_TAG, element.getName());
					// Null optional fields are left out instead of being written as empty
					// attributes, so loading them back gives null again.
					if (element.getSource() != null)
						change.setAttribute(SOURCE_TAG, element.getSource());
					if (element.getMajor() != null)
						change.setAttribute(MAJOR_TAG, element.getMajor());
					if (element.getMinor() != null)
						change.setAttribute(MINOR_TAG, element.getMinor());
					if (element.getGid() != null)
						change.setAttribute(GID_TAG, element.getGid());
					if (element.getUid() != null)
						change.setAttribute(UID_TAG, element.getUid());
					if (element.getSize() != null)
						change.setAttribute(SIZE_TAG, element.getSize());
					if (element.getUmode() != null)
						change.setAttribute(UMODE_TAG, element.getUmode());
					if (element.getTarget() != null)
						change.setAttribute(TARGET_TAG, element.getTarget());
					if (element.getTouchType() != null) {
						change.setAttribute(TOUCHTYPE_TAG,
								element.getTouchType());
					}
					changeListElement.appendChild(change);
				}
				configRootElement.appendChild(changeListElement);

				// Now write out the change file
				StreamResult sr = new StreamResult(new OutputStreamWriter(file,
						"UTF-8"));
				serializeDocument(sr, doc);
				file.flush();
				// Closing again in finally has no effect on a stream that is already closed.
				file.close();
				return true;
			} finally {
				if (null != file) {
					try {
						file.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return false;
	}

	/**
	 * Serialize document - with some still potentially implementation
	 * dependent.
	 */
	private static void serializeDocument(StreamResult sr, Document doc)
			throws TransformerException, TransformerConfigurationException {
		TransformerFactory tfactory = TransformerFactory.newInstance();
		try {
			// Factories that do not know this attribute throw IllegalArgumentException. The output
			// is then produced without this indent setting.
			tfactory.setAttribute("indent-number", new Integer(4));
		} catch (IllegalArgumentException ex) {
			// ignore problems - this is not crucial
		}
		Transformer serializer = tfactory.newTransformer();
		Properties oprops = new Properties();
		oprops.put("method", "xml"); //$NON-NLS-2$
		oprops.put("indent", "yes"); //$NON-NLS-2$
		// This only sets the encoding named in the XML declaration. The bytes themselves are
		// encoded by the UTF-8 writer passed in.
		oprops.put("encoding", "UTF8"); //$NON-NLS-2$
		// This is the Xalan-specific key for the same 4-space indent. Other transformers ignore
		// it.
		oprops.put("{http://xml.apache.org/xalan}indent-amount", "4"); //$NON-NLS-2$
		serializer.setOutputProperties(oprops);
		serializer.transform(new DOMSource(doc), sr);
	}

	/**
	 * Check that the file (or, if missing, its parent folder) is writable.
	 * 
	 * @throws IOException
	 *            if the file cannot be written.
	 */
	public void canWrite() throws IOException {
		// A null location passes without any check.
		if (fLocation != null) {
			File f = new File(fLocation);
			if (f.exists()) {
				if (!f.canWrite()) {
					throw new IOException("Can not write file "
							+ f.getAbsolutePath());
				}
			} else {
				// For a file that does not exist yet, writability of the parent folder decides
				// whether it can be created.
				if (!f.getParentFile().canWrite()) {
					throw new IOException("Can not write file "
							+ f.getAbsolutePath());
				}
			}
		}
	}

}
