/*
 * Adapts an HttpServletResponse to the HeaderSetter interface, passing each plain or date header
 * straight to the wrapped response.
 */
package com.dorvavia.cm.servlet.impl;

import javax.servlet.http.HttpServletResponse;

/**
 * Sets headers on a servlet response.
 */
public class HeaderSetterHttpServletResponse implements HeaderSetter {

    HttpServletResponse _response;

    public HeaderSetterHttpServletResponse(HttpServletResponse response) {
        _response = response;
    }

    public void setHeader(String name, String value) {
        _response.setHeader(name, value);
    }

    public void setDateHeader(String name, long date) {
        _response.setDateHeader(name, date);
    }

}
