/*
 * Shows a referenced content item next to the list of files stored in a multi-file policy.
 * localRender reads the full file paths from the policy and prints a one-row table. The inherited
 * contentNameWidget, set up in the parent's initSelf, goes in the first cell and the paths go in
 * the third, with a spacer cell between them. Each path that names a file links to that file of
 * the selected content.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.policy.MultiFile;
import com.dorvavia.cm.app.util.URLBuilder;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class OSelectedContentFilePolicyWidget extends
        OSelectedContentPolicyWidget {
    protected static final String CLASS = OSelectedContentFilePolicyWidget.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Casts the policy; if it is another type, logs a warning naming both classes and returns
     * null.
     */
    protected MultiFile getMultiFilePolicy() {
        try {
            return (MultiFile) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(
                    Level.WARNING,
                    CLASS,
                    "getMultiFilePolicy",
                    "Wrong policy class, got "
                            + getPolicy().getClass().getName() + " expected "
                            + MultiFile.class.getName(), cce);
            return null;
        }
    }
    
    public void localRender(OrchidContext oc) throws OrchidException,
            IOException {
        MultiFile policy = getMultiFilePolicy();

        String[] paths = null;

        try {
            // A failure to read the paths is only logged; the table still renders with the content
            // name and an empty file cell.
            paths = policy.getFullFilePaths();
        } catch (CMException cme) {
            logger.logp(Level.WARNING, CLASS, "localRender",
                    "Could not get file paths", cme);
        }

        Device device = oc.getDevice();

        device.println("<table cellspacing='0' colspacing='0'>");
        device.println("<tr>");
        device.println("<td valign='top'>");
        contentNameWidget.render(oc);
        device.println("</td>");
        device.println("<td>&nbsp;&nbsp;</td>");
        device.println("<td valign='top'>");
        
        if (paths != null && paths.length > 0) {
            for (int i = 0; i < paths.length; i++) {
                // Paths ending in "/" print as plain text, while any other path is wrapped in a
                // link built from the selected content id and the path, opened in the target named
                // files. For example, "img/" stays plain and "img/a.png" becomes a link.
                if (!paths[i].endsWith("/")) {
                    device.println("<a href='"
                            + URLBuilder.getFileUrl(
                                    contentNameWidget.getSelectedContentId(),
                                    paths[i], oc)
                            + "' target='files'>");
                }

                // The path is escaped before output, so characters in file names cannot alter the
                // surrounding HTML.
                device.println(WidgetUtil.escapeString(paths[i]));

                if (!paths[i].endsWith("/")) {
                    device.println("</a>");
                }

                device.println("<br />");
            }
        }

        device.println("</td>");
        device.println("</tr>");
        device.println("</table>");
    }
}
