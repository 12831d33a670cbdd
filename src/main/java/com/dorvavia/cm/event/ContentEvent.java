/*
 * Base for content events: it stores the content ID with its major and minor numbers and the event
 * type string, and describes itself with the issuing principal.
 */
package com.dorvavia.cm.event;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;

@PublicApi
public class ContentEvent extends CMEvent {
    final public int major;
    final public int minor;

    final public String eventType;
    protected final ContentId contentId;

    public ContentEvent(ContentId contentId, String eventType, Caller caller) {
        super(caller);

        this.major = contentId.getMajor();
        this.minor = contentId.getMinor();
        this.eventType = eventType;
        this.contentId = contentId;
    }

    public ContentId getContentId() {
        return contentId;
    }

    @Override
    public String toString() {
        return eventType + " event for content " + contentId + " issued by "
                + principalIdString;
    }
}
