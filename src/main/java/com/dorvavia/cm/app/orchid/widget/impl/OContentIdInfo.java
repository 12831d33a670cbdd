/*
 * Renders a content id as major.minor inside a span, optionally prefixed with a localized Id
 * label. initSelf obtains a date formatter from the CM server's system date format. localRender
 * uses that formatter to put a version tooltip on the span when the id is versioned and marked
 * significant. Rendering before initSelf still writes the id but leaves the tooltip empty.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.widget.impl.DateFormatFactory;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Date;

/**
 * OContentIdInfo is a simple widget for displaying content ids. It will
 * provide a localized 'Id:' prefix.
 */
public class OContentIdInfo
    extends OWidgetBase
{
    /**
     * Set by initSelf; while it is null, no version tooltip is produced.
     */
    private ThreadLocalDateFormat dateFormatter;

    private ContentId contentId;
    private boolean significantVersion;
    private boolean shouldRenderPrefix = true;
    private String stateName;

    public void initSelf(OrchidContext oc)
    {
        PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc).
            getCMServer();
        DateFormatFactory dateFormatFactory = new DateFormatFactory(cmServer);
        dateFormatter = dateFormatFactory.getSystemDateFormat(oc);
    }

    public void setStateName(String stateName)
    {
        this.stateName = stateName;
    }

    public void setContentId(ContentId contentId)
    {
        this.contentId = contentId;
    }

    /**
     * @param shouldRenderPrefix If true an [<code>Id:</code>] string will be
     * rendered first.
     */
    void setShouldRenderPrefix(boolean shouldRenderPrefix)
    {
        this.shouldRenderPrefix = shouldRenderPrefix;
    }

    /**
     * @param significantVersion If true the version is significant (its date
     * is shown as a tooltip).
     */
    public void setSignificantVersion(boolean significantVersion)
    {
        this.significantVersion = significantVersion;
    }

    public void localRender(OrchidContext oc)
        throws OrchidException, IOException
    {
        // Without an id, nothing is written, not even the span.
        if (contentId == null) return;

        Device device = oc.getDevice();

        String tooltip = "";
        if (contentId instanceof VersionedContentId &&
            significantVersion &&
            dateFormatter != null)
        {
            int version = ((VersionedContentId) contentId).getVersion();

            // The version is read as seconds since the epoch, so 86400 becomes a date one day
            // after it; a negative version gives no tooltip.
            if (version >= 0)
            {
                Date versionDate = new Date(version * 1000L);

                tooltip = LocaleUtil.format("cm.label.Version", oc.getMessageBundle()) + ": " + dateFormatter.format(versionDate);
            }
        }
        // The title stays empty unless the id is versioned, marked significant, a formatter exists
        // and the version is not negative.
        device.print("<span title='" + tooltip + "'>");
        if (shouldRenderPrefix)
        {
            device.printLocalized("cm.label.Id");
            device.println(": ");
        }
        device.println(contentId.getMajor() + "." + contentId.getMinor());
        device.print("</span>");
    }
}
