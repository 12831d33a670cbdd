/*
 * Variant of OContentIdInput that picks the major number from an OMajorSelect instead of a typed
 * field. initSelf creates the select plus this class's own minor and version inputs, and the same
 * table layout is rendered with the select in the major row. getMajor, setMajor and getMajorInput
 * go through the select, and getJSValue reads the value of the select's inner element.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.orchid.widget.OValueWidget;

import java.io.IOException;

public class OContentIdSelect extends OContentIdInput
{
    private OMajorSelect majorSelect;
    private OTextInput minorInput;
    private OTextInput versionInput;

    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        majorSelect = new OMajorSelect();
        addAndInitChild(oc, majorSelect);

        minorInput = new OTextInput();
        minorInput.setSize(4);
        addAndInitChild(oc, minorInput);

        versionInput = new OTextInput();
        versionInput.setSize(10);
        addAndInitChild(oc, versionInput);
    }

    public void localRender(OrchidContext orchidContext)
        throws IOException, OrchidException
    {
        Device device = orchidContext.getDevice();

        device.println("<table>" +
                       "<tr><td>");
        device.printLocalized("cm.general.Major");
        device.println("</td><td>");
        // The major row renders the select where the parent renders a text field.
        majorSelect.render(orchidContext);
        device.println("</td></tr>" +
                       "<tr><td>");
        device.printLocalized("cm.general.Minor");
        device.println("</td><td>");
        minorInput.render(orchidContext);

        if (getUseVersion())
        {
            device.println("</td></tr>" +
                           "<tr><td>");
            device.printLocalized("cm.general.Version");
            device.println("</td><td>");
            versionInput.render(orchidContext);
        }

        device.println("</td></tr></table>");
    }

    /**
     * Returns the select's inner value widget, so callers binding to the major field get the
     * select rather than a text input.
     */
    public OValueWidget getMajorInput()
    {
        return majorSelect.getSelect();
    }

    public OValueWidget getMinorInput()
    {
        return minorInput;
    }

    public OValueWidget getVersionInput()
    {
        return versionInput;
    }

    /**
     * The value comes from the select's chosen entry rather than from parsed text.
     */
    public int getMajor()
    {
        return majorSelect.getSelectedMajor();
    }

    public void setMajor(int major)
    {
        majorSelect.setSelectedMajor(major);
    }

    /**
     * Builds the same expressions as the parent, but the major part is read from the select
     * element's value; the version argument is added only when getUseVersion is true.
     */
    public String getJSValue()
        throws OrchidException
    {
        if (getUseVersion())
        {
            return "createVersionedContentIdString(" +
                    majorSelect.getSelect().getJSElementId() + ".value, " +
                    minorInput.getJSElementId() + ".value, " +
                    versionInput.getJSElementId() + ".value)";
        }
        else
        {
            return "createContentIdString(" +
                    majorSelect.getSelect().getJSElementId() + ".value, " +
                    minorInput.getJSElementId() + ".value)";
        }
    }
}
