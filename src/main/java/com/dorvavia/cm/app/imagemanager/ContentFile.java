/*
 * Keeps existing file information, passed to the superclass constructor, together with the content
 * policy it belongs to; ContentImage reads its size and metadata components through that policy.
 */
package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ContentFile extends ContentFileInfo {
    /**
     * The content policy for this file.
     */
    private ContentPolicy _policy;

    public ContentFile(ContentFileInfo fileInfo, ContentPolicy policy) {
        super(fileInfo);
        _policy = policy;
    }

    public ContentPolicy getPolicy() {
        return _policy;
    }
}
