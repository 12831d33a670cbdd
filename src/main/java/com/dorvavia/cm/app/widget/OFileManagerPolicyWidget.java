/*
 * Shows and edits the files of a content through an OFileList backed by a ContentFileModel, takes
 * uploads through an OFileUpload, and copies pasted files from another content using two hidden
 * fields. initSelf builds the children and reads the parameters, and registers a listener that
 * checks each new upload for emptiness, the suffix filter and the size before writing it as one
 * file or as the entries of a zip archive. postDecode runs the paste, checking the filter again
 * before importing. initValueFromPolicy sets the display options, and getInitParams hands the
 * hidden field ids and the accepted suffixes and types to the client script.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.model.impl.ContentFileModel;
import com.dorvavia.cm.app.policy.FilePolicy;
import com.dorvavia.cm.app.util.FileUploadUtil;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.InputStreamWithMimeType;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.util.FileFilter;
import com.dorvavia.gui.orchid.widget.OFileList;
import com.dorvavia.gui.orchid.widget.OFileUpload;
import com.dorvavia.orchid.ErrorMessageException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.js.JSClipboardClient;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;
import com.dorvavia.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A widget for managing the files of a FilePolicy.
 * <p>
 * Parameters used:
 * <ul>
 *   <li><b>useTree</b> - Should the tree view of the file listing be used. Default = true.
 *   <li><b>showFiles</b> - Show files in the file listing or not. Default = true.
 *   <li><b>showDirectories</b> - Show directories in the file listing or not. Default = true.
 *   <li><b>showCreateDirectory</b> - Show the button used to create directories or not. Default = true.
 *   <li><b>showDeleteDirectory</b> - Show the button used to delete directories or not. Default = true.
 *   <li><b>showDeleteFile</b> - Show the button used to delete files or not. Default = true.
 *   <li><b>fileListSize</b> - The size of the file list, in number of rows. Default = 10.
 *   <li><b>showFileList</b> - Show the file list or not. Default = true.
 *   <li><b>showFileUpload</b> - Show the file upload feature or not. Default = true.
 *   <li><b>fileListAccessKey</b> - The access key to use for the file list. Default = none.
 *   <li><b>fileListTabIndex</b> - The tab index to use for the file list. Default = 0.
 *   <li><b>fileUploadAccessKey</b> - The access key to use for the file upload field. Default = none.
 *   <li><b>fileUploadTabIndex</b> - The tab index to use for the file upload field. Default = 0.
 *   <li><b>requireUploadButtonClick</b> - Require that a file upload is actually done (by pressing the upload button)
 *       before the uploaded file is accepted. Default = false.
 *   <li><b>showPasteButton</b> - show the button that enables file pasting feature when copying files between different content objects.
 *       Default = true.
 *   <li><b>maxFileSize</b> - the max size (in kilobytes) of files that are allowed to be uploaded. Default is -1.
 *   <li><b>unzipArchive</b> - If the uploaded file is a zip or a jar archive, instead of storing it all of its entries are added as its own files in the content. Default = false.
 *   <li><b>acceptResourceTypes</b> - A comma or space separated list of resource types accepted by the widget. Default = null.
 * </ul>
 *  
 * @see com.dorvavia.cm.app.policy.FilePolicy
 */
