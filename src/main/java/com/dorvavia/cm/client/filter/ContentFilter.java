/*
 * Declares a filter that decides from a single read content, given a read-only server, whether to
 * accept it.
 */
package com.dorvavia.cm.client.filter;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ContentFilter {
    public boolean accept(ReadOnlyCMServer cmServer, ContentRead content) throws CMException;
}
