package com.dorvavia.cm.webservice.atom;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * Pages are zero-based and hold up to the implementation's page size; url gets ?page=N appended
 * for navigation links.
 */
public interface AtomFeedFromContentListFactory {

    /**
     * Create a feed with entries and links according Atom specification.
     *
     * @param list A ContentList holding the feed entries.
     * @param request A HttpServletRequest.
     *
     */
    public AtomFeed createAtomFeed(String title, ContentList list,
            Date lastEventDate, long lastEventId, String atomId, int page,
            String url, HttpServletRequest request) throws CMException;
}
