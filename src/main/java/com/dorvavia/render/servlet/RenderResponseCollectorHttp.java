/*
 * Presents a servlet response as a RenderResponseCollector. Writer, header, cookie, status and
 * content-type calls go to a RenderResponseCollectorImpl built over the same render response, not
 * to the servlet response itself. Methods not overridden here still reach the wrapped servlet
 * response through HttpServletResponseWrapper. startListening and stopListening are forwarded
 * unchanged, so any order they need is set by the collector.
 */
package com.dorvavia.render.servlet;

import com.dorvavia.render.RenderResponse;
import com.dorvavia.render.RenderResponseCollector;
import com.dorvavia.render.RenderResponseCollectorImpl;
import com.dorvavia.render.RenderResponseHolder;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wraps a {@link HttpServletResponse} in order to implement the {@link RenderResponseCollector} interface.
 */
public class RenderResponseCollectorHttp extends HttpServletResponseWrapper implements RenderResponseCollector {
    /**
     * Set only by the constructors, and both of them store a RenderResponseCollectorImpl, which is
     * what lets close cast it.
     */
    protected RenderResponseCollector _collector;

    public RenderResponseCollectorHttp(RenderResponse response, Object key, Object data) throws IOException {
        // The render response must also be an HttpServletResponse, or this cast throws
        // ClassCastException.
        super((HttpServletResponse) response);
        _collector = new RenderResponseCollectorImpl(response, key, data);
    }

    public RenderResponseCollectorHttp(RenderResponse response) throws IOException {
        super((HttpServletResponse) response);
        _collector = new RenderResponseCollectorImpl(response);
    }

    @Override
    public String toString() {
        return "Collector-on " + _collector.getRenderResponseHolder();
    }

    @Override
    public RenderResponseHolder getRenderResponseHolder() {
        return _collector.getRenderResponseHolder();
    }

    /**
     * Output goes to the collector's writer, not to the servlet response's writer.
     */
    @Override
    public PrintWriter getWriter() throws IOException {
        return _collector.getWriter();
    }

    @Override
    public void setHeader(String name, String value) {
        _collector.setHeader(name, value);
    }

    @Override
    public void setCookie(String name, String value, boolean persistent) {
        _collector.setCookie(name, value, persistent);
    }

    /**
     * Does nothing, because headers set through this wrapper were handed to the collector rather
     * than the servlet response.
     */
    @Override
    public void flushHeaders() throws IOException {
    }

    @Override
    public RenderResponse getWrappedRenderResponse() {
        // Returns the render response given to the constructor, which is the object the wrapper
        // delegates to.
        return (RenderResponse) getResponse();
    }

    @Override
    public void startListening() throws IOException {
        _collector.startListening();
    }

    @Override
    public void stopListening() throws IOException {
        _collector.stopListening();
    }

    @Override
    public void close() throws IOException {
        ((RenderResponseCollectorImpl) _collector).close();
    }

    @Override
    public void setDateHeader(String headerName, long headerValue) {
        _collector.setDateHeader(headerName, headerValue);
    }

    @Override
    public void setStatus(int statusCode) {
        _collector.setStatus(statusCode);
    }

    @Override
    public int getStatus() {
        return _collector.getStatus();
    }

    @Override
    public void setContentType(String contentType) {
        _collector.setContentType(contentType);
    }

    @Override
    public String getContentType() {
        return _collector.getContentType();
    }

    @Override
    public String getCharacterEncoding() {
       return _collector.getCharacterEncoding();
    }

    @Override
    public boolean isListening() {
        return _collector.isListening();
    }

}
