/*
 * Builds a content response header for a servlet response by wrapping the response in an
 * applicator and a ContentResponseHeaderImpl.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.servlet.impl.ContentResponseHeader;
import com.dorvavia.cm.servlet.impl.ContentResponseHeaderImpl;
import com.dorvavia.cm.servlet.impl.HttpServletResponseHeaderApplicator;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

public class HttpServletResponseHeaderFactory
{
    protected static Logger LOG = LogUtil.getLog();

    /**
     * Creates new objects on every call, so no header state is shared between responses.
     */
    public ContentResponseHeader newResponseHeader (HttpServletResponse response)
    {
        HttpServletResponseHeaderApplicator applicator = new HttpServletResponseHeaderApplicator(response);

        return new ContentResponseHeaderImpl(applicator);
    }
}
