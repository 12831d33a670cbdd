package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * Displays an html label for the associated input field.
 * Used to enable assistive technologies to properly label
 * form inputs.
 */
@PublicApi
public class OLabel extends OWidgetBase {
    protected static String CLASS = OLabel.class.getName();

    /** The id of the input field that the label is for */
    private String targetId;
    private char accessKey;
    private String title = null;
    private String stylesheetClass = null;
    private String text;

    /**
     * Returns the label text.
     */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the access key.
     */
    public char getAccessKey() {
        return accessKey;
    }

    /**
     * Sets the accessKey.
     */
    public void setAccessKey(char key) {
        accessKey = key;
    }

    /**
     * Sets the stylesheet class used to display the label.
     */
    public void setStylesheetClass(String value) {
        stylesheetClass = value;
    }

    /**
     * Returns the stylesheet class.
     */
    public String getStylesheetClass() {
        return stylesheetClass;
    }

    /**
     * Sets the tooltip text.
     */
    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * Returns the title text.
     */
    public String getTitle() {
        return title;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();

        device.print("<label id=\"" + this.getCompoundId() + "\"");

        if (targetId != null && targetId.length() > 0) {
            device.print(" for=\"" + targetId + "\"");
        }

        if (this.getAccessKey() != 0) {
            device.print(" accesskey=\"" + this.getAccessKey() + "\"");
        }

        if (this.stylesheetClass != null) {
            device.print(" class=\"" + this.stylesheetClass + "\"");
        }

        if (this.title != null) {
            device.print(" title=\"" + this.title + "\"");
        }

        device.print(">");

        device.print(text);

        device.print("</label>");
    }
}
