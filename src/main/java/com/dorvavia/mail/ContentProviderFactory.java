/*
 * Static factory for HttpContentProvider objects: makeHttpContentProvider wraps the given source
 * URL in a ContentProviderImpl.
 */
package com.dorvavia.mail;

import com.dorvavia.mail.impl.ContentProviderImpl;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.net.URL;
import java.util.logging.Logger;

/**
 * Creates HttpContentProvider instances for a source URL.
 */

@PublicApi
public class ContentProviderFactory
{
    protected static final String CLASS = ContentProviderFactory.class.getName();

    protected static Logger logger = Logger.getLogger(ContentProviderFactory.CLASS);

    /**
     * Builds a new provider on each call; no instance is cached or shared.
     */
    public static HttpContentProvider makeHttpContentProvider(URL sourceUrl)
    {
        return new ContentProviderImpl(sourceUrl);
    }
}