@PublicApi
public class OFileManagerPolicyWidget extends OFieldPolicyWidget implements
        JSWidget, JSClipboardClient, Editor, Viewer {
    /**
     * Passed as the source class to every logp call in this class.
     */
    protected final static String CLASS = OFileManagerPolicyWidget.class.getName();
    
    protected final static Logger logger = Logger.getLogger(CLASS);

    private OFileList fileList;
    private OFileUpload fileUpload;

    /**
     * The client script fills these with the source content id and the file path of a paste;
     * addPastedFile reads them after decoding and then clears them.
     */
    protected OHidden pastedContentId;
    protected OHidden pastedFilePath;
    
    private boolean showFileList = true;
    private boolean showFileUpload = true;
    private boolean requireUploadButtonClick = false;
    /**
     * Replaced in initSelf by the showPasteButton parameter, whose default there is true.
     */
    private boolean showPasteButton = false;
    private boolean unzipArchive = false;
    /** The resource(file) types that the widget should accept... */
    private Set<String> acceptedResourceTypes = null;
    /**
     * Null when the policy defines no suffix filter; uploads, zip entries and pastes are checked
     * against it only when it is set.
     */
    private FileFilter filter;

    // Can be null if no suffix filter is defined!
    private List<String> acceptedSuffixes;
    /**
     * Used here only to build the message shown when an upload exceeds the maximum size.
     */
    private FileUploadUtil uploadUtil = new FileUploadUtil();

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        pastedFilePath = new OHidden();
        addAndInitChild(oc, pastedFilePath);
        pastedContentId = new OHidden();
        addAndInitChild(oc, pastedContentId);

        fileList = new OFileList();
        ContentFileModel mdl = new ContentFileModel();
        // Binds the list model to the policy's content, so listing and writing work on that
        // content's files.
        mdl.setContent(getPolicy().getContent());
        fileList.setFileModel(mdl);        
        
        addAndInitChild(oc, fileList);
        
        fileUpload = new OFileUpload();

        int maxFileSize = PolicyUtil.getParameterAsInt("maxFileSize", -1, getPolicy());
        // The parameter is in kilobytes and the upload widget takes bytes: 500 becomes 512000, and
        // the default -1 becomes -1024.
        fileUpload.setMaxFileSize(maxFileSize * 1024);
        addAndInitChild(oc, fileUpload);
        
        // Common policy parameters for both fileList and fileUpload
        FilePolicy policy = getFilePolicy();

        this.requireUploadButtonClick = PolicyUtil.getParameterAsBoolean("requireUploadButtonClick", false, policy);

        showPasteButton = PolicyUtil.getParameterAsBoolean("showPasteButton", true, getPolicy());

        this.unzipArchive = PolicyUtil.getParameterAsBoolean("unzipArchive", false, getPolicy());

        String acceptResourceTypes = PolicyUtil.getParameter("acceptResourceTypes", getPolicy());
        if (acceptResourceTypes != null) {
            acceptedResourceTypes = new HashSet<String>();
            // Commas and spaces both separate tokens and empty tokens are skipped, so "jpg, png"
            // yields {jpg, png}; repeated types collapse in the set, and an empty value gives an
            // empty set rather than null.
            StringTokenizer st = new StringTokenizer(acceptResourceTypes, ", ");
            while (st.hasMoreTokens()) {
                String resourceType = st.nextToken();
                acceptedResourceTypes.add(resourceType);
            }
        }
        
        acceptedSuffixes = policy.getAcceptedSuffixes();
        
        // Add a suffix filter to uploads and the file list.
        filter = policy.getSuffixFileNameFilter();
        if (this.filter != null) {
            fileList.addFileFilter(filter);
        }
        
        fileUpload.getFileInput().addNewFileListener(new WidgetEventListener() {
            @Override
            public void processEvent(OrchidContext orchidContext,
                    OrchidEvent event) throws OrchidException {
                // Acts only on events from this widget's own file input.
                if (event.getWidget() == fileUpload.getFileInput()) {
                    if (fileUpload.getFileInput().isFileEmpty()) {
                        handleError(
                                orchidContext,
                                LocaleUtil.format(
                                		"cm.field.FileManager.EmptyFileNotAllowed",
                                		new Object[] {fileUpload.getFileInput().getFileName()},
                                		orchidContext.getLocale(),
                                		orchidContext.getMessageBundle()));
                    } else if (!fileUpload.getFileInput().isFileEmpty() && (!requireUploadButtonClick || fileUpload.wasFileUploaded())) {
                        // The name is checked as a file, not a directory, in the list's current
                        // directory.
                        if (filter != null && !filter.accept(
                                fileUpload.getFileInput().getFileName(),
                                fileList.getCurrentDirectory(), false)) {
                            String acceptDescription = filter.getAcceptDescription(
                            	orchidContext.getMessageBundle(), orchidContext.getLocale());

                            String error = LocaleUtil.format(
                            		"cm.field.FileManager.FileNotAllowed",
                            		new Object[] {fileUpload.getFileInput().getFileName()},
                            		orchidContext.getLocale(),
                            		orchidContext.getMessageBundle());
                            // The filter's description of what it accepts is added to the message
                            // when it has one.
                            if (acceptDescription != null) {
                                handleError(orchidContext, error + " " + acceptDescription);
                            } else {
                                handleError(orchidContext, error);
                            }
                        } else if (fileUpload.maxFileSizeExceeded()) {                        	
                        	String errorMessage = uploadUtil.formatFileUploadMaxFileSizeErrorMessage(orchidContext,
                        			fileUpload.getFileInput().getFileSize(),
                        			fileUpload.getMaxFileSize());
                        	MessageUtil.addErrorMessage(orchidContext, errorMessage);
						} else {
                            try {                    
                                String fileName = fileUpload.getFileInput().getFileName();
                                InputStream fileData = fileUpload.getFileInput().getFileData();
                                
                                // The suffix test is case-insensitive, so "Pics.ZIP" is unpacked;
                                // the archive itself is not stored, only its entries.
                                if (unzipArchive && fileName != null &&
                                		(fileName.toLowerCase().endsWith(".zip") || fileName.toLowerCase().endsWith(".jar"))) {
                                	writeFilesFromZip(fileData);
                                } else {
                                	writeFile(fileList.getCurrentDirectory() + "/" + fileName, fileData);
                                }
                                
                                // Refreshes the list so the newly written files appear.
                                fileList.updateLists(orchidContext);
                            } catch (IOException ioe) {
                                // A read failure is reported with the localized upload error
                                // message and the exception.
                                handleError(
                                        LocaleUtil
                                                .format(
                                                        "cm.field.FileManager.UploadError",
                                                        orchidContext.getMessageBundle()),
                                        ioe,
                                        orchidContext);
                            }
                        }
                    }
                }
            }

			// Reads the entries in archive order and writes each file entry below the current
			// directory, skipping directory entries, names with a ".." segment and names the
			// filter rejects. For example, in current directory "/img" the entry "a/b.png" is
			// checked as "b.png" in "/img/a" and written to "/img/a/b.png".
			private void writeFilesFromZip(InputStream fileData) throws IOException,
					ErrorMessageException {
				
				ZipInputStream zis = new ZipInputStream(fileData);
				
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					// Directory entries carry no data, so no write is made for them.
					if (entry.isDirectory()) {
						continue;
					}
					
					String entryName = entry.getName();
					// Keeps any entry with a ".." segment from being written outside the current
					// directory.
					if (!isRelativeEntryName(entryName)) {
						continue;
					}
					
					String currentDirectory = fileList.getCurrentDirectory();
					if (filter != null) {
						String entryDir = getDirPart(entryName);
						// An entry without a directory part, such as "b.png", is checked against
						// the current directory itself.
						String directory = entryDir.length() > 0 ? currentDirectory + "/" + entryDir : currentDirectory;
						if (!filter.accept(getFilePart(entryName), directory, false)) {
							continue;
						}
					}
					
					// The zip stream is passed as the data; it yields only the current entry's
					// bytes until getNextEntry moves on.
					writeFile(currentDirectory + "/" + entryName, zis);
				}
			}

			private void writeFile(String path, InputStream data)
					throws ErrorMessageException {
				// The cast holds because initSelf gave the list a ContentFileModel.
				ContentFileModel fileModel = (ContentFileModel) fileList.getFileModel();
				fileModel.writeFile(path, true, data);
			}
        });
    }

    @Override
    public void postDecode(OrchidContext oc) throws OrchidException {
        // Runs after the request values are decoded, so the hidden fields hold what the client
        // sent.
        addPastedFile(oc);
    }

    private void addPastedFile(OrchidContext oc) {
        String idString = pastedContentId.getValue();
        String pathString = pastedFilePath.getValue();

        // Nothing is pasted unless both the content id and the path arrived.
        if (StringUtil.isEmpty(idString) || StringUtil.isEmpty(pathString)) {
            return;
        }
                
        try {
            // Clearing first means a paste is attempted once even if it fails below.
            pastedContentId.setValue("");
            pastedFilePath.setValue("");
            
            // The client side code uses the filter to check if a file is okay 
            // but since it can be modified on the client this needs to be
            // checked again. 
            boolean acceptedByFilter = true;
            if (filter != null) {
                String filePart = getFilePart(pathString);
                // The filter is applied to the target directory, the list's current one, not to
                // the directory of the source file.
                String dirPart = fileList.getCurrentDirectory();
                acceptedByFilter = filter.accept(filePart, dirPart, false);
            }      

            if (filter != null && !acceptedByFilter) {
                String acceptDescription = filter.getAcceptDescription(
                    oc.getMessageBundle(), oc.getLocale());

                String error = LocaleUtil.format(
                        "cm.field.FileManager.FileNotAllowed",
                        new Object[] {getFilePart(pathString)},
                        oc.getLocale(),
                        oc.getMessageBundle());
                if (acceptDescription != null) {
                    handleError(oc, error + " " + acceptDescription);
                } else {
                    handleError(oc, error);
                }
            } else {            
                // Loads the source content and exports the whole file into memory before importing
                // it.
                ContentId id = ContentIdFactory.createContentId(idString);
                Content content = (Content) PolicyCMServerVersionUtil.getContent(getContentSession().getPolicyCMServer(), id);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                content.exportFile(pathString, os);
                
                InputStream is = new ByteArrayInputStream(os.toByteArray());
                
                ContentFileInfo fileInfo = content.getFileInfo(pathString);
                
                // Wrapping keeps the source file's mime type for the import.
                if (fileInfo.getMimeType() != null) {
                    is = new InputStreamWithMimeType(is, fileInfo.getMimeType());
                }                    
                
                
                String pastePath = getPasteFilePath(pathString);
                // Unlike uploads, which write through the list model, pastes go in through the
                // FilePolicy.
                getFilePolicy().importFile(pastePath, is);                
                fileList.updateLists(oc);
            }    
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "addPastedItems", 
                "Could not add pasted file: " + idString + ": " + pathString, e);
        }
    }        

    /**
     * Keeps only the file name and puts it in the current directory: "/docs/a.pdf" becomes
     * "/a.pdf" when the current directory is "/", and "/img/a.pdf" when it is "/img". A path
     * without a slash is used whole as the name.
     */
    private String getPasteFilePath(String filePath) {
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        String directory = fileList.getCurrentDirectory();
        if (!"/".equals(directory)) {
            directory = directory + "/";
        }
        return directory + fileName;
    }

    /**
     * Logs a warning and returns null when the policy is of another class, so callers must allow
     * for null.
     */
    protected FilePolicy getFilePolicy() {
        try {
            return (FilePolicy) getPolicy();
        } catch (ClassCastException cce) {
            logger
                    .logp(Level.WARNING, CLASS, "getFilePolicy",
                            "Wrong policy class, got "
                                    + getPolicy().getClass().getName()
                                    + " expected "
                                    + FilePolicy.class.getName(), cce);

            return null;
        }
    }

    @Override
    public void initValueFromPolicy() throws CMException {
        Policy policy = getPolicy();

        fileList.setUseTree(PolicyUtil.getParameterAsBoolean("useTree", true, policy));
        fileList.setShowFiles(PolicyUtil.getParameterAsBoolean("showFiles", true, policy));
        fileList.setShowDirectories(PolicyUtil.getParameterAsBoolean("showDirectories", true, policy));
        fileList.setShowCreateDirectory(PolicyUtil.getParameterAsBoolean("showCreateDirectory", true, policy));
        fileList.setShowDeleteDirectory(PolicyUtil.getParameterAsBoolean("showDeleteDirectory", true, policy));
        fileList.setShowDeleteFile(PolicyUtil.getParameterAsBoolean("showDeleteFile", true, policy));

        fileList.getFileList().setSize(PolicyUtil.getParameterAsInt("fileListSize", 10, policy));
        setShowFileList(PolicyUtil.getParameterAsBoolean("showFileList", true, policy));
        setShowFileUpload(PolicyUtil.getParameterAsBoolean("showFileUpload", true, policy));
        
        fileList.getFileList().setAccessKey(PolicyUtil.getParameterAsChar("fileListAccessKey", (char) 0, getPolicy()));
        fileList.getFileList().setTabIndex(PolicyUtil.getParameterAsInt("fileListTabIndex", 0, getPolicy()));
        
        fileUpload.getFileInput().setAccessKey(PolicyUtil.getParameterAsChar("fileUploadAccessKey", (char) 0, getPolicy()));
        fileUpload.getFileInput().setTabIndex(PolicyUtil.getParameterAsInt("fileUploadTabIndex", 0, getPolicy()));
                
        // Only allow modifications when the session is in write mode
        if (getContentSession().getMode() != 2) {
            fileList.setShowCreateDirectory(false);
            fileList.setShowDeleteDirectory(false);
            fileList.setShowDeleteFile(false);
            
            setShowFileUpload(false);
        }
    }
    
    public void setShowFileList(boolean showFileList) {
        this.showFileList = showFileList;
    }
    
    public boolean getShowFileList() {
        return showFileList; 
    }

    public void setShowFileUpload(boolean showFileUpload) {
        this.showFileUpload = showFileUpload;
    }
    
    public boolean getShowFileUpload() {
        return showFileUpload;
    }
    
    @Override
    public void localRender(OrchidContext oc) throws OrchidException,
            IOException {

        // The hidden fields are rendered even when the upload and list are hidden, so the client
        // script can still fill them for a paste.
        pastedContentId.render(oc);
        pastedFilePath.render(oc);
        
        if (showFileUpload) {
            fileUpload.render(oc);
        }
        
        if (showFileList) {
            fileList.render(oc);
        }
    }

    @Override
    public String getJSWidgetClassName() throws OrchidException {
        return "JSFileManagerWidget";
    }

	@Override
	public String getFriendlyName() throws OrchidException {
		return getName();
	}

    @Override
    public final String[] getJSScriptDependencies() {
        return null;
    }

    @Override
    public String getInitScript() throws OrchidException {
        return JSWidgetUtil.genInitScript(this);
    }

    @Override
    public String[] getInitParams() throws OrchidException {
        StringBuffer suffixList = new StringBuffer("[");

        if (acceptedSuffixes != null) {
            for (Iterator<String> iter = acceptedSuffixes.iterator(); iter.hasNext();) {
                String suffix = iter.next();
                suffixList.append("'" + suffix + "'");
                if (iter.hasNext()) {
                    suffixList.append(", ");
                }
            }
        }
        suffixList.append("]");
        
        StringBuffer typeList = new StringBuffer("[");
        if (acceptedResourceTypes != null) {
            // Types come out in HashSet order, which does not follow the order in the parameter.
            for (Iterator<String> iter = acceptedResourceTypes.iterator(); iter.hasNext();) {
                String resourceType = iter.next();
                typeList.append("'" + resourceType + "'");
                if (iter.hasNext()) {
                    typeList.append(", ");
                }
            }
        }       
        typeList.append("]");        
        
        return new String[] {
                JSWidgetUtil.toJSString(pastedContentId.getCompoundId()),
                JSWidgetUtil.toJSString(pastedFilePath.getCompoundId()),
                suffixList.toString(),
                typeList.toString()
        };
    }
    
    @Override
    public boolean hasJSCopy() throws OrchidException {
        return false; // We don't support single file copy.
    }
    
    @Override
    public String getCopyButtonTooltip() {
        // Returns a message key, not display text.
        return "cm.label.CopyFile";
    }

    @Override
    public boolean hasJSPaste() throws OrchidException {
        return showPasteButton;
    }
    
    @Override
    public String getPasteButtonTooltip() {
        return "cm.label.PasteFile";
    }
    
    /**
     * Returns the text after the last slash: "a/b/c.txt" gives "c.txt", and "c.txt" is returned
     * unchanged.
     */
    private static String getFilePart(String pathString) {
        if (pathString.indexOf("/") > -1) {
            String fileName = pathString.substring(pathString.lastIndexOf("/") + 1, pathString.length());
            return fileName;            
        }
        return pathString;
    }    
    
    /**
     * Rejects null and any name that has a segment exactly "..", after backslashes are turned into
     * slashes: "a\..\b" is rejected, while "a/..b" and "a/b" are kept.
     */
    private static boolean isRelativeEntryName(String name) {
        if (name == null) {
            return false;
        }
        for (String segment : name.replace('\\', '/').split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns the text before the last slash: "a/b/c.txt" gives "a/b", and a name without a slash
     * gives "".
     */
    private static String getDirPart(String pathString) {
        if (pathString.indexOf("/") > -1) {
            String path = pathString.substring(0, pathString.lastIndexOf("/"));
            return path;            
        }
        return "";
    }    
}
