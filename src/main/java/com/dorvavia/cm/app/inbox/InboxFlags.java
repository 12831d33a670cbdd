package com.dorvavia.cm.app.inbox;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This class provides utility functions for reading and writing the inbox flags
 * from a content instance.
 */
@PublicApi
public class InboxFlags {

    private static final String SHOW_CONTENT_COMPONENT = "showContent";
    private static final String INBOX_GROUP = "p.Inbox";

    /**
     * This method returns the inbox display status for a content.
     * 
     * @param content
     *            Content instance
     * @return True if the content prefers to be displayed in the inbox.
     */
    public boolean showInInbox(ContentRead content) throws CMException {
        // A null content reads as not shown. So does a missing component or any value other than
        // exactly "true", with the same case.
        return content != null
                && "true".equals(content.getComponent(INBOX_GROUP, SHOW_CONTENT_COMPONENT));
    }

    /**
     * This method sets the inbox preference for a content.
     * 
     * @param content
     *            Content instance
     * @param show
     *            If true the content prefers to be displayed in the inbox.
     */
    public void setShowInInbox(Content content, boolean show) throws CMException {
        // This writes "true" or "false", which showInInbox reads back. Unlike the reader, this
        // method does not handle a null content.
        content.setComponent(INBOX_GROUP, SHOW_CONTENT_COMPONENT, String.valueOf(show));
    }
}
