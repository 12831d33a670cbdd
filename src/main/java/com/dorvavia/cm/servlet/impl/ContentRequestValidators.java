package com.dorvavia.cm.servlet.impl;

import com.dorvavia.cm.client.ContentRead;

public class ContentRequestValidators {

    private final ContentRead content;

    public ContentRequestValidators(final ContentRead content) {
        this.content = content;
    }

    /**
     * @return the ETag, i.e. the content id string of the content
     */
    public String getETag() {
        // Passed to the conditional validator to compare against unquoted If-Match and
        // If-None-Match entries.
        return content.getContentId().getContentIdString();
    }

    /**
     * @return the date and time when the content was committed
     */
    public long getLastModified() {
        // Compared in milliseconds against If-Modified-Since.
        return content.getVersionInfo().getCommitted();
    }

}
