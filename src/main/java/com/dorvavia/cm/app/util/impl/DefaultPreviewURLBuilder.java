package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.PreviewURLBuilder;
import com.dorvavia.common.lang.StringUtil;

public class DefaultPreviewURLBuilder implements PreviewURLBuilder
{
    private ContentId contentId;

    public DefaultPreviewURLBuilder()
    {
    }

    public DefaultPreviewURLBuilder(ContentId contentId)
    {
        this.contentId = contentId;
    }

    /**
     * Sets the id of the content whose URL will be returned by 
     * {@link #getPreviewURL(String)}. 
     */
    public void setContentId(ContentId contentId)
    {
        this.contentId = contentId;
    }

    /** 
     * Get preview URL for a certain servlet. An id with version -2 is
     * replaced by a copy of itself before the URL is built.
     */
    @Override
    public String getPreviewURL(String previewServletURL)
    {
        // contentId must be set through the constructor or setContentId first; if it is null,
        // getVersion throws a NullPointerException.
        ContentId previewId = contentId;

        if (previewId.getVersion() == -2) {
            previewId = new ContentId(previewId);
        }

        String previewURL;

        // An empty servlet URL yields the bare id string. "/preview" gives "/preview/" plus the id
        // string, and "/preview/" gets no second slash.
        if (StringUtil.isEmpty(previewServletURL)) {
            previewURL = previewId.getContentIdString();
        }
        else if (previewServletURL.endsWith("/")) {
            previewURL = previewServletURL + previewId.getContentIdString();
        }
        else {
            previewURL = previewServletURL + "/" +
                previewId.getContentIdString();
        }

        return previewURL;
    }
}
