/*
 * Builds a ServiceDocument from a content item for one HTTP request; content access failures
 * surface as CMException.
 */
package com.dorvavia.cm.webservice.atompublishing;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;

import javax.servlet.http.HttpServletRequest;

public interface ServiceDocumentFromContentFactory
{
    ServiceDocument createServiceDocument(Content serviceDomainContent,
                                          HttpServletRequest request)
        throws CMException;
}
