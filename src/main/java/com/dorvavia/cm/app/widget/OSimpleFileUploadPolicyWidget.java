/*
 * Edits a single file kept on a file policy: upload, display with a MIME-type icon, and delete.
 * initValueFromPolicy reads the suffix filter and upload parameter, loads the current directory
 * and file name, and binds the file model to the policy. initSelf sets up the upload widget and
 * delete button with listeners. The upload listener validates the file, writes it and removes the
 * previous one, the delete listener removes the file and clears the name, and storeSelf writes the
 * directory and name back. The inner listeners share _fileDir, _fileName and _fileModel with the
 * outer widget.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.model.impl.ContentFileModel;
import com.dorvavia.cm.app.policy.FilePolicy;
import com.dorvavia.cm.app.util.FileUploadUtil;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.util.URLBuilder;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.impl.PolicyParameterReader;
import com.dorvavia.common.activation.MimeUtil;
import com.dorvavia.gui.orchid.util.FileFilter;
import com.dorvavia.gui.orchid.widget.OFileUpload;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OFileInput;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.util.LocaleUtil;

import java.io.FileNotFoundException;
import java.io.IOException;

public class OSimpleFileUploadPolicyWidget extends OFieldPolicyWidget
        implements Viewer, Editor {
    // this will not handle file lists, only one file

    PolicyParameterReader _parameterReader = new PolicyParameterReader();

    /**
     * Filter on accepted file name suffixes, taken from the policy; when null, checkFileSuffix
     * accepts every name.
     */
    FileFilter _suffixFilter;

    /**
     * When true, a new file is taken only once the upload widget reports wasFileUploaded; when
     * false, every new-file event is processed.
     */
    boolean _requireUploadButtonClick;

    OFileUpload _fileUploadWidget = new OFileUpload();

    OSubmitButton _deleteFileButton = new OSubmitButton();

    /**
     * Bound to the policy in initValueFromPolicy; builds paths and writes and deletes the stored
     * files.
     */
    ContentFileModel _fileModel = new ContentFileModel();

    /**
     * Name of the current file; null when there is none, which hides the file entry in
     * localRender.
     */
    String _fileName;
    
    /**
     * Directory of the current file; set and cleared together with _fileName and written to the
     * policy by storeSelf.
     */
    String _fileDir;

    private static final String UNKNOWN_TYPE_ICON = "/icons/48/document.png";

    /**
     * The icon path is prefix plus MIME type plus suffix, e.g. "image/png" gives
     * "image/48x48/image/png.png", looked up in the content with external id "p.Icons".
     */
    String _iconPrefix = "image/48x48/";

    String _iconSuffix = ".png";

    String _iconContentExternalId = "p.Icons";
    
    private FileUploadUtil uploadUtil = new FileUploadUtil();

    public void initValueFromPolicy() throws CMException {
        FilePolicy filePolicy = getFilePolicy();

        readInputTemplateParameters(filePolicy);

        setFile(filePolicy.getFilePath(), filePolicy.getFileName());
        
        _fileModel.setContent(filePolicy);
    }

    public void initSelf(OrchidContext oc) throws OrchidException {
        // the parameter is given in kilobytes
        int maxFileSize = PolicyUtil.getParameterAsInt(
                "maxFileSize", -1, getPolicy());
        // Converted to bytes, e.g. 200 becomes 204800; the default -1 is passed on as -1024.
        _fileUploadWidget.setMaxFileSize(maxFileSize * 1024);
        
        addAndInitChild(oc, _fileUploadWidget);
        addAndInitChild(oc, _deleteFileButton);

        // The listeners are inner classes, so they read and change this widget's file fields
        // directly.
        _fileUploadWidget.getFileInput().addNewFileListener(
                new FileUploadListner());
        _deleteFileButton.addSubmitListener(new FileDeleteListener());
        _deleteFileButton.setLabel(LocaleUtil.format(
                "cm.widget.FileList.DeleteFile", oc.getMessageBundle()));

        // Outside edit mode both controls are hidden, leaving only the file icon and name.
        _fileUploadWidget.setVisible(PolicyWidgetUtil.isEditMode(this));
        _deleteFileButton.setVisible(PolicyWidgetUtil.isEditMode(this));
    }

    public void storeSelf() throws CMException {
        FilePolicy filePolicy = getFilePolicy();

        // After a delete both values are null, so storing clears the file from the policy.
        filePolicy.setFilePath(_fileDir);
        filePolicy.setFileName(_fileName);

    }

    public void localRender(OrchidContext oc) throws IOException,
            OrchidException {

        Device device = oc.getDevice();

        _fileUploadWidget.render(oc);


        if (_fileName != null) {
            device.println("<br />");
            device.println("<div class='imageEntry selectedImageEntry'>");

            String mimeType = MimeUtil.getMimeType(_fileName);
            String filePath = _iconPrefix + mimeType + _iconSuffix;
            ExternalContentId iconsId = new ExternalContentId(_iconContentExternalId);

            // fall back to the generic icon if there is none for the mime type
            try {
                // Only used to test whether an icon exists for the type; the returned info is
                // ignored, and either exception switches to the generic icon.
                getContentSession().getPolicyCMServer().getContent(iconsId)
                        .getFileInfo(filePath);
            } catch (FileNotFoundException e1) {
                mimeType = null;
                filePath = null;
            } catch (CMException e) {
                mimeType = null;
                filePath = null;
            }

            // A null mimeType at this point means no type icon was found, so the generic icon from
            // the image directory is used.
            String iconUrl = mimeType != null ? URLBuilder.getFileUrl(iconsId,
                    filePath, oc) : oc.getPathHandler().getImageDirPath()
                    + UNKNOWN_TYPE_ICON;

            device
                    .println("<img style='vertical-align: middle;' width='48' height='48' src='"
                            + iconUrl + "'/>");

            device.println("<div class='metadata'>");
            // The file name is escaped before going into the heading.
            device.println("<h2>" + WidgetUtil.escapeString(_fileName) + "</h2>");
            device.println("<p>");
            _deleteFileButton.render(oc);
            device.println("</p>");
            device.println("</div>");

            device.println("</div>");
        }
    }
    
    protected void readInputTemplateParameters(FilePolicy filePolicy) {
        _suffixFilter = filePolicy.getSuffixFileNameFilter();

        _requireUploadButtonClick = _parameterReader.getBooleanParameter(
                "requireUploadButtonClick", false, filePolicy);
    }

    protected FilePolicy getFilePolicy() {
        return (FilePolicy) getPolicy();
    }

    protected boolean checkFileSuffix(OrchidContext oc, String fileDir,
            String fileName) {
        // Fails only when a filter exists and rejects the name; the error text is the not-allowed
        // message plus the filter's accept description when it has one.
        if (_suffixFilter != null
                && !_suffixFilter.accept(fileName, fileDir, false)) {
            String acceptDescription = _suffixFilter.getAcceptDescription(oc
                    .getMessageBundle(), oc.getLocale());

            String error = LocaleUtil
                    .format("cm.field.FileManager.FileNotAllowed",
                            new Object[] { fileName }, oc.getLocale(), oc
                                    .getMessageBundle());

            handleFileUploadError(oc, error
                    + (acceptDescription != null ? " "
                            + acceptDescription : ""));

            return false;
        }

        return true;
    }

    /**
     * Uses the limit set on the upload widget in initSelf; when it is exceeded, adds an error with
     * the actual and maximum sizes and returns false.
     */
    protected boolean checkFileSize(OrchidContext oc) {
        if (!_fileUploadWidget.maxFileSizeExceeded()) {
            return true;
        }

    	String errorMessage = uploadUtil.formatFileUploadMaxFileSizeErrorMessage(
    			oc,
    			_fileUploadWidget.getFileInput().getFileSize(),
    			_fileUploadWidget.getMaxFileSize());
        
    	MessageUtil.addErrorMessage(oc, errorMessage);

    	return false;
    }

    /**
     * Protected hook through which every validation error is reported, so subclasses can route
     * upload errors differently.
     */
    protected void handleFileUploadError(OrchidContext oc, String message) {
        handleError(oc, message);
    }    

    private void setFile(String path, String name) {
        _fileName = name;
        _fileDir = path;
    }

    private class FileUploadListner implements WidgetEventListener {
        public void processEvent(OrchidContext oc, OrchidEvent event)
                throws OrchidException {
            // The same listener type could receive events from other widgets, so anything other
            // than this file input is ignored.
            if (event.getWidget() != _fileUploadWidget.getFileInput()) {
                return;
            }

            OFileInput fileInput = _fileUploadWidget.getFileInput();

            // An empty file is rejected with a message naming it, and nothing is written.
            if (fileInput.isFileEmpty()) {
                handleFileUploadError(oc, LocaleUtil.format(
                        "cm.field.FileManager.EmptyFileNotAllowed",
                        new Object[] { fileInput.getFileName() },
                        oc.getLocale(), oc.getMessageBundle()));
                return;
            }

            if (!_requireUploadButtonClick
                    || _fileUploadWidget.wasFileUploaded()) {
                try {
                    String fileName = fileInput.getFileName();
                    // The new file is placed in a directory named after this widget's getName().
                    String fileDir = getName();

                    // The size is checked only if the suffix passes, so at most one validation
                    // error is reported per upload.
                    if (checkFileSuffix(oc, fileDir, fileName)
                            && checkFileSize(oc)) {
                        String oldPath;
                        if (_fileDir == null || _fileName == null) {
                            oldPath = null;
                        } else {
                            // The old path is captured before the write so the previous file can
                            // be removed once the new one is saved.
                            oldPath = _fileModel.buildPath(_fileDir, _fileName);
                        }

                        String path = _fileModel.buildPath(fileDir, fileName);

                        _fileModel.writeFile(path, true,
                                _fileUploadWidget.getFileInput().getFileData());

                        setFile(fileDir, fileName);

                        // The old file is removed only when its path differs; for example,
                        // replacing "f/a.png" with "f/b.png" deletes a.png, while re-uploading
                        // "f/a.png" overwrites it in place.
                        if (!path.equals(oldPath)) {
                            _fileModel.deleteFile(oldPath, false);
                        }
                    }
                } catch (IOException ioe) {
                    // A write failure is reported as an upload error; because setFile runs after
                    // the write, the fields keep their previous values.
                    handleError(
                            LocaleUtil.format(
                                    "cm.field.FileManager.UploadError", oc
                                            .getMessageBundle()), ioe, oc);
                }
            }
        }
    }

    private class FileDeleteListener implements WidgetEventListener {
        public void processEvent(OrchidContext oc, OrchidEvent event)
                throws OrchidException {
            if (event.getWidget() != _deleteFileButton) {
                return;
            }

            // Deletion happens only when a file is set; clearing both fields hides the entry and
            // makes storeSelf write nulls.
            if (_fileDir != null && _fileName != null) {
                String path = _fileModel.buildPath(_fileDir, _fileName);
                _fileModel.deleteFile(path, false);
                _fileDir = null;
                _fileName = null;
            }
        }
    }
}
