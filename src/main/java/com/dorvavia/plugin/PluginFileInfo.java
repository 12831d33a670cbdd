/*
 * File metadata copied from a ContentFileInfo together with the id of the content it was read
 * from; only this package can construct it.
 */
package com.dorvavia.plugin;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;

public class PluginFileInfo extends ContentFileInfo {
    private final ContentId filesContentId;

    PluginFileInfo(ContentFileInfo fileInfo, ContentId contentId) {
        super(fileInfo);

        this.filesContentId = contentId;
    }

    public ContentId getContentId() {
        return filesContentId;
    }
}
