package com.dorvavia.cm.webservice;

import com.dorvavia.cm.webservice.atom.AtomFeedFromContentListFactory;

/**
 * Creates an AtomFeedFromContentListFactory with the desired properties.
 *
 */
public interface AtomFeedFromContentListFactoryFactory {

    /**
     * Returns a feed factory configured by the implementing class.
     */
    AtomFeedFromContentListFactory createAtomFeedFromContentListFactory();

}
