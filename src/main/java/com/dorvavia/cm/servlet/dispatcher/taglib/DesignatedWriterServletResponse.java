/*
 * Wraps a servlet response so that all character output goes to the supplied PrintWriter instead
 * of the wrapped response. Byte-stream access is refused, and flushing or finishing acts only on
 * that writer.
 */
package com.dorvavia.cm.servlet.dispatcher.taglib;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper that directs all writer output to a given writer.
 */
@PublicApi
public class DesignatedWriterServletResponse extends HttpServletResponseWrapper {

    private PrintWriter writer;

    public DesignatedWriterServletResponse(HttpServletResponse response,
            PrintWriter writer) throws IOException {
        super(response);
        this.writer = writer;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        return writer;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Only character output through the designated writer is supported, so a caller asking for
        // a stream gets an exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public void flushBuffer() throws IOException {
        flush();
    }

    private void flush() throws IOException {
        if (writer != null) {
            writer.flush();
        }
    }

    /**
     * Closes the designated writer; a null writer is ignored here just as in flush.
     */
    public void finishResponse() {
        if (writer != null) {
            writer.close();
        }
    }
}
