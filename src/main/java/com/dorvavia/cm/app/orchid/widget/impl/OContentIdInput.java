/*
 * Collects a content id from separate major, minor and optional version text inputs laid out in a
 * table. initSelf creates all three inputs. useVersion decides whether the version row is
 * rendered, whether getVersion reads its input, and whether getContentId and getJSValue include a
 * version. Parsing failures become sentinel values: -1 for major and minor, -2 for the version.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.orchid.widget.OValueWidget;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;

public class OContentIdInput
    extends OWidgetBase
{
    private OTextInput majorInput;
    private OTextInput minorInput;
    private OTextInput versionInput;
    /**
     * Read by localRender, getVersion, getContentId and getJSValue, so it should be set before any
     * of them are used.
     */
    private boolean useVersion;

    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        majorInput = new OTextInput();
        majorInput.setSize(4);
        addAndInitChild(oc, majorInput);

        minorInput = new OTextInput();
        minorInput.setSize(4);
        addAndInitChild(oc, minorInput);

        // The version input is created even when useVersion is false, so setVersion and
        // getVersionInput work either way.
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
        majorInput.render(orchidContext);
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

    public OValueWidget getMajorInput()
    {
        return majorInput;
    }

    public OValueWidget getMinorInput()
    {
        return minorInput;
    }

    public OValueWidget getVersionInput()
    {
        return versionInput;
    }

    public void setUseVersion(boolean useVersion)
    {
        this.useVersion = useVersion;
    }

    public boolean getUseVersion()
    {
        return useVersion;
    }

    /**
     * Any parse failure, such as empty or non-numeric text, yields -1; for example "12" gives 12
     * and "abc" gives -1.
     */
    public int getMajor()
    {
        int major;

        try
        {
            major = Integer.parseInt(majorInput.getText());

        }
        catch (Exception e)
        {
            major = -1;
        }
        return major;
    }

    public void setMajor(int major)
    {
        majorInput.setText(major + "");
    }

    public int getMinor()
    {
        int minor;
        try
        {
            minor = Integer.parseInt(minorInput.getText());
        }
        catch (Exception e)
        {
            minor = -1;
        }
        return minor;
    }

    public void setMinor(int minor)
    {
        minorInput.setText(minor + "");
    }

    /**
     * Returns -2 both when versions are off and when the text cannot be parsed.
     */
    public int getVersion()
    {
        if (!getUseVersion())
        {
            return -2;
        }

        int version;

        try
        {
            version = Integer.parseInt(versionInput.getText());
        }
        catch (Exception e)
        {
            version = -2;
        }
        return version;
    }

    public void setVersion(int version)
    {
        versionInput.setText(version + "");
    }

    /**
     * Returns null when either major or minor is -1, whether from bad input or a literal -1 typed
     * in. With versions on, the version is whatever getVersion gives, which may be -2.
     */
    public ContentId getContentId()
    {
        int major = getMajor();
        int minor = getMinor();

        if (major != -1 && minor != -1)
        {
            if (useVersion)
            {
                return new VersionedContentId(major, minor, getVersion());
            }
            else
            {
                return new ContentId(major, minor);
            }
        }
        return null;
    }

    /**
     * Writes the version text even when versions are off; it is simply not rendered then.
     */
    public void setContentId(ContentId id)
    {
        setMajor(id.getMajor());
        setMinor(id.getMinor());
        setVersion(id.getVersion());
    }

    /**
     * Builds a client-side expression that calls the named JavaScript function with the current
     * values of the input elements, so the id string is assembled in the browser.
     */
    public String getJSValue()
        throws OrchidException
    {
        if (useVersion)
        {
            return "createVersionedContentIdString(" +
                    majorInput.getJSElementId() + ".value, " +
                    minorInput.getJSElementId() + ".value, " +
                    versionInput.getJSElementId() + ".value)";
        }
        else
        {
            return "createContentIdString(" +
                    majorInput.getJSElementId() + ".value, " +
                    minorInput.getJSElementId() + ".value)";
        }
    }
}
