/*
 * Copies recorded RenderResponseData onto a real servlet response. writeResponseHeaders sets the
 * content type, status, plain headers, date headers and cookies in that order, and
 * writeResponseText prints the body. Headers have to be written before the text, since a servlet
 * response can commit once body output is flushed, and later header changes are then lost. The
 * instance methods only bind a fixed response to the static versions.
 */
package com.dorvavia.render.servlet;

import com.dorvavia.render.RenderResponseData;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class RenderResponseOutHttp {
    protected HttpServletResponse _response;

    public RenderResponseOutHttp(HttpServletResponse response) {
        _response = response;
    }

    public void writeResponseText(RenderResponseData r) throws IOException {
        writeResponseText(_response, r);
    }

    public void writeResponseHeaders(RenderResponseData r) throws IOException {
        writeResponseHeaders(_response, r);
    }

    public static void writeResponseText(HttpServletResponse response, RenderResponseData r) throws IOException {
        // A null text prints nothing and never opens the writer.
        String text = r.getResponseText();
        if (text != null) {
            response.getWriter().print(text);
        }
    }

    public static void writeResponseHeaders(HttpServletResponse response, RenderResponseData r) throws IOException {
        String cType = r.getContentType();
        // A null content type keeps whatever type the response already has.
        if (cType != null) {
            response.setContentType(cType);
        }

        response.setStatus(r.getStatus());
        String[] headerNames = r.getHeaderNames();
        // A null name array is treated as empty, and setHeader replaces any earlier value with the
        // same name.
        for (int i = 0; headerNames != null && i < headerNames.length; ++i) {
            String name = headerNames[i];
            String value = r.getHeader(name);
            response.setHeader(name, value);
        }
        String[] dateHeaderNames = r.getDateHeaderNames();
        for (int i = 0; dateHeaderNames != null && i < dateHeaderNames.length; ++i) {
            String name = dateHeaderNames[i];
            long value = r.getDateHeader(name);
            response.setDateHeader(name, value);
        }

        String[] cookieNames = r.getCookieNames();
        for (int i = 0; cookieNames != null && i < cookieNames.length; ++i) {
            String name = cookieNames[i];
            String value = r.getCookieValue(name);
            boolean isPersistent = r.isCookiePersistent(name);

            Cookie cookie = new Cookie(name, value);
            // Every cookie is scoped to path "/"; persistent ones last 315360000 seconds, which is
            // 3650 days.
            cookie.setPath("/");
            if (isPersistent) {
                cookie.setMaxAge(315360000); // valid for next 10 years
            } else {
                cookie.setMaxAge(-1); // session cookie
            }
            response.addCookie(cookie);
        }
    }
}
