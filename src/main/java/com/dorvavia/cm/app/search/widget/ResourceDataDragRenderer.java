/*
 * Builds an ondragstart attribute fragment that stores a policy's resource data as JSON in the
 * drag's dataTransfer under the application/x-resource-data-json type.
 */
package com.dorvavia.cm.app.search.widget;

import com.google.gson.Gson;
import com.dorvavia.cm.app.util.UIUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.context.OrchidContext;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceDataDragRenderer {

    private static final Logger LOG = LogUtil.getLog();

    /**
     * The fragment starts and ends with a space so it can be spliced into a tag. If loading the
     * resource data throws, nothing has been appended yet, so an empty string is returned.
     */
    public static String renderOnDragStart(OrchidContext oc, Policy policy) {

        Gson gson = new Gson();
        StringBuilder sb = new StringBuilder();

        try {
            Map resourceData = UIUtil.getResourceData(oc, policy);

            sb.append(" ondragstart='javascript");
            sb.append(":event.dataTransfer.setData(\"application/x-resource-data-json\", ");

            // Important: We first do toJson on the map and then once again on
            // the resulting String.
            String resourceDataJson = gson.toJson(resourceData);
            String quotedResourceDataJson = gson.toJson(resourceDataJson);

            sb.append(quotedResourceDataJson);
            sb.append(");' ");

        } catch (CMException e) {
            LOG.log(Level.WARNING,
                    "Error while rendering onDragStart resource data!", e);
        }

        return sb.toString();
    }

}
