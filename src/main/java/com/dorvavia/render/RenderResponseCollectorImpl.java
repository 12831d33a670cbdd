/*
 * Captures rendered output and response metadata into a holder as a sequence of data segments.
 * Text written to the writer passes through a PrintWriter, an IgnoreWriter and a BufferedWriter
 * into an in-memory char buffer. startListening opens a new RenderResponseDataImpl segment and
 * appends it to the holder; stopListening moves the buffered text into that segment and removes
 * the segment again if it recorded nothing. Header, cookie, status and content-type calls are
 * recorded on the open segment and, while auto flush is on, are also forwarded to the wrapped
 * response. Pair each start with a stop: the buffer is emptied only on stop, so text from an
 * unclosed segment ends up in the next one.
 */
package com.dorvavia.render;

import com.dorvavia.common.logging.LogUtil;

import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Logger;

public class RenderResponseCollectorImpl implements RenderResponseCollector {
    
    public static final Logger LOG = LogUtil.getLog();

    /**
     * The wrapped response may be null; then nothing is forwarded, and the encoding and status
     * getters fall back to null and -1.
     */
    protected RenderResponse _renderResponse;

    /**
     * Non-null only between startListening and stopListening, and every setter checks it before
     * recording.
     */
    protected RenderResponseData _renderResponseData;

    protected RenderResponseHolder _holder;

    protected PrintWriter _writer;

    protected IgnoreWriter _ignoreWriter;

    protected BufferedWriter _bw;

    protected CharArrayWriter _caw;

    protected boolean _ignore;

    /**
     * When true, the metadata setters also call the wrapped response directly, and the
     * IgnoreWriter's always-write flag is set to match.
     */
    protected boolean _autoFlush;

    /**
     * Set only by the single-argument constructor; it turns stopListening into a no-op, so only
     * close ends the open segment.
     */
    protected boolean _alwaysListen = false;

    /**
     * Builds the writer chain, hands the wrapped response's writer to the IgnoreWriter alongside
     * the buffer, and starts with auto flush on.
     */
    public RenderResponseCollectorImpl(RenderResponse renderResponse, RenderResponseHolder holder) throws IOException {
        _renderResponse = renderResponse;
        _holder = holder;
        _ignore = false;
        _caw = new CharArrayWriter();
        _bw = new BufferedWriter(_caw);
        _ignoreWriter = new IgnoreWriter(_bw, renderResponse != null ? renderResponse.getWriter() : null);
        _writer = new PrintWriter(_ignoreWriter);
        setAutoFlush(true);
    }

    public RenderResponseCollectorImpl(RenderResponse renderResponse, Object key, Object param) throws IOException {
        this(renderResponse, new RenderResponseHolder(key, param));
    }

    /**
     * In collect-only mode the holder keeps data segments only, nothing is forwarded because auto
     * flush is off, and listening starts at once. The delegate call passes null, so the
     * IgnoreWriter gets no response writer even though the response is stored afterwards.
     */
    public RenderResponseCollectorImpl(RenderResponse response) throws IOException {
        this(null, new RenderResponseHolder("HOLDER", null));
        _renderResponse = response;
        _holder.setDataChildsOnly(true);
        setAutoFlush(false);
        _alwaysListen = true;
        startListening();
    }

    public String toString() {
        return "Collector-on " + _holder;
    }
    
    public RenderResponse getWrappedRenderResponse() {
    	return _renderResponse;
    }

    public RenderResponseHolder getRenderResponseHolder() {
        return _holder;
    }

    public void setAutoFlush(boolean autoFlush) {
        _autoFlush = autoFlush;
        _ignoreWriter.setAlwaysWrite(autoFlush);
    }

    public void close() throws IOException {
        stopListenInternal();
    }

    /**
     * Flushes first, so characters already written go down the chain under the old mode before the
     * flag changes.
     */
    public void setIgnore(boolean ignore) throws IOException {
        flush();
        _ignore = ignore;
        _ignoreWriter.setIgnore(_ignore);
    }

    public boolean isListening() {
        return !_ignore;
    }

    protected void addChild(RenderResponseData rrd) {
        _holder.addChild(rrd);
    }

    public void stopListening() throws IOException {
        if (_alwaysListen) {
            return;
        }
        
        stopListenInternal();
    }

