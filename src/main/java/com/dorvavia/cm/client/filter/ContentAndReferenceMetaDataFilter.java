/*
 * Declares a filter that votes on a list item from its reference meta data and its referred
 * content together; a caller may pass either one as null.
 */
package com.dorvavia.cm.client.filter;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ContentAndReferenceMetaDataFilter {
    public boolean accept(ReadOnlyCMServer cmServer, ReferenceMetaData referenceMetaData, ContentRead content)
            throws CMException;
}
