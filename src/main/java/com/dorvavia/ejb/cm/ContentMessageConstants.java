package com.dorvavia.ejb.cm;

/**
 * Functionality for handling messages.
 */
public final class ContentMessageConstants {

    /**
     * Ends in a colon and space, so the appended text follows directly.
     */
    public final static String CONTENT_REMOVED_STR = "Content removed: ";

}
