package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.event.EventTrigger;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.OrchidEventListener;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.impl.OForm;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.fileupload.FileItem;

/**
 * A file input.
 */
@PublicApi
public class OFileInput extends OInput implements EventTrigger {
    /**
     * File upload input. It keeps only the most recently decoded file, and clears it before each
     * render.
     */
    protected final static String CLASS = OFileInput.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    private OJavaScript useMultipartScript;
    private ArrayList submitListeners;
    private boolean hasWidgetEventListeners;
    /**
     * Width in characters; 0 or less leaves the size attribute out.
     */
    private int size = 30;
    private FileItem fileItem;

    public OFileInput() {
        submitListeners = new ArrayList();
    }

    /**
     * Adds a script child that emits useMultipartFormDataSubmit(). localRender draws it just
     * before the input.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {
        useMultipartScript = new OJavaScript();
        useMultipartScript.setScript("useMultipartFormDataSubmit();");
        addAndInitChild(oc, useMultipartScript);

    }

    /**
     * Returns the data from a uploaded file as a stream. Note, only the
     * latest uploaded file is stored. Previous files are discarded.
     *
     * @return Data from the uploaded file.
     */

    public InputStream getFileData() throws IOException {
        if (fileItem != null)
            return fileItem.getInputStream();
        else
            return null;
    }

    /**
     * Returns the size of the uploaded file. -1 indicates that no file has
     * been uploaded.
     *
     * @return File size in bytes
     */

    public long getFileSize() {
        long fileSize = -1;

        if (fileItem != null)
            fileSize = fileItem.getSize();

        return fileSize;
    }

    /**
     * Returns true if the uploaded file is empty (or does not exist). Note,
     * only the last uploaded file is stored. Previous files are discarded.
     */

    public boolean isFileEmpty() {
        return fileItem == null || fileItem.getSize() == 0;
    }

    /**
     * Returns the file name of the uploaded file. Note, only the last file
     * uploaded is stored. Previous files are discarded.
     *
     * @return The filename from the client machine
     */

    public String getFileName() {
        if (fileItem != null) {
            String fileName = fileItem.getName();

            if (fileName != null) {
                // Some Web browsers provide the entire path on the client
                // machine of the file being uploaded. We are only
                // interested in the base file name.

                int i = 0;

                // Keeps the text after the last separator. For example, C:\dir\a.txt and
                // /tmp/a.txt both give a.txt.
                if (((i = fileName.lastIndexOf('/')) != -1) || ((i = fileName.lastIndexOf('\\')) != -1)) {
                    fileName = fileName.substring(i + 1);
                }
            }

            return fileName;
        } else
            return null;
    }

    /**
     * Returns the content type of the last uploaded file.
     *
     * @return content type of the file being uploaded.
     */

    public String getFileContentType() {
        String contentType = null;

        if (fileItem != null)
            contentType = fileItem.getContentType();

        return contentType;
    }

    /**
     * Keeps only a FileItem that is not a form field and has a non-empty name. Any other value
     * leaves the previous file in place. A widget event is queued only if a WidgetEventListener
     * was added.
     */
    public void decodeSelf(OrchidContext oc) throws OrchidException {
        // Only decode this widget if it is enabled
        if (isEnabled()) {
            Device device = oc.getDevice();
            String name = getName();

            Object value = device.getParameterObject(name);

            if (value instanceof FileItem) {
                FileItem item = (FileItem) value;

                if (!item.isFormField() && (item.getName() != null) && (item.getName().length() > 0)) {

                    fileItem = item;

                    if (hasWidgetEventListeners) {
                        // Add event for this widget
                        OrchidEvent widgetEvent = new OrchidEvent(this);

                        ((OrchidContextImpl) oc).addWidgetEventForTrigger(this, widgetEvent);
                    }
                }
            }
        }
    }

    public void addNewFileListener(OrchidEventListener listener) {
        submitListeners.add(listener);
        // Once set, this flag is never cleared.
        if (listener instanceof WidgetEventListener)
            hasWidgetEventListeners = true;
    }

    /**
     * Returns a new list of the listeners that are instances of the given class.
     */
    public List getEventListeners(Class listenerClass) {
        List list = new ArrayList();

        Iterator iter = submitListeners.iterator();
        while (iter.hasNext()) {
            Object object = iter.next();

            if (listenerClass.isInstance(object))
                list.add(object);
        }

        return list;
    }

    public String getJSValue() throws OrchidException {
        return getJSElementId() + ".value";
    }

    public String getJSElementId() throws OrchidException {
        // Requires a tree widget "mainform" that is an OForm. For example, form id f and name up
        // give document.f.up.
        OForm form = (OForm) getTree().getWidget("mainform");
        return "document." + form.getPublicId() + "." + getName();
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void preRender(OrchidContext oc) throws OrchidException {
        // File data can only be read between decode and the next render.
        fileItem = null;
    }

    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        Device device = oc.getDevice();

        useMultipartScript.render(oc);
        device.print("<input type='file' name='" + getName() + "'");
        // The name is used as the element id as well.
        device.print(" id='" + getName() + "'");
        if (size > 0)
            device.print(" size='" + size + "'");
        device.print(getAttributesString());
        device.print(" />");
    }

}
