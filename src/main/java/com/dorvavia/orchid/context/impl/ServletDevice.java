/*
 * Writes output to a servlet response and can include other resources through the request's
 * dispatcher. init stores the servlet context, request and response and takes the response's
 * writer. print, println, flush and include all rely on these fields, so init must run before
 * them, and release clears them afterwards.
 */
package com.dorvavia.orchid.context.impl;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ServletDevice extends DeviceBase implements Device {
    private static Logger LOG = LogUtil.getLog();
    protected PrintWriter _out;
    private ServletContext _servletContext;
    private ServletRequest _request;
    private ServletResponse _response;

    /**
     * The writer is taken before the request is stored. initWriter and initResponse are separate
     * protected steps that a subclass can override.
     */
    protected void init(OrchidContext oc, ServletContext servletContext,
            ServletRequest request, ServletResponse response) {
        super.init(oc, request);
        _servletContext = servletContext;
        initWriter(response);
        _request = request;
        initResponse(response);
    }

    protected void initResponse(ServletResponse response) {
        _response = response;
    }

    protected void initWriter(ServletResponse res) {
        try {
            _out = res.getWriter();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Could not create servlet writer", e);
        }
    }

    protected void release() {
        super.release();
        _out = null;
        _servletContext = null;
        _request = null;
        _response = null;
    }

    public Device print(String s) throws IOException {
        // Null strings are skipped rather than printed as "null". Returning this lets calls be
        // chained.
        if (s != null) {
            _out.print(s);
        }
        return this;
    }

    public Device println(String s) throws IOException {
        if (s != null) {
            _out.println(s);
        }
        return this;
    }
    
    public void flush() throws IOException {
        _out.flush();    
    }
    
    public void include(String path) throws ServletException, IOException {
        // The included resource writes into the same response that this device writes to.
        RequestDispatcher rd = _request.getRequestDispatcher(path);
        rd.include(_request, _response);
    }    

    public ServletContext getServletContext() {
        return _servletContext;
    }

    public ServletRequest getRequest() {
        return _request;
    }

    public ServletResponse getResponse() {
        return _response;
    }
}
