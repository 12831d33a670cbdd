/*
 * Adapts a servlet response to RenderResponse, writing straight through to it and adding a
 * render-style cookie setter.
 */
package com.dorvavia.render.servlet;

import com.dorvavia.render.RenderResponse;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wraps a {@link HttpServletResponse} in order to implement the {@link RenderResponse} interface.
 */
public class RenderResponseHttp extends HttpServletResponseWrapper implements RenderResponse {
    public RenderResponseHttp(HttpServletResponse response) {
        super(response);
    }

    /**
     * Does nothing; headers go out with the servlet response as usual.
     */
    @Override
    public void flushHeaders() throws IOException {
    }

    @Override
    public String toString() {
        return "RenderResponseHttp-on-" + getResponse();
    }

    @Override
    public void setCookie(String name, String value, boolean persistent) {
        Cookie c = new Cookie(name, value);
        // Path "/" makes the cookie visible to every path on the host; without a max age, a
        // non-persistent cookie ends with the browser session.
        c.setPath("/");
        if (persistent) {
            c.setMaxAge(315360000); // valid for next 10 years
        }
        super.addCookie(c);
    }

    /**
     * -1 stands for an unknown status; RenderStatsServlet shows a negative status as 200.
     */
    @Override
    public int getStatus() {
        return -1;
    }

    @Override
    public String getContentType() {
        return null;
    }
}
