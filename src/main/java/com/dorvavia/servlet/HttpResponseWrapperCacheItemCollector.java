/*
 * Wraps an HTTP response so that its output is captured into a list of cache parts instead of
 * going straight to the client. Text from getWriter, and bytes from getOutputStream decoded with
 * the response encoding, pass through an IgnoreWriter into a CharArrayWriter. fillCacheItem moves
 * that buffer into the current HttpResponseCacheItem. Header, cookie and content settings are
 * recorded in the current item while output is not ignored, and are always forwarded to the
 * wrapped response. stopListening closes the current item and drops further output, startListening
 * opens a new item, and writeResponse sends all parts through the real writer.
 */
package com.dorvavia.servlet;

import com.dorvavia.render.cache.CachePartList;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class HttpResponseWrapperCacheItemCollector
    extends HttpServletResponseWrapper
{
    /**
     * The part being filled; null between stopListening and startListening and after
     * writeResponse, which stops header recording.
     */
    protected HttpResponseCacheItem _cacheItem;
    protected BufferedWriter _bw;
    protected CharArrayWriter _caw;
    protected ServletOutputStream _sos;
    protected IgnoreWriter _ignoreWriter;
    protected PrintWriter _writer;
    protected HttpResponseWrapperCacheItemCollector _sub;
    /**
     * Mirrors the IgnoreWriter flag and is checked by the header and cookie recorders.
     */
    protected boolean _ignore = false;
    protected Object _key;
    protected CachePartList _parts;
    protected long _createTime;

    public HttpResponseWrapperCacheItemCollector(HttpServletResponse response,
                                                 Object key)
        throws IOException
    {
        // A fresh item for the key becomes the first part.
        this(response, new HttpResponseCacheItem(key), key);
    }

    public HttpResponseWrapperCacheItemCollector(HttpServletResponse response,
                                                 HttpResponseCacheItem cacheItem,
                                                 Object key)
        throws IOException
    {
        super(response);

        _key = key;
        _cacheItem = cacheItem;
        _parts = new CachePartList(key);

        // With a null item, nothing is recorded until startListening adds one.
        if (cacheItem != null) {
            addPart(cacheItem);
        }

        _caw = new CharArrayWriter();
        _bw = new BufferedWriter(_caw);
        _ignoreWriter = new IgnoreWriter(_bw);
        // Output travels from the PrintWriter through the IgnoreWriter and BufferedWriter into the
        // CharArrayWriter.
        _writer = new PrintWriter(_ignoreWriter);

        _createTime = System.currentTimeMillis();
    }

    public CachePartList getCacheList() {
        return _parts;
    }

    public HttpResponseCacheBlock getCacheBlock() {
        CachePartList list = getCacheList();
        Iterator i = list.getPartIterator();
        // Only the first part is returned, which is the item given at construction when that item
        // was non-null.
        if (!i.hasNext()) {
            return null;
        }
        Object obj = i.next();
        if (obj instanceof HttpResponseCacheBlock) {
            return (HttpResponseCacheBlock) obj;
        }
        return null;
    }

    public Object getCacheKey() {
        return _key;
    }

    public long getCreateTime() {
        return _createTime;
    }

    public void setIgnore(boolean ignore)
        throws IOException
    {
        // Pending output is pushed into the buffer before the flag changes, so text written before
        // stopListening still belongs to the closing item.
        flush();
        _ignore = ignore;
        _ignoreWriter.setIgnore(_ignore);
    }

    protected void addPart(HttpResponseCacheBlock cb) {
        _parts.addPart(cb);
    }

    public void stopListening(HttpResponseWrapperCacheItemCollector sub)
        throws IOException
    {
        _sub = sub;
        setIgnore(true);
        // Text captured so far goes into the current item, then the item is released so later
        // header calls are not recorded.
        fillCacheItem();
        _cacheItem = null;
    }

    public void startListening()
        throws IOException
    {
        setIgnore(false);
        // Each resumed section gets its own item, appended after the earlier parts so
        // writeResponse replays them in order.
        HttpResponseCacheItem ci = new HttpResponseCacheItem(_key);
        _cacheItem = ci;
        addPart(_cacheItem);
    }

    protected void flush() throws IOException {
        // Order matters: the writer and IgnoreWriter push text into the BufferedWriter, the
        // stream's held bytes are decoded and written next, and the final BufferedWriter flush
        // moves everything into the CharArrayWriter.
        _writer.flush();
        _ignoreWriter.flush();
        if (_sos != null) {
            _sos.flush();
        }
        _bw.flush();
    }

    protected String fillCacheItem() throws IOException {
        flush();

        String text = _caw.toString();
        // Resetting makes each item hold only the text written since the previous fill; the text
        // is returned even when no item is open.
        _caw.reset();
        if (_cacheItem != null) {
            _cacheItem.setResponseText(text);
        }

        return text;
    }

    public void writeResponse()
        throws IOException
    {
        if (_cacheItem != null) {
            // The open item is filled before the parts are written, so its last text is included.
            fillCacheItem();
            _cacheItem = null;
        }

        // Uses the wrapped response's writer, since this class's getWriter would feed the output
        // back into the buffer.
        _parts.writeResponse(super.getWriter());
    }

    public void addCookie(Cookie cookie) {
        // Recorded only while an item is open and output is not ignored; the wrapped response
        // receives the cookie in every case.
        if (_cacheItem != null && !_ignore) {
            _cacheItem.setCookie(cookie);
        }
        super.addCookie(cookie);
    }

    public void addHeader(String n, String v) {
        if (_cacheItem != null && !_ignore) {
            _cacheItem.setHeader(n, v);
        }
        super.addHeader(n, v);
    }

    public void setHeader(String n, String v) {
        if (_cacheItem != null && !_ignore) {
            _cacheItem.setHeader(n, v);
        }
        super.setHeader(n, v);
    }

    public void setContentType(String type) {
        if (_cacheItem != null && !_ignore) {
            _cacheItem.setContentType(type);
        }
        super.setContentType(type);
    }

    public void setContentLength(int length) {
        if (_cacheItem != null && !_ignore) {
            _cacheItem.setContentLength(length);
        }
        super.setContentLength(length);
    }

    public void setCharacterEncoding(String enc) {
        if (_cacheItem != null && !_ignore) {
            // The encoding is recorded and also passed to the wrapped response.
            _cacheItem.setCharacterEncoding(enc);
        }
        super.setCharacterEncoding(enc);
    }

    public PrintWriter getWriter()
        throws IOException
    {
        return _writer;
    }

    public ServletOutputStream getOutputStream()
        throws IOException
    {
        // Text already written through the writer is pushed down before stream bytes can follow
        // it.
        _writer.flush();
        _bw.flush();

        if (_sos == null) {
            _sos = new ServletOutputStream() {
                    ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
                    public void write(int b) throws IOException {
                        // Bytes are held until flush, then decoded with the response encoding
                        // and passed through IgnoreWriter.
                        _bytes.write(b);
                    }
                    public void flush() throws IOException {
                        if (_bytes.size() > 0) {
                            // Decoded with the encoding in effect at flush time; an empty byte
                            // buffer writes nothing.
                            String text = _bytes.toString(getCharacterEncoding());
                            _bytes.reset();
                            _ignoreWriter.write(text);
                        }
                    }
                    // Servlet 3.1: writes never block here.
                    public boolean isReady() {
                        return true;
                    }
                    public void setWriteListener(javax.servlet.WriteListener writeListener) {
                        throw new IllegalStateException("Not an asynchronous response.");
                    }
                };
        }

        return _sos;
    }

    /**
     * Drops all writes while ignoring, but first flushes any bytes held by the output stream.
     */
    class IgnoreWriter
        extends FilterWriter
    {
        Writer _w;
        boolean _ignore = false;

        IgnoreWriter(Writer w) {
            super(w);
            _w = w;
        }
        public void setIgnore(boolean ignore) {
            _ignore = ignore;
        }
        // Bytes held by the output stream go ahead of text written after them.
        private void flushStream()
            throws IOException
        {
            if (_sos != null) {
                _sos.flush();
            }
        }
        public void write(int c)
            throws IOException
        {
            flushStream();
            if (!_ignore) {
                super.write(c);
            }
        }
        public void write(char[] cbuf, int off, int len)
            throws IOException
        {
            flushStream();
            if (!_ignore) {
                super.write(cbuf, off, len);
            }
        }
        public void write(String str, int off, int len)
            throws IOException
        {
            flushStream();
            if (!_ignore) {
                super.write(str, off, len);
            }
        }
        public void flush()
            throws IOException
        {
            // While ignoring, this does not reach the BufferedWriter; the outer flush() flushes
            // that writer directly.
            if (!_ignore) {
                super.flush();
            }
        }
    }
}
