/*
 * Edits and displays an image-manager field backed by an ImageManagerPolicy. The widget shows an
 * upload box, the currently selected image and a list of other images, each as an ImageEntryWidget
 * child. initSelf must run first: it builds the hidden paste fields and the upload widget and
 * reads the policy's configuration. updateSelf then reconciles the child widgets with the policy's
 * image list and selected image, and localRender prints them according to the mode string. New
 * images arrive through the upload listener on submit, or through postDecode, which reads the
 * content id and file path that a client-side paste wrote into the hidden fields; both record the
 * imported name so the next updateSelf can open that image's editor.
 */
package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.util.FileFilter;
import com.dorvavia.gui.orchid.widget.OFileUpload;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.js.JSClipboardClient;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.widget.OFileInput;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;
import com.dorvavia.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Image manager widget.
 */
@PublicApi
public class OImageManagerPolicyWidget extends OFieldPolicyWidget implements Editor, Viewer, JSWidget, JSClipboardClient
{
    /**
     * Used both as the logger name and as the source class passed to logp.
     */
    private static String CLASS = OImageManagerPolicyWidget.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);
   
    /**
     * Upload widget whose submit button triggers ImageUploadListener; its size limit comes from
     * the maxFileSize parameter.
     */
    protected OFileUpload _fileUpload;

    /**
     * Entry widgets for the policy's images, kept in step with the policy by updateSelf and
     * rendered except in singleUploadSingleSelect mode.
     */
    protected List<ImageEntryWidget> _imageWidgets;

    /**
     * Separate entry widget for the selected image, rebuilt only when the selected policy changes;
     * null when nothing is selected.
     */
    protected ImageEntryWidget _selectedImageWidget;

    protected ImageManagerPolicy _policy;

    /**
     * Name returned by importImage for the latest single-file upload or paste, matched against
     * policy names in updateSelf to open the editor for the new entry; zip bundle imports do not
     * update it.
     */
    protected String _latestUploadedPolicyName;

    /**
     * Gates every editing affordance (upload, delete, select, edit, paste); set in initSelf from
     * the session mode being 2.
     */
    protected boolean _isEdit = false;
    
    /**
     * Mode string from the policy; the code compares it with noUploadSingleSelect,
     * singleUploadSingleSelect and multipleUploadSingleSelect to decide what is shown and allowed.
     */
    protected String _mode;

    /** For editor */
    protected OHidden _pastedContentId;

    /** For editor */
    protected OHidden _pastedFilePath;

    /**
     * Value of showPasteButton (default true), consulted by hasJSPaste only after the mode and
     * edit checks pass.
     */
    protected boolean _configuredShowPasteButton = false;

    /**
     * File-name filter from the policy; when null, uploads and pastes skip the suffix check
     * entirely.
     */
    protected FileFilter _filter;

    /**
     * Suffixes handed to the client script through getInitParams.
     */
    protected List<String> _acceptedSuffixes;

    /**
     * Maximum file size in kilobytes, or -1 when the maxFileSize parameter is absent.
     */
    protected int _maxFileSizeK;

    /**
     * Must run before updateSelf, localRender and the paste handling, since they all dereference
     * the fields set here.
     */
    public void initSelf(OrchidContext oc)
            throws OrchidException
    {
        // The cast assumes this widget is always configured with an ImageManagerPolicy.
        _policy = (ImageManagerPolicy) getPolicy();

        _filter = _policy.getSuffixFileNameFilter();
        
        // The hidden fields are created and added as children so they take part in decoding; the
        // client paste script writes into them and addPastedFile reads them back.
        _pastedFilePath = new OHidden();
        addAndInitChild(oc, _pastedFilePath);
        _pastedContentId = new OHidden();
        addAndInitChild(oc, _pastedContentId);

        _isEdit = getContentSession().getMode() == 2;
        
        _imageWidgets = new ArrayList<ImageEntryWidget>();

        _fileUpload = new OFileUpload();
        
        // The setting is in kilobytes and is converted to bytes below; for example 500 becomes
        // 512000.
        _maxFileSizeK = PolicyUtil.getParameterAsInt("maxFileSize", -1, _policy);

        _fileUpload.setMaxFileSize(_maxFileSizeK * 1024);

        addAndInitChild(oc, _fileUpload);

        ((OSubmitButton)_fileUpload.getSubmitButton()).addSubmitListener(new ImageUploadListener());
        
        _acceptedSuffixes = _policy.getAcceptedSuffixes();

        _mode = _policy.getMode();
        
        _configuredShowPasteButton = PolicyUtil.getParameterAsBoolean("showPasteButton", true, _policy);
    }

    /**
     * Reconciles the child widgets with the policy: widgets whose policy is gone are discarded,
     * widgets are created for new policies, and the selected widget is replaced when the selection
     * changes. Any exception is logged and swallowed, so the children may be left partly updated.
     */
    public void updateSelf(OrchidContext oc)
        throws OrchidException
    {
        try {
            // Indexes the existing widgets by their policy, relying on Policy equality, so that
            // entries surviving a round trip keep their widget and its state.
            Map<Policy, ImageEntryWidget> policyWidgetMap = new HashMap<Policy, ImageEntryWidget>();

            Set<ImageEntryWidget> widgetSet = new HashSet<ImageEntryWidget>();

            for (ImageEntryWidget widget : _imageWidgets) {
                Policy policy = widget.getPolicy();
                policyWidgetMap.put(policy, widget);
            }
            
            ImageSetPolicy[] policies = _policy.getImages();
            
            for (Policy policy : _policy.getImages()) {
                ImageEntryWidget widget = policyWidgetMap.get(policy);
                if (widget != null) {
                    widgetSet.add(widget);
                }
            }

            // Removals are collected first and applied afterwards so that _imageWidgets is not
            // modified while the loop above iterates over it.
            List<ImageEntryWidget> toRemove = new ArrayList<ImageEntryWidget>();
            
            for (ImageEntryWidget widget : _imageWidgets) {
                if (!widgetSet.contains(widget)) {
                    discardChild(widget);
                    toRemove.add(widget);
                }
            }
            
            for (int i = 0; i < toRemove.size(); i++) {
                _imageWidgets.remove(toRemove.get(i));
            }
            
            boolean openedEditorForUploaded = false;
            
            for (int i = 0; policies != null && i < policies.length; i++) {
                Object widget = policyWidgetMap.get(policies[i]);
                
                // Only policies without an existing widget get a new one; reused widgets keep the
                // flags they were created with.
                if (widget == null) {
                    boolean selectable = false;
                    boolean unselectable = false;
                    boolean deletable = false;
                    boolean editable = false;
                    
                    // In edit mode, list entries are deletable except in noUploadSingleSelect, and
                    // selectable only in the two modes that show a separate selected-image area.
                    // Outside edit mode every flag stays false.
                    if (_isEdit) {
                        deletable = !_mode.equals("noUploadSingleSelect");
                        selectable = _mode.equals("multipleUploadSingleSelect") || _mode.equals("noUploadSingleSelect");
                        editable = _policy.allowEdit();
                    }
                    
                    boolean derivativeViewable = false; 
                            
                    ImageEntryWidget newWidget = new ImageEntryWidget(policies[i], _policy, false, selectable, unselectable, deletable, editable, derivativeViewable);

                    addAndInitChild(oc, newWidget);
                    _imageWidgets.add(newWidget);
                    
                    // The editor opens automatically only for the entry whose policy name matches
                    // the image just imported, and only if editing is allowed and the policy asks
                    // for it on upload.
                    if (editable && _policy.openEditorOnUpload() && 
                            _latestUploadedPolicyName != null && _latestUploadedPolicyName.length() > 0 &&
                            _latestUploadedPolicyName.equals(policies[i].getPolicyName())) {
                        newWidget.doOpenFile(oc);
                        openedEditorForUploaded = true;
                    }
                }
            }

            ImageSetPolicy selectedImagePolicy = _policy.getSelectedImage();
            
            // With no selection any old selected widget is discarded, so localRender shows the
            // noneSelected text in the modes that have a selected-image heading.
            if (selectedImagePolicy == null) {
                if (_selectedImageWidget != null) {
                    discardChild(_selectedImageWidget);
                }
                _selectedImageWidget = null;
            } else {
                if (_selectedImageWidget == null || 
                        !selectedImagePolicy.equals(_selectedImageWidget.getPolicy())) {
                    boolean selectable = false;
                    boolean unselectable = false;
                    boolean deletable = false;
                    boolean editable = false;
                    boolean derivativeViewable = false;
                    
                    // For the selected entry, deletion is allowed in the two upload modes and
                    // unselecting in the two modes that list selectable images; selectable is
                    // never set here.
                    if (_isEdit) {
                        deletable = _mode.equals("singleUploadSingleSelect") || _mode.equals("multipleUploadSingleSelect");
                        unselectable = _mode.equals("noUploadSingleSelect") || _mode.equals("multipleUploadSingleSelect");
                        editable = _policy.allowEdit();
                    }
                    
                    if (_selectedImageWidget != null) {
                        discardChild(_selectedImageWidget);
                    }
                    
                    _selectedImageWidget = new ImageEntryWidget(selectedImagePolicy, _policy, true, selectable, unselectable, deletable, editable, derivativeViewable);
                    
                    addAndInitChild(oc, _selectedImageWidget);
        
                    // The second condition only evaluates to true after an editor was opened for a
                    // new upload in this pass, which guarantees _latestUploadedPolicyName is
                    // non-null, so the editor also opens on the selected copy when the uploaded
                    // image became the selection.
                    if ((editable && _policy.openEditorOnSelect()) ||
                            (openedEditorForUploaded && _latestUploadedPolicyName.equals(selectedImagePolicy.getPolicyName()))) {
                        _selectedImageWidget.doOpenFile(oc);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error creating child widgets.", e);
        }
    }

    /**
     * Asks the policy to generate any images it still needs, wrapping an IOException as a
     * CMException so the caller's store contract is kept.
     */
    public void store()
        throws CMException
    {
        try {
            _policy.generateImagesIfNeeded();
        } catch (IOException e) {
            throw new CMException("Exception", e);
        }
    }
    
    @Override
    public void localRender(OrchidContext oc)
        throws IOException, OrchidException
    {
        Device device = oc.getDevice();

        // The hidden paste fields are rendered in every mode so their ids, passed to the client
        // script in getInitParams, exist on the page.
        _pastedContentId.render(oc);
        _pastedFilePath.render(oc);

        try {
            // The upload box appears in edit mode unless the mode is noUploadSingleSelect; in
            // singleUploadSingleSelect it appears only while no image is selected, so that mode
            // holds one image at a time.
            if (_isEdit && 
                    ((! _mode.equals("noUploadSingleSelect")) && 
                            ((! _mode.equals("singleUploadSingleSelect")) || 
                                (_policy.getSelectedImage() == null)))) {
                device.print("<div>");
                _fileUpload.render(oc);
                device.print("</div>");
            }   
        } catch (CMException e) {
            logger.log(Level.WARNING, "Error deciding if to render upload.", e);
        }

        // The headings and their "none" messages are printed only in the two modes that separate
        // the selected image from the selectable list.
        if (_mode.equals("multipleUploadSingleSelect") || _mode.equals("noUploadSingleSelect")) {
            device.println("<h2>" + LocaleUtil.format("cm.field.ImageManager.selectedImage", oc.getMessageBundle()) + "</h2>");
            if (_selectedImageWidget == null) {
                device.println("<p>" + LocaleUtil.format("cm.field.ImageManager.noneSelected",oc.getMessageBundle()) + "</p>");
            }
        }
        
        if (_selectedImageWidget != null) {
            _selectedImageWidget.render(oc);
            device.print("<br style='clear: both; float: none;'/>");
        }
    
        if (_mode.equals("multipleUploadSingleSelect") || _mode.equals("noUploadSingleSelect")) {
            device.println("<h2>" + LocaleUtil.format("cm.field.ImageManager.selectableImages",oc.getMessageBundle()) + "</h2>");
            if (_imageWidgets.size() == 0) { 
                device.println("<p>" + LocaleUtil.format("cm.field.ImageManager.none",oc.getMessageBundle()) + "</p>");
            }
        }
        
        // In singleUploadSingleSelect only the selected widget is shown, so the list and its
        // clearing break are skipped.
        if (!_mode.equals("singleUploadSingleSelect")) {
            for (int i = 0; i < _imageWidgets.size(); i++) {
                ((OWidget) _imageWidgets.get(i)).render(oc);
            }
        
            device.print("<br style='clear: both; float: none;'/>");
        }
    }
    
    /**
     * Handles the upload submit. The checks run in a fixed order: empty file name (silently
     * ignored), filter rejection, file-name length, size limit, then the import itself. Each
     * failure reports a message and returns before anything is imported.
     */
    protected class ImageUploadListener implements WidgetEventListener
    {
        public void processEvent(OrchidContext oc, OrchidEvent oe)
                throws OrchidException
        {
            if (_fileUpload.wasFileUploaded()) {
                try {
                    OFileInput fileInput = _fileUpload.getFileInput();

                    if (StringUtil.isEmpty(fileInput.getFileName())) {
                        return;
                    }

                    if (_filter != null &&
                        !_filter.accept(_fileUpload.getFileInput().getFileName(), "/", false))
                    {
                        String acceptDescription = _filter.getAcceptDescription(oc.getMessageBundle(), oc.getLocale());
                        String error = LocaleUtil.format("cm.field.FileManager.FileNotAllowed", 
                                        new Object[] {_fileUpload.getFileInput().getFileName()}, 
                                        oc.getLocale(), oc.getMessageBundle());
                        
                        if (acceptDescription != null) {
                            handleError(oc, error + " " + acceptDescription);    
                        } else {
                            handleError(oc, error);
                        }
                        return;
                    }
                    
                    int maxFileNameLength = getMaxFilenameLength();
                    
                    // The length limit is skipped when the policy scrambles file names, presumably
                    // because the stored name no longer derives from the uploaded one.
                    if (!_policy.scrambleFilenames() &&
                        fileInput.getFileName().length() > maxFileNameLength) {
                        String msg = LocaleUtil.format("cm.field.ImageManager.FilenameTooLong",
                                                       oc.getMessageBundle()) +
                            " " +
                            maxFileNameLength;
                
                        MessageUtil.addErrorMessage(oc, msg);
                        return;
                    }

                    // Here the maximum size is always appended to the message, whereas the
                    // ImageTooBigException branch below appends it only when a limit is
                    // configured.
                    if (_fileUpload.maxFileSizeExceeded()) {
                        String errorMessage =
                                LocaleUtil.format("cm.field.ImageManager.FileTooBig", oc.getMessageBundle()) + " " +
                                LocaleUtil.format("cm.field.ImageManager.MaxAllowedSize", 
                                                    new Object[] { Integer.valueOf(_maxFileSizeK) },
                                                    oc.getLocale(),
                                                    oc.getMessageBundle());
                        
                        MessageUtil.addErrorMessage(oc, errorMessage);
                        return;
                    }
                
                    try {
                        String contentType = fileInput.getFileContentType();
                        String fileName = fileInput.getFileName();
                        InputStream fileData = fileInput.getFileData();

                        // A zip or jar bundle is imported as many images and leaves
                        // _latestUploadedPolicyName untouched; a single image records its new
                        // policy name for updateSelf.
                        if (isZipArchiveUploaded(contentType, fileName)) {
                            _policy.importZipBundle(fileData);
                        } else {
                            _latestUploadedPolicyName = _policy.importImage(fileName, fileData);
                        }
                    } catch (ImageFormatException e) {
                        String errorMessage =
                                LocaleUtil.format("cm.field.ImageManager.ImageFileFormatError", oc.getMessageBundle());
                        
                        handleError(oc, errorMessage);
                        
                        return;
                    } catch (ImageTooBigException e) {
                        String errorMessage =
                                LocaleUtil.format("cm.field.ImageManager.FileTooBig", oc.getMessageBundle());
                    
                        if (_maxFileSizeK != -1) {
                            errorMessage +=
                                " " + LocaleUtil.format("cm.field.ImageManager.MaxAllowedSize",
                                                        new Object[] { Integer.valueOf(_maxFileSizeK) },
                                                        oc.getLocale(),
                                                        oc.getMessageBundle());
                        }
                        
                        handleError(oc, errorMessage);
                        
                        return;
                    } catch (DuplicateFilenamesInBundleException e) {
                        MessageUtil.setWarningMessage(oc,
                                              LocaleUtil.format("cm.field.ImageManager.DupeFileNames",
                                                                oc.getMessageBundle()));
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING,  "Error uploading file", e);

                    String exceptionMsg = e.getMessage();
                    
                    String msg =
                        LocaleUtil.format("cm.field.ImageManager.UploadFailed", oc.getMessageBundle()) +
                        (exceptionMsg != null ? ": " + exceptionMsg : "");
                
                    MessageUtil.addErrorMessage(oc, msg);
                }
            }
        }

        /**
         * Matches on the file name first, case-insensitively, so "Photos.ZIP" returns true
         * regardless of content type; otherwise the content type must be one of the listed archive
         * types.
         */
        private boolean isZipArchiveUploaded(String contentType, String fileName)
        {
            if (fileName != null) {
                fileName = fileName.toLowerCase();

                if (fileName.endsWith(".zip") || fileName.endsWith(".jar")) {
                    return true;
                }
            }

            return
                contentType.equals("application/zip") ||
                contentType.equals("application/x-zip") ||
                contentType.equals("application/x-zip-compressed") ||
                contentType.equals("application/x-compress") ||
                contentType.equals("application/x-compressed") ||
                contentType.equals("application/java-archive") ||
                contentType.equals("application/x-jar") ||
                contentType.equals("application/x-java-archive") ||
                contentType.equals("application/x-java-jar");
            
        }

    }
    
    /**
     * Derives the longest accepted upload file name from the policy namespace length. If reading
     * the front-generation flag fails, the failure is logged and the shorter rule is used.
     */
    protected int getMaxFilenameLength() {
        boolean frontGenerationEnabled = false;

        try {
            frontGenerationEnabled = _policy.isFrontGenerationEnabled();
        } catch(CMException e) {
            logger.log(Level.WARNING, "Failed to read config content", e);
        }
       
        int nameSpaceLength = _policy.getNameSpace().length();
        
        // For example, with a 10-character namespace this returns 128 - 10 - 1 - 12 = 105.
        if (frontGenerationEnabled) {
            /* Out of 128 chars, subtract the namespace, one char for the separating dot
             * and 12 chars reserved for the size name.
             */
            return (128 - nameSpaceLength - 1 - 12);
        } else {
            // Integer division; with a 10-character namespace this gives (86 - 10) / 2 = 38.
            return ((86 - nameSpaceLength) / 2);
        } 
    }

    public String getJSWidgetClassName()
            throws OrchidException
    {
        return "JSImageManagerWidget";
    }

    public String getFriendlyName()
        throws OrchidException
    {
        return getName();
    }
    
    public final String[] getJSScriptDependencies()
    {
        return null;
    }

    public String getInitScript()
        throws OrchidException
    {
        return JSWidgetUtil.genInitScript(this);
    }
    
    /**
     * Builds the arguments for the client widget's init script. The second string deliberately
     * holds three comma-separated values: the path field id, the suffix list and the type list.
     * For example, suffixes jpg and png give the list ['jpg', 'png']; with no suffixes it stays
     * [].
     */
    public String[] getInitParams()
            throws OrchidException
    {
        StringBuilder suffixList = new StringBuilder("[");
        
        if (_acceptedSuffixes != null) {
            for (String suffix : _acceptedSuffixes) {
                // A length greater than 1 means at least one suffix follows the opening bracket,
                // so a separator is needed.
                if (suffixList.length() > 1) {
                    suffixList.append(", ");
                }
                suffixList.append("'" + suffix + "'");
            }
        }
        
        suffixList.append("]");
        
        String typeList = "['image', 'file']";
        
        return new String[] { "'" + _pastedContentId.getCompoundId() + "'",
                "'" + _pastedFilePath.getCompoundId() + "', " + suffixList.toString() + ", " + typeList};
    }

    public boolean hasJSCopy()
            throws OrchidException
    {
        return false;
    }

    public String getCopyButtonTooltip()
    {
        return "cm.label.CopyFile";
    }

    /**
     * Paste is offered under the same conditions as the upload box in localRender. Operator
     * precedence groups the last two operands, so singleUploadSingleSelect blocks paste only while
     * an image is selected. If that check fails, the error is logged and paste is refused.
     */
    public boolean hasJSPaste()
            throws OrchidException
    {
        try {
            if (!_isEdit || _mode.equals("noUploadSingleSelect") || 
                _mode.equals("singleUploadSingleSelect") && (_policy.getSelectedImage() != null)) {
                return false;
            }
        } catch (CMException e) {
            logger.log(Level.WARNING, "Error checking if paste enabled.", e);
            return false;
        }
        
        return _configuredShowPasteButton;
    }

    public String getPasteButtonTooltip()
    {
        return "cm.label.PasteFile";
    }
    
    /**
     * Returns the text after the last slash: "a/b/c.jpg" gives "c.jpg", and "c.jpg" is returned
     * unchanged.
     */
    protected static String getFilePart(String pathString)
    {
        if (pathString.indexOf("/") > -1) {
            String fileName = pathString.substring(pathString.lastIndexOf("/") + 1, pathString.length());
            return fileName;
        }
        
        return pathString;
    }

    /**
     * Returns the text before the last slash: "a/b/c.jpg" gives "a/b", and a path without a slash
     * gives "".
     */
    protected static String getDirPart(String pathString)
    {
        if (pathString.indexOf("/") > -1) {
            String path = pathString.substring(0, pathString.lastIndexOf("/"));
            return path;
        }
        
        return "";
    }


    /**
     * Runs after the request is decoded, so the hidden fields hold any values the client paste
     * script submitted.
     */
    public void postDecode(OrchidContext oc)
        throws OrchidException
    {
        addPastedFile(oc);
    }

    /**
     * Imports a file pasted from another content item, identified by the content id and the file
     * path in the hidden fields. It applies the same filter and size rules as an upload and
     * records the new policy name for updateSelf.
     */
    protected void addPastedFile(OrchidContext oc)
    {
        String idString = _pastedContentId.getValue();
        String pathString = _pastedFilePath.getValue();

        if (StringUtil.isEmpty(idString) || StringUtil.isEmpty(pathString)) {
            return;
        }
        
        try {
            // The fields are cleared before any processing, so a failed or rejected paste is not
            // retried on the next request.
            _pastedContentId.setValue("");
            _pastedFilePath.setValue("");

            boolean acceptedByFilter = true;
            
            if (_filter != null) {
                String filePart = getFilePart(pathString);
                String dirPart = getDirPart(pathString);
             
                // Unlike the upload check, which passes "/" as the directory, this passes the real
                // directory part of the pasted path.
                acceptedByFilter = _filter.accept(filePart, dirPart, false);
            }

            if (_filter != null && !acceptedByFilter)
            {
                String acceptDescription = _filter.getAcceptDescription(oc.getMessageBundle(), oc.getLocale());
                String error = LocaleUtil.format("cm.field.FileManager.FileNotAllowed", 
                                new Object[] {getFilePart(pathString)}, 
                                oc.getLocale(), oc.getMessageBundle());
                
                if (acceptDescription != null) {
                    handleError(oc, error + " " + acceptDescription);    
                } else {
                    handleError(oc, error);
                }
            } else {
                ContentId id = ContentIdFactory.createContentId(idString);
    
                ContentPolicy content =
                    (ContentPolicy) getContentSession().getPolicyCMServer().getPolicy(id);
            
                if (_maxFileSizeK != -1) {
                    // The limit is converted to bytes before the comparison; for example, with a
                    // 500 K limit a 600000-byte file is rejected because it exceeds 512000.
                    if (content.getFileInfo(pathString).getSize() > (_maxFileSizeK * 1024)) {
                        String errorMessage =
                                LocaleUtil.format("cm.field.ImageManager.FileTooBig", oc.getMessageBundle()) + " " +
                                LocaleUtil.format("cm.field.ImageManager.MaxAllowedSize",
                                                    new Object[] { Integer.valueOf(_maxFileSizeK) },
                                                    oc.getLocale(),
                                                    oc.getMessageBundle());
                        
                        handleError(oc, errorMessage);
                        
                        return;
                    }
                }
                
                // The whole file is exported into memory and then re-read as a stream, because
                // importImage takes an InputStream rather than a content reference.
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                
                content.exportFile(pathString, os);
                InputStream is =
                    new BufferedInputStream(new ByteArrayInputStream(os.toByteArray()));

                try {
                    // Only the file-name part of the path is used as the imported image's name.
                    _latestUploadedPolicyName = _policy.importImage(getFilePart(pathString), is);
                } catch (ImageFormatException e) {
                    String errorMessage =
                            LocaleUtil.format("cm.field.ImageManager.ImageFileFormatError", oc.getMessageBundle());
                    
                    handleError(oc, errorMessage);
                    
                    return;
                } catch (ImageTooBigException e) {
                    String errorMessage =
                            LocaleUtil.format("cm.field.ImageManager.FileTooBig", oc.getMessageBundle());
                    
                    if (_maxFileSizeK != -1) {
                        errorMessage +=
                            " " + LocaleUtil.format("cm.field.ImageManager.MaxAllowedSize",
                                                    new Object[] { Integer.valueOf(_maxFileSizeK) },
                                                    oc.getLocale(),
                                                    oc.getMessageBundle());
                    }
                    
                    handleError(oc, errorMessage);
                    
                    return;
                }
            }
        } catch (Exception e) {
            // Any other failure, including a bad content id or a failed policy lookup, is logged
            // and reported as a paste failure followed by the exception message.
            logger.logp(Level.WARNING,
                        CLASS, "addPastedItems", "Could not add pasted file: " +
                        idString + ": " + pathString, e);

            String msg =
                LocaleUtil.format("cm.field.ImageManager.PasteFailed", oc.getMessageBundle())  + ": " +
                e.getMessage();
            
            MessageUtil.addErrorMessage(oc, msg);
        }
    }

}
