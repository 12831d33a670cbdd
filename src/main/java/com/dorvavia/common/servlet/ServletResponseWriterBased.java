/*
 * Lets servlet-style code write text into a given PrintWriter by posing as a ServletResponse.
 * Setters for type, locale, length, encoding, buffering and reset store nothing; each only checks
 * the committed flag and throws IllegalStateException once flushBuffer has set it, and nothing
 * clears that flag again.
 */
package com.dorvavia.common.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

/**
 * A servlet response that only uses a PrintWriter for setting the output.
 */
public class ServletResponseWriterBased implements ServletResponse {

    private final PrintWriter _writer;

    /**
     * Volatile so a flushBuffer call on one thread is seen by setter checks on another.
     */
    private volatile boolean _committed = false;

    public ServletResponseWriterBased(PrintWriter writer) {
        _writer = writer;
    }

    /**
     * @return an impossibly large (2 GB) buffer size.
     */
    public int getBufferSize() {
        return Integer.MAX_VALUE;
    }

    public void setBufferSize(int size) {
        assertNotCommitted();
    }

    public void flushBuffer() {
        // Only marks the response committed; the PrintWriter itself is not flushed here.
        _committed = true;
    }

    public boolean isCommitted() {
        return _committed;
    }

    public PrintWriter getWriter() throws IOException {
        return _writer;
    }

    protected void assertNotCommitted() throws IllegalStateException {
        if (isCommitted()) {
            throw new IllegalStateException("Response has been committed.");
        }
    }

    public void setContentType(String type) {
        assertNotCommitted();
    }

    public void setLocale(Locale loc) {
        assertNotCommitted();
    }

    public Locale getLocale() {
        // setLocale stores nothing, so this always reports the JVM default.
        return Locale.getDefault();
    }

    public String getContentType() {
        return null;
    }

    public void reset() {
        assertNotCommitted();
    }

    public void resetBuffer() {
        assertNotCommitted();
    }

    public void setContentLength(int len) {
        assertNotCommitted();
    }

    public void setContentLengthLong(long len) {
        assertNotCommitted();
    }

    public void setCharacterEncoding(String charset) {
        assertNotCommitted();
    }

    public String getCharacterEncoding() {
        throw new UnsupportedOperationException("CharacterEncoding is not supported by "
                                                        + "this implementation.");
    }

    /**
     * Byte output is not offered; like getCharacterEncoding, this throws, so callers must use
     * getWriter.
     */
    public ServletOutputStream getOutputStream() throws IOException {
        throw new UnsupportedOperationException(
                "ServletOutputStream is not supported by this implementation.");
    }

}
