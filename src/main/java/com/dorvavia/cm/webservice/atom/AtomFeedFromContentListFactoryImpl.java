package com.dorvavia.cm.webservice.atom;

import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.common.logging.LogUtil;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Responsible for creating a feed from {@link ContentList}.
 */
public class AtomFeedFromContentListFactoryImpl implements
        AtomFeedFromContentListFactory {

    protected static Logger LOG = LogUtil.getLog();

    private static final String ATOM_CONTENT_TYPE = "application/atom+xml";

    private final ReadOnlyCMServer _cmServer;
    private final AtomEntryFromContentFactory _entryFactory;
    private final int _pageSize;
    private final ThreadLocalDateFormat _updatedFormat;

    public AtomFeedFromContentListFactoryImpl(ReadOnlyCMServer cmServer,
            AtomEntryFromContentFactory entryFactory, int pageSize,
            String updatedDateFormatPattern) {

        _cmServer = cmServer;
        _entryFactory = entryFactory;
        _pageSize = pageSize;
        _updatedFormat = TimeUtil.getDateFormatUTC(updatedDateFormatPattern);
    }

    /**
     * This implementation contains the next available links: - First -
     * Previous, if any. - Next, if any. - Last - Self
     *
     * It also contains up to pageSize entries. Emphasis on "up to", if there
     * are no more entires than the starting index for next page it will only
     * fill the available entries.
     *
     * @param request A HttpServletRequest.
     */
    public AtomFeed createAtomFeed(String feedTitle, ContentList list,
            Date updatedDate, long nextEventId,
            String atomId, int pageNumber, String baseUrl,
            HttpServletRequest request) throws CMException {

        int listSize = list.size();
        int lastListIndex = listSize - 1;
        // Pages are zero-based. Example: with a page size of 10 and 25 entries, page 2 covers
        // indexes 20 to 29, trimmed to 24 below.
        int startIndex = pageNumber * _pageSize;
        int endIndex = startIndex + _pageSize - 1;

        // A startIndex equal to listSize is accepted and yields a feed with links but no entries,
        // so an empty list still serves page 0.
        if (startIndex > listSize || startIndex < 0) {

            throw new IllegalArgumentException("Page: '" + pageNumber
                    + "' not availible on list '" + list
                            .getContentListStorageGroup()
                    + "'");
        }

        AtomFeed feed = new AtomFeedImpl();

        // Links are added as first, next, previous, last, self; next and previous appear only when
        // such a page exists.
        AtomLink firstLink = createLink(baseUrl + "?page="
                + 0, "first");

        feed.addLink(firstLink);

        // has next
        if (lastListIndex > endIndex) {

            // A next link appears only when entries remain past this page. Otherwise endIndex is
            // clamped to the last index.
            AtomLink nextLink = createLink(baseUrl
                    + "?page=" + (pageNumber + 1),
                    "next");

            feed.addLink(nextLink);
        } else {

            // Use the last index
            endIndex = lastListIndex;
        }

        // Send previous page link
        if (pageNumber > 0) {

            AtomLink previousLink = createLink(baseUrl
                    + "?page=" + (pageNumber - 1),
                    "previous");

            feed.addLink(previousLink);
        }

        // Integer division: 25 entries at size 10 give 24 / 10 = 2, and an empty list gives -1 /
        // 10 = 0.
        int lastPage = lastListIndex / _pageSize;

        AtomLink lastLink = createLink(baseUrl + "?page="
                + lastPage, "last");

        feed.addLink(lastLink);

        AtomLink selfLink = createLink(baseUrl + "?page="
                + pageNumber, "self");

        feed.addLink(selfLink);
        feed.setTitle(feedTitle);
        feed.setUpdated(_updatedFormat.format(updatedDate));
        // The feed id is the given atom id and the title, joined by a hyphen.
        feed.setId(atomId + "-" + feedTitle);
        feed.setNextEventId(nextEventId);

        populateFeed(feed, list, request, startIndex, endIndex);

        return feed;
    }

    /**
     * Adds an entry for each list index from startIndex to endIndex. Entries
     * that can not be read are logged and skipped, so that a single broken
     * entry does not break the whole feed.
     */
    void populateFeed(AtomFeed feed, ContentList list,
            HttpServletRequest request, int startIndex, int endIndex) {

        // Bounds are inclusive; an endIndex below startIndex adds nothing.
        for (int i = startIndex; i <= endIndex; i++) {

            ContentReference ref = null;

            // Only CMException is caught; any other exception aborts the whole feed.
            try {

                ref = list.getEntry(i);

                ContentRead contentRead = _cmServer.getContent(ref
                        .getReferredContentId());

                AtomEntry entry = _entryFactory.createAtomEntry(contentRead,
                        request);

                feed.addEntry(entry);
            } catch (CMException ex) {

                // ref is still null when getEntry itself failed, so only the index can be logged.
                if (ref != null) {

                    LOG.log(Level.WARNING, "Failed to add an AtomEntry for "
                            + "content with content id "
                            + ref.getReferredContentId(), ex);
                } else {

                    LOG.log(Level.WARNING, "Can not fetch entry at index:" + i
                            + " list size is " + list.size(), ex);
                }
            }
        }
    }

    AtomLink createLink(String url, String rel) {

        AtomLink link = new AtomLinkImpl();

        link.setHref(url);
        link.setRel(rel);
        link.setType(ATOM_CONTENT_TYPE);

        return link;
    }
}
