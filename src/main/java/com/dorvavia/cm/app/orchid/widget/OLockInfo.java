/*
 * Renders a single lock icon for a content item, with alt and title text that state the locked
 * content id, the lock owner and the lock's timeout. The owner name and date format come from the
 * LockedContentModel that createModel supplies. Nothing is printed unless a LockInfo with a locker
 * has been set.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.app.orchid.model.impl.LockedContentModel;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.OrchidModel;
import com.dorvavia.orchid.widget.OExtendedWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Shows information about lock.
 */
@PublicApi
public class OLockInfo extends OExtendedWidgetBase {

    private LockInfo lockInfo;
    /**
     * Defaults to "icon"; setting null leaves the class attribute off the image.
     */
    private String stylesheetClass = "icon";

    /**
     * Takes a <code>LockInfo</code> object.
     */
    public void setLockInfo(LockInfo lockInfo) {
        this.lockInfo = lockInfo;
    }

    public LockInfo getLockInfo() {
        return lockInfo;
    }

    public boolean isLocked() {
        // This uses the same two conditions localRender checks, so isLocked is true exactly when
        // an icon would be rendered.
        return lockInfo != null && lockInfo.getLocker() != null;
    }

    @Override
    public OrchidModel createModel() {
        return new LockedContentModel();
    }

    public void setStylesheetClass(String stylesheetClass) {
        this.stylesheetClass = stylesheetClass;
    }

    public String getStylesheetClass() {
        return stylesheetClass;
    }

    @Override
    public void localRender(OrchidContext orchidContext)
        throws IOException, OrchidException
    {
        // The cast relies on createModel returning a LockedContentModel.
        LockedContentModel lockModel =
            (LockedContentModel) getModel(orchidContext);

        Device device = orchidContext.getDevice();

        String imageDir = orchidContext.getPathHandler().getImageDirPath();

        if (lockInfo != null) {
            if (lockInfo.getLocker() != null) {
                String info;
                String icon;

                long locktimeout = lockInfo.getLockTimeoutTime();

                ContentId locked = lockInfo.getLocked();
                // Joins the id parts with dots; for example major 1, minor 234, version 5 gives
                // "1.234.5".
                String lockedString = "" + locked.getMajor() + "." + locked.getMinor() + "." + locked.getVersion();
                // An expired lock still has a locker, so it shows the unlock icon and the time it
                // expired; a live lock shows the lock icon and the time it runs until.
                if (lockInfo.hasExpired()) {
                    DateFormat formatter = lockModel.getDateFormat().get();
                    info = lockedString + " locked by " + lockModel.getLockOwnerName(lockInfo) + " but expired at " + formatter.format(new Date(locktimeout));
                    icon = "/icons/unlock.png";
                } else {
                    DateFormat formatter = lockModel.getDateFormat().get();
                    info = lockedString + " locked by " + lockModel.getLockOwnerName(lockInfo) + " until " + formatter.format(new Date(locktimeout));
                    icon = "/icons/lock.png";
                }
                // The text includes the lock owner's name and is placed inside single-quoted alt
                // and title attributes, so it is escaped first.
                info = escapeAttribute(info);
                device.print("<img src='" + imageDir + icon + "' alt='" +
                             info + "' title='" + info + "'");
                if (stylesheetClass != null) {
                    device.print(" class='" + stylesheetClass + "'");
                }
                device.println(" />");
            }
        }
    }

    /**
     * Escapes text for use inside a quoted HTML attribute.
     */
    private static String escapeAttribute(String value) {
        // "&" is replaced first so that entities added by later replacements are not escaped
        // again. For example, "<" becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&#39;").replace("\"", "&quot;");
    }
}
