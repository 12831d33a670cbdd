package com.dorvavia.cm.servlet.impl;

import javax.servlet.http.HttpServletResponse;

/**
 * Applies header meta data to an HttpServletResponse.
 */
public class HttpServletResponseHeaderApplicator extends HeaderSetterResponseHeaderApplicator {

    HttpServletResponse _response;

    /**
     * @param response response to apply headers to.
     */
    public HttpServletResponseHeaderApplicator(HttpServletResponse response) {
        // Wraps the response so the inherited header-setting logic writes its headers onto it.
        super(new HeaderSetterHttpServletResponse(response));
    }
    
}
