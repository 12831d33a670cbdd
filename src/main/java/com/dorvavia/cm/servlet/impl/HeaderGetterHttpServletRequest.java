/*
 * Adapts an HttpServletRequest to HeaderGetter by forwarding both lookups unchanged, so
 * getDateHeader keeps the servlet behaviour of returning -1 for a missing header.
 */
package com.dorvavia.cm.servlet.impl;

import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class HeaderGetterHttpServletRequest implements HeaderGetter {

    protected static Logger LOG = LogUtil.getLog();

    HttpServletRequest _request;

    public HeaderGetterHttpServletRequest(HttpServletRequest request) {
        _request = request;
    }

    public String getHeader(String name) {
        return _request.getHeader(name);
    }

    public long getDateHeader(String name) {
        return _request.getDateHeader(name);
    }

}
