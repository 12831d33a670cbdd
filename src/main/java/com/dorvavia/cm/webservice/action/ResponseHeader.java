/*
 * Contract for writing response headers for one content; the implementations here differ in
 * caching, location headers and status code.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ResponseHeader
{
    void setContentHeaders(ContentId contentId, ContentRead content, HttpServletResponse response, HttpServletRequest request)
            throws CMException;
}
