/*
 * Holds one captured HTTP response so that it can be replayed later: its body text, content type,
 * length, encoding, status, headers, cookies and date headers, along with a cache key and a
 * creation time. Setters fill the fields, and the three maps are created only on their first put.
 * Getters return null, false, 0 or a shared empty array while a map is still missing.
 * setResponseHeaders copies the content type, headers and cookies onto a live response, and the
 * writeResponse methods send the stored text. Header replay has to come before the body is
 * written, because a committed servlet response ignores later header changes.
 */
package com.dorvavia.servlet;

import com.dorvavia.render.RenderCookie;
import com.dorvavia.render.RenderResponseData;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Captured response data. The header, cookie and date-header maps are created on first use, so
 * every reader handles a null map.
 */
public class HttpResponseCacheItem implements HttpResponseCacheBlock,
                                              RenderResponseData
{
    private static Set _emptySet = new HashSet(0);
    /**
     * Returned when nothing is stored. A zero-length array has no elements, so one instance can be
     * shared.
     */
    private static String[] _emptyArr = new String[0];
    /**
     * Any object can serve as the key. It is only stored and returned by getCacheKey, never
     * inspected.
     */
    protected Object _key;
    protected String _responseText;
    protected String _contentType;
    protected int _contentLength;
    protected String _characterEncoding;
    protected Map _headers;
    protected Map _cookies;
    /**
     * Milliseconds, taken as given or from the wall clock. getAge measures from this value.
     */
    protected long _createTime;

    /**
     * Kept apart from _headers, so date headers are neither listed by getHeaderNames nor replayed
     * by setResponseHeaders.
     */
    protected Map _dateHeaders;
    /**
     * Stays 200 unless setStatus is called.
     */
    protected int _status = HttpServletResponse.SC_OK;

    public HttpResponseCacheItem(Object key, long createTime) {
        _key = key;
        _createTime = createTime;
        // -1 means no content length was set.
        _contentLength = -1;
    }

    public HttpResponseCacheItem(Object key) {
        this(key, System.currentTimeMillis());
    }

    public Object getCacheKey() {
        return _key;
    }

    /**
     * This item carries no parameter, so the result is always null.
     */
    public Object getParam() {
        return null;
    }

    public long getCreateTime() {
        return _createTime;
    }

    /**
     * Age in milliseconds; negative if now is before the create time.
     */
    public long getAge(long now) {
        // For example, an item created at 1000 and asked at 3500 reports an age of 2500.
        return now - _createTime;
    }

    public long getAge() {
        return getAge(System.currentTimeMillis());
    }

    public void setResponseText(String text) {
        _responseText = text;
    }

    public String getResponseText() {
        return _responseText;
    }

    public void setHeader(String name, String value) {
        if (_headers == null) {
            _headers = new HashMap();
        }
        // One value per name; a later call replaces the earlier value.
        _headers.put(name, value);
    }

    public String getHeader(String name) {
        if (_headers == null) {
            return null;
        } else {
            return (String) _headers.get(name);
        }
    }

    public String[] getHeaderNames() {
        if (_headers == null) {
            return _emptyArr;
        } else {
            // Each call builds a new array, so a caller can change it without touching the map.
            // The order follows HashMap iteration, not the order of insertion.
            return (String[]) _headers.keySet()
                .toArray(new String[0]);
        }
    }

    public void setContentType(String cType) {
        _contentType = cType;
    }

    public String getContentType() {
        return _contentType;
    }

    public void setContentLength(int length) {
        _contentLength = length;
    }

    public int getContentLength() {
        return _contentLength;
    }

    public void setCharacterEncoding(String enc) {
        _characterEncoding = enc;
    }

    public String getCharacterEncoding() {
        return _characterEncoding;
    }

    public void setCookie(Cookie cookie) {
        if (_cookies == null) {
            _cookies = new HashMap();
        }
        // Cookies are keyed by name only, so a later cookie with the same name replaces the
        // earlier one whatever its path or domain.
        _cookies.put(cookie.getName(), cookie);
    }

    public void setCookie(String name, String value, boolean persistent) {
        Cookie c = new Cookie(name, value);

        if (persistent) {
            // Let's do persistent for a year
            c.setMaxAge(60 * 60 * 24 * 365);
        } else {
            // A negative max age makes it a browser-session cookie.
            c.setMaxAge(-1);
        }

        // Routed through setCookie(Cookie), so a later cookie with the same name replaces this
        // one.
        setCookie(c);
    }

    public String[] getCookieNames() {
        if (_cookies == null) {
            return _emptyArr;
        } else {
            // This is a fresh snapshot of the names, in HashMap order.
            return (String[]) _cookies.keySet()
                .toArray(new String[0]);
        }
    }

    public RenderCookie getCookie(String name) {
        if (_cookies == null) {
            return null;
        } else {
            Cookie c = (Cookie) _cookies.get(name);
            if (c == null) {
                return null;
            }
            // Builds a new RenderCookie from the name, the value and the persistence flag only.
            // The path, the domain and the exact max age are not carried over.
            return new RenderCookie(c.getName(), c.getValue(), isCookiePersistent(name));
        }
    }

    public String getCookieValue(String name) {
        if (_cookies == null) {
            return null;
        } else {
            Cookie c = (Cookie) _cookies.get(name);
            if (c == null) {
                return null;
            }
            return c.getValue();
        }
    }

    public boolean isCookiePersistent(String name) {
        if (_cookies == null) {
            return false;
        } else {
            Cookie c = (Cookie) _cookies.get(name);
            if (c == null) {
                return false;
            }

            // Both 0 and -1 count as not persistent.
            return c.getMaxAge() > 0;
        }
    }

    /**
     * Replays only content type, headers and cookies. Status, content length, character encoding
     * and date headers are not applied here.
     */
    public void setResponseHeaders(HttpServletResponse response) {
        if (_contentType != null) {
            response.setContentType(_contentType);
        }
        if (_headers != null) {
            // Each name is sent with setHeader exactly once, since the map holds one value per
            // name. The iteration order is not fixed.
            Iterator i = _headers.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                String value = (String) _headers.get(key);
                response.setHeader(key, value);
            }
        }
        if (_cookies != null) {
            Iterator i = _cookies.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                Cookie value = (Cookie) _cookies.get(key);
                // Replay goes through addCookie. Replaying the same item twice onto one response
                // therefore adds each cookie twice.
                response.addCookie(value);
            }
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        if (_contentType != null) {
            buf.append("contentType='");
            buf.append(_contentType);
            buf.append("', ");
        }
        if (_characterEncoding != null) {
            buf.append("characterEncoding='");
            buf.append(_characterEncoding);
            buf.append("', ");
        }
        if (_headers != null) {
            Iterator i = _headers.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                String value = (String) _headers.get(key);
                buf.append(key);
                buf.append("=");
                buf.append(value);
                buf.append("', ");
            }
        }
        if (_cookies != null) {
            Iterator i = _cookies.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                Cookie value = (Cookie) _cookies.get(key);
                buf.append(value.getName());
                buf.append("=");
                buf.append(value.getValue());
                buf.append("', ");
            }
        }
        if (_responseText != null) {
            int len = _responseText.length();
            // part starts at the full length, so substring cannot run past the end. For a 12-char
            // body, part stays 12 and the whole text is shown.
            int part = len;
            // The text is cut for display, e.g. a 200-char body shows as "text[200]=" plus its
            // first 70 chars.
            if (part > 70) {
                part = 70;
            }
            String beg = _responseText.substring(0, part);
            buf.append("text[" + len + "]=" + beg);
        }

        return buf.toString();
    }

    public void writeResponse(Writer w) throws IOException {
        if (_responseText != null) {
            // With no text set, nothing is written and the body stays empty.
            w.write(_responseText);
        }
    }

    public void writeResponse(ServletOutputStream os) throws IOException {
        if (_responseText != null) {
            os.print(_responseText);
        }
    }

    public void setStatus(int statusCode) {
        // The status is only stored here. setResponseHeaders does not apply it, so whoever replays
        // this item must call setStatus on the response.
        this._status = statusCode;
    }

    public int getStatus() {
        return _status;
    }

    
    public void setDateHeader(String headerName, long headerValue) {
        if (_dateHeaders == null) {
            _dateHeaders = new HashMap();
        }
        // The value is boxed as a Long, and a later call with the same name replaces the earlier
        // one.
        _dateHeaders.put(headerName, new Long(headerValue));
    }

    public long getDateHeader(String headerName) {
        if (_dateHeaders == null) {
            // An unset date header and a missing map both give 0.
            return 0;
        }
        Long headerValue = (Long) _dateHeaders.get(headerName);
        // A stored value of 0 cannot be told apart from a missing header.
        return headerValue != null ? headerValue.longValue() : 0;
    }

    public String[] getDateHeaderNames() {
        if (_dateHeaders == null) {
            return _emptyArr;
        } else {
            // This is a fresh array of the date-header names, in HashMap order.
            return (String[]) _dateHeaders.keySet()
                    .toArray(new String[0]);
        }
    }

    /**
     * Always return false, a cache item is never empty.
     */
    public boolean isEmpty() {
        return false;
    }
}
