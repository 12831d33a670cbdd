/*
 * Content policy that gives an icon path built from its "cc" child value, lowercased.
 */
package com.dorvavia.siteengine.localization;

import com.dorvavia.cm.app.util.IconAware;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.standard.content.ContentBasePolicy;

import java.util.logging.Logger;

public class LocalizedStringsContentPolicy extends ContentBasePolicy
    implements IconAware {
    
    @SuppressWarnings("unused")
    private static final Logger LOG = LogUtil.getLog();

    public String getIcon(String context) {
        // An empty value yields null; for example "SE" yields images/icons/flags/se.png.
        if (getChildValue("cc").length() > 0)
            return "images/icons/flags/" + getChildValue("cc").toLowerCase() + ".png";
        return null;
    }
}
