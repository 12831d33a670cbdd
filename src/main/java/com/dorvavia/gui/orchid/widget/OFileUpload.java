package com.dorvavia.gui.orchid.widget;

import com.dorvavia.cm.app.util.FileUploadUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OFileInput;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

/**
 * File upload widget combining an OFileInput with an upload button.
 */
@PublicApi
public class OFileUpload extends OWidgetBase
{
    public static final String MAX_FILE_SIZE_PARAMETER_NAME = "maxFileSize";

    private OFileInput fileInput;

    private OSubmitButton submitButton;

    private boolean fileUploaded;

    /**
     * -1 means no limit. Server-side, any value of 0 or below also disables the check.
     */
    private int maxFileSize = -1;

    private FileUploadUtil uploadUtil = new FileUploadUtil();

    @Override
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        fileInput = new OFileInput();
        submitButton = new OSubmitButton();
        addAndInitChild(oc, submitButton);
        addAndInitChild(oc, fileInput);
        submitButton.setLabel(LocaleUtil.format("cm.widget.FileUpload.Upload", oc.getMessageBundle()));

        String clientErrorString = uploadUtil.formatFileUploadMaxFileSizeErrorMessage(oc);

        // The script embeds maxFileSize as it is at init time. A later setMaxFileSize changes
        // maxFileSizeExceeded but not this client check. On a size error the input is cleared
        // instead of the form being sent. Otherwise the button value is filled in before sendForm
        // so the server sees which button submitted.
        submitButton.setOnClick("if (" +
            fileInput.getJSValue() + " != null && " +
            fileInput.getJSValue() + ".length > 0) {" +
            "  var errorJson = checkFileUploadSize(" + fileInput.getJSElementId() +
                ", " + maxFileSize + ", \"" + clientErrorString + "\");" +
            "  if (errorJson) {" +
                 "    Dorvavia.ui.systemMessageBox.showSystemMessages(false, [errorJson]);" +
                 "    " + fileInput.getJSValue() + " = null;" +
            "  } else {" +
            "    document.mainform" + "." + submitButton.getName() + ".value=\"" +
                submitButton.getValue() + "\";" +
            "    sendForm();" +
            "  }" +
            "}");

        submitButton.addSubmitListener(new WidgetEventListener()
        {
            @Override
            public void processEvent(OrchidContext orchidContext,
                OrchidEvent oe)
            {
                // The flag is set only when a file name came with the submit. An empty submit
                // leaves it unchanged.
                if ((fileInput.getFileName() != null) &&
                    (fileInput.getFileName().length() > 0))
                {
                    fileUploaded = true;
                }
            }
        });
    }

    /**
     * Returns true if a file was uploaded last time upload button was pressed.
     *
     * The internal flag is reset to false when this method is called.
     */
    public boolean wasFileUploaded()
    {
        // Read-and-reset: a second call returns false until the next upload.
        boolean fUploaded = fileUploaded;
        fileUploaded = false;
        return fUploaded;
    }

    /**
     * Get the OFileInput which is the filename information of the uploaded
     * file.
     *
     * @return OFileInput the widget's internal OFileInput.
     */
    public OFileInput getFileInput()
    {
        return fileInput;
    }

    /**
     * Get the OSubmitButton which is the upload button.
     *
     * @return OSubmitButton the upload button.
     */
    public OButton getSubmitButton()
    {
        return submitButton;
    }

    @Override
    public void localRender(OrchidContext oc)
        throws OrchidException, IOException
    {
        fileInput.render(oc);
        submitButton.render(oc);
    }

    /**
     * Set the maximum size of file that may be uploaded, in bytes.
     *
     * @param maxFileSizeInBytes maximum file size, or -1 for no upper limit.
     */
    public void setMaxFileSize(int maxFileSizeInBytes)
    {
        maxFileSize = maxFileSizeInBytes;
    }

    /**
     * Get the maximum file size, in bytes.
     *
     * @return maximum file size, or -1 for no upper limit.
     */
    public int getMaxFileSize()
    {
        return maxFileSize;
    }

    public boolean maxFileSizeExceeded()
    {
        // With a limit of 1000, a 1001-byte file returns true and a 1000-byte file returns false.
        return maxFileSize > 0 && getFileInput().getFileSize() > maxFileSize;
    }
}
