/*
 * Holds a server, a location resolver, an Atom id factory, a page size and a date format pattern.
 * Each call to createAtomFeedFromContentListFactory wires these into a new entry factory and a new
 * feed factory built on it. Every call returns fresh factory objects that share the same held
 * collaborators. The constructors are package-private, so instances are made only from within this
 * package.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.webservice.atom.AtomEntryFromContentFactory;
import com.dorvavia.cm.webservice.atom.AtomEntryFromContentFactoryImpl;
import com.dorvavia.cm.webservice.atom.AtomFeedFromContentListFactory;
import com.dorvavia.cm.webservice.atom.AtomFeedFromContentListFactoryImpl;
import com.dorvavia.cm.webservice.atom.AtomIdFromContentFactory;

public class AtomFeedFromContentListFactoryFactoryImpl implements AtomFeedFromContentListFactoryFactory {
    /**
     * The page size used by the four-argument constructor.
     */
    public static final int DEFAULT_PAGE_SIZE = 100;
    private final ReadOnlyCMServer _cmServer;
    private final ContentLocationResolver _contentLocationResolver;
    private final int _pageSize;
    /**
     * The pattern passed through untouched to each feed factory.
     */
    private final String _updatedDateFormatPattern;
    private final AtomIdFromContentFactory _atomIdFromContentFactory;

    /**
     * Delegates to the full constructor with DEFAULT_PAGE_SIZE, 100.
     */
    AtomFeedFromContentListFactoryFactoryImpl(ReadOnlyCMServer cmServer,
                                              ContentLocationResolver contentLocationResolver,
                                              AtomIdFromContentFactory atomIdFromContentFactory,
                                              String updatedDateFormatPattern) {
        this(cmServer, contentLocationResolver, atomIdFromContentFactory, DEFAULT_PAGE_SIZE, updatedDateFormatPattern);
    }

    /**
     * Stores the arguments as given; none are checked, so a null or non-positive page size reaches
     * the feed factory unchanged.
     */
    AtomFeedFromContentListFactoryFactoryImpl(ReadOnlyCMServer cmServer,
                                              ContentLocationResolver contentLocationResolver,
                                              AtomIdFromContentFactory atomIdFromContentFactory,
                                              int pageSize,
                                              String updatedDateFormatPattern) {
        _cmServer = cmServer;
        _contentLocationResolver = contentLocationResolver;
        _atomIdFromContentFactory = atomIdFromContentFactory;
        _pageSize = pageSize;
        _updatedDateFormatPattern = updatedDateFormatPattern;
    }

    @Override
    public AtomFeedFromContentListFactory createAtomFeedFromContentListFactory() {
        // The same resolver fills both location arguments, and every entry is given the media type
        // application/dorvavia-content+xml.
        AtomEntryFromContentFactory entryFactory = new AtomEntryFromContentFactoryImpl(_cmServer,
                                                                                       _atomIdFromContentFactory,
                                                                                       _contentLocationResolver,
                                                                                       _contentLocationResolver,
                                                                                       "application/dorvavia-content+xml");

        // The feed factory builds on the entry factory just made, along with the page size and
        // date pattern stored at construction.
        AtomFeedFromContentListFactory atomFeedFromContentListFactory = new AtomFeedFromContentListFactoryImpl(_cmServer,
                                                                                                               entryFactory,
                                                                                                               _pageSize,
                                                                                                               _updatedDateFormatPattern);
        return atomFeedFromContentListFactory;
    }
}
