package com.dorvavia.cm.client.filter;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CmClient;

/**
 * Decides whether a content id is let through, with the client's services at hand.
 */
public interface ContentIdFilter
{
    /**
     * Thrown when the filter can't decide now, for example because content it reads is not
     * available; the caller may try again later.
     */
    public static class TemporarilyUnavailableException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public TemporarilyUnavailableException(String message)
        {
            super(message);
        }

        public TemporarilyUnavailableException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /**
     * True if the content is accepted.
     */
    boolean accept(CmClient cmClient, ContentId contentId) throws TemporarilyUnavailableException;
}
