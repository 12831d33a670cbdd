/*
 * Web service error for locked content: it builds its message from the content ID, keeps that ID
 * for callers, and reports HTTP 409 at warning log level.
 */
package com.dorvavia.cm.webservice.exception;

import com.dorvavia.cm.ContentId;

import java.util.logging.Level;

public class ConflictException extends WebServiceException {

    private ContentId contentId;

    public ConflictException(ContentId contentId) {
        super("content " + contentId.getContentIdString() + " is locked");
        this.contentId = contentId;
    }

    public int getHttpCode() {
        return 409;
    }

    public ContentId getContentId() {
        return contentId;
    }

    public Level getLogLevel() {
        return Level.WARNING;
    }
}
