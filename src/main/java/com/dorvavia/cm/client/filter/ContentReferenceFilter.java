/*
 * Declares a filter that judges a list entry from its content reference alone, before any content
 * is fetched for it.
 */
package com.dorvavia.cm.client.filter;

import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ContentReferenceFilter {
    public boolean accept(ReadOnlyCMServer cmServer, ContentReference contentReference) throws CMException;
}
