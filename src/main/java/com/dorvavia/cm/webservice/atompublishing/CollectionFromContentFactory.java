/*
 * Builds a Collection for one content item while serving an HTTP request; failures reading the
 * content surface as CMException.
 */
package com.dorvavia.cm.webservice.atompublishing;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;

import javax.servlet.http.HttpServletRequest;

public interface CollectionFromContentFactory
{
    Collection createCollection(ContentRead content,
                                HttpServletRequest request)
        throws CMException;
}