    /**
     * The order matters. setIgnore(true) flushes pending text into the char buffer, then
     * fillCacheItem moves the whole buffer into the open segment and resets it. Only after that
     * can an unchanged segment be recognised and removed from the holder. Clearing the field last
     * means later setters record nothing.
     */
    protected void stopListenInternal() throws IOException {
        setIgnore(true);
        fillCacheItem();
        if (_renderResponseData != null && _renderResponseData.isEmpty()) {
            _holder.removeChild(_renderResponseData);
        }
        LOG.finer("key=" + (_holder != null ? _holder.getKey() : "null") + ": collector stopListening: data=" + _renderResponseData);
        _renderResponseData = null;
    }

    /**
     * In always-listen mode, a repeated call while a segment is open returns early, so no extra
     * empty segment is appended.
     */
    public void startListening() throws IOException {
        if (_alwaysListen && !_ignore && _renderResponseData != null) {
            return;
        }
        LOG.finer("key=" + (_holder != null ? _holder.getKey() : "null") + ": collector startListening");
        flush();
        setIgnore(false);
        RenderResponseData rrd = new RenderResponseDataImpl();
        _renderResponseData = rrd;
        addChild(_renderResponseData);
    }

    /**
     * Flushes from the outermost writer inward, so text held in the PrintWriter reaches the
     * IgnoreWriter, then the BufferedWriter, then the char buffer.
     */
    protected void flush() throws IOException {
        _writer.flush();
        _ignoreWriter.flush();
        _bw.flush();
    }

    /**
     * Returns the text written since the last reset; empty text is passed on, but the segment
     * ignores it and stays empty.
     */
    protected String fillCacheItem() throws IOException {
        flush();
        String text = _caw.toString();
        _caw.reset();
        if (_renderResponseData != null) {
            _renderResponseData.setResponseText(text);
        }
        return text;
    }

    public PrintWriter getWriter() {
        return _writer;
    }

    public void setHeader(String name, String value) {
        if (_renderResponseData != null) {
            _renderResponseData.setHeader(name, value);
        }
        if (_autoFlush && _renderResponse != null) {
            _renderResponse.setHeader(name, value);
        }
    }

    public void setCookie(String name, String value, boolean persistent) {
        if (_renderResponseData != null) {
            _renderResponseData.setCookie(name, value, persistent);
        }
        if (_autoFlush && _renderResponse != null) {
            _renderResponse.setCookie(name, value, persistent);
        }
    }

    public void flushHeaders() {
    }

    /**
     * Prefers the encoding recorded on the open segment, then the wrapped response's encoding,
     * otherwise null.
     */
    public String getCharacterEncoding() {
        if (_renderResponseData != null && _renderResponseData.getCharacterEncoding() != null) {
            return _renderResponseData.getCharacterEncoding();
        } else if (_renderResponse != null) {
                return _renderResponse.getCharacterEncoding();
        } else {
            return null;
        }
    }

    /**
     * Only recorded on the segment; unlike the other setters, it is never forwarded to the wrapped
     * response.
     */
    public void setCharacterEncoding(String enc) {
        if (_renderResponseData != null) {
            _renderResponseData.setCharacterEncoding(enc);
        }
    }

    public void setDateHeader(String headerName, long headerValue) {
        if (_renderResponseData != null) {
            _renderResponseData.setDateHeader(headerName, headerValue);
        }
        if (_autoFlush && _renderResponse != null) {
            _renderResponse.setDateHeader(headerName, headerValue);
        }
    }

    public void setStatus(int statusCode) {
        if (_renderResponseData != null) {
            _renderResponseData.setStatus(statusCode);
        }
        if (_autoFlush && _renderResponse != null) {
            _renderResponse.setStatus(statusCode);
        }        
    }

    /**
     * Whenever a segment is open, returns the segment's status, which is -1 if never set, even if
     * the wrapped response has a status.
     */
    public int getStatus() {
        if (_renderResponseData != null) {
            return _renderResponseData.getStatus();
        } else if (_renderResponse != null) {
            return _renderResponse.getStatus();
        } else {
            return -1;
        }
    }

    public void setContentType(String contentType) {
        if (_renderResponseData != null) {
            _renderResponseData.setContentType(contentType);
        }
        if (_autoFlush && _renderResponse != null) {
            _renderResponse.setContentType(contentType);
        }
    }

    /**
     * Reads only the open segment and, unlike getCharacterEncoding, never falls back to the
     * wrapped response.
     */
    public String getContentType() {
        if (_renderResponseData != null && _renderResponseData.getContentType() != null) {
            return _renderResponseData.getContentType();
        } else {
            return null;
        }
    }
}
