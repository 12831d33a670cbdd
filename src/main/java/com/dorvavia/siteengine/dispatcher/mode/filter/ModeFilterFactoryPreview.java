/*
 * Creates the preview filter with the fixed prefix "preview", so it works on paths starting with
 * "/preview/<mode>".
 */
package com.dorvavia.siteengine.dispatcher.mode.filter;

import com.dorvavia.siteengine.dispatcher.mode.ModeFilter;

public class ModeFilterFactoryPreview {
    public ModeFilter createModeFilter(String mode) {
        return new ModeFilterPreview("preview", mode);
    }
}
