/*
 * Edits a resource bundle field made of three parts: a text input for the base file name, a list
 * of the content's files whose names start with that base and end in .properties, and an upload
 * control that writes new files into the content. initSelf builds and wires the children.
 * initValueFromPolicy fills the name and installs the file filter, and storeSelf writes the
 * trimmed name back to the policy. The upload listener rebuilds the filter from the name as
 * currently typed, checks the file against it and against the size limit, and writes accepted
 * files through the same file model the list shows.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.model.impl.ContentFileModel;
import com.dorvavia.cm.app.policy.ResourceBundlePolicy;
import com.dorvavia.cm.app.util.FileUploadUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.util.FileFilter;
import com.dorvavia.gui.orchid.widget.OFileList;
import com.dorvavia.gui.orchid.widget.OFileUpload;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.widget.OFileInput;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

@PublicApi
public class OResourceBundlePolicyWidget extends OFieldPolicyWidget implements
        Editor, Viewer {
    private static final long serialVersionUID = 1L;

    private OTextInput _fileNameBase;

    private OFileUpload _fileUpload;

    private OFileList _fileList;

    private ContentFileModel _fileModel;

    private FileFilter _fileFilter;

    private FileUploadUtil uploadUtil = new FileUploadUtil();

    public void initSelf(OrchidContext oc) throws OrchidException {
        _fileNameBase = new OTextInput();
        addAndInitChild(oc, _fileNameBase);

        _fileUpload = new OFileUpload();

        // The maxFileSize parameter is read in kilobytes and converted to bytes, so 100 becomes
        // 102400; when the parameter is absent, the default -1 is passed on as -1024.
        int maxFileSize = PolicyUtil.getParameterAsInt("maxFileSize", -1, getPolicy());
        _fileUpload.setMaxFileSize(maxFileSize * 1024);

        addAndInitChild(oc, _fileUpload);
        // The listener is registered on the inner file input, and processEvent only reacts to
        // events whose widget is that same input.
        _fileUpload.getFileInput().addNewFileListener(new FileUploadListner());

        // The list and the upload listener share this model, so a file written on upload appears
        // in the list, and changing its filter changes what the list shows.
        _fileModel = new ContentFileModel();
        _fileModel.setContent(getPolicy().getContent());

        _fileList = new OFileList();
        _fileList.setFileModel(_fileModel);
        _fileList.setShowCreateDirectory(false);
        _fileList.setShowDeleteDirectory(false);
        _fileList.setShowDeleteFile(true);
        _fileList.setShowDirectories(false);
        _fileList.setShowFiles(true);
        addAndInitChild(oc, _fileList);

        // mode 2 is edit mode
        boolean editMode = getContentSession().getMode() == 2;
        // In any mode other than 2 the name is read-only, the upload control is hidden and the
        // list is disabled.
        _fileNameBase.setEditable(editMode);
        _fileUpload.setVisible(editMode);
        _fileList.setEnabled(editMode);
    }

    public void storeSelf() throws CMException {
        // The cast requires the policy to be a ResourceBundlePolicy and throws ClassCastException
        // otherwise; trimming keeps surrounding spaces out of the stored base name.
        ResourceBundlePolicy resourceBundlePolicy = (ResourceBundlePolicy) getPolicy();
        resourceBundlePolicy.setFileNameBase(_fileNameBase.getText().trim());
    }

    public void localRender(OrchidContext oc) throws OrchidException,
            IOException {
        Device device = oc.getDevice();
        device.println("<fieldset class='field' >");
        device.println("<h2>");
        device.printLocalized("cm.field.ResourceBundle.fileNameBase");
        device.println("</h2>");
        _fileNameBase.render(oc);
        device.println("</fieldset>");

        device.println("<fieldset class='field' >");
        device.println("<h2>");
        device.printLocalized("cm.field.ResourceBundle.fileList");
        device.println("</h2>");
        _fileList.render(oc);
        // The upload control is visible only in edit mode, so viewers get just the file list.
        if (_fileUpload.isVisible()) {
            device.println("<br />");
            _fileUpload.render(oc);
        }
        device.println("</fieldset>");
    }

    public void initValueFromPolicy() throws CMException {
        ResourceBundlePolicy resourceBundlePolicy = (ResourceBundlePolicy) getPolicy();
        String fileNameBase = resourceBundlePolicy.getFileNameBase();
        _fileNameBase.setValue(fileNameBase);

        // At load the filter comes from the stored name; on upload it is rebuilt from the text
        // field.
        updateFileFilter(fileNameBase);
    }

    private void updateFileFilter(String fileNameBase) {
        // Clearing first keeps exactly one filter on the model, so the rebuild on every upload
        // does not stack filters.
        _fileModel.clearFileFilters();
        _fileFilter = new FileFilter() {

            public boolean accept(String fileName, String path, boolean isDirectory) {
                // The base is quoted so dots and other regex characters match literally, and
                // matches() needs the whole name to fit. With base "messages",
                // "messages_sv.properties" is accepted, while "messages.txt" and
                // "my_messages.properties" are rejected. A null base becomes "null" through
                // String.valueOf.
                if (!isDirectory &&
                        fileName.matches(Pattern.quote(String.valueOf(fileNameBase)) + ".*\\.properties")) {
                    return true;
                } else {
                    return false;
                }
            }

            public String getAcceptDescription(ResourceBundle bubdle,
                    Locale locale) {
                return LocaleUtil.format(
                        "cm.field.ResourceBundle.onlyAccept",
                        new Object[] { fileNameBase + "*.properties" },
                        locale, bubdle);
            }
        };
        _fileModel.addFileFilter(_fileFilter);
    }

    private class FileUploadListner implements WidgetEventListener {
        public void processEvent(OrchidContext oc, OrchidEvent event)
                throws OrchidException {
            OFileInput fileInput = _fileUpload.getFileInput();
            // Handles the event only when it comes from this upload input and a file actually
            // arrived.
            if (event.getWidget() == fileInput && _fileUpload.wasFileUploaded()) {
                try {
                    String fileName = fileInput.getFileName();
                    updateFileFilter(_fileNameBase.getText().trim());
                    // The name check runs before the size check, so a file failing both reports
                    // only the name error, and a file is written only when both checks pass.
                    if (_fileFilter != null && !_fileFilter.accept(fileName, "", false)) {
                        String message = _fileFilter.getAcceptDescription(oc.getMessageBundle(), oc.getLocale());
                        handleError(oc, message);
                    } else if (_fileUpload.maxFileSizeExceeded()) {
                        String errorMessage = uploadUtil.formatFileUploadMaxFileSizeErrorMessage(oc, _fileUpload.getFileInput().getFileSize(), _fileUpload.getMaxFileSize());
                        MessageUtil.addErrorMessage(oc, errorMessage);
                    } else {
                        _fileModel.writeFile(fileName, fileInput.getFileData());
                    }
                } catch (IOException ioe) {
                    // An IOException while reading or writing the upload is reported with the
                    // localized upload error message and the exception.
                    handleError(LocaleUtil.format(
                            "cm.field.FileManager.UploadError", oc
                                    .getMessageBundle()), ioe, oc);
                }

            }
        }
    }
}
