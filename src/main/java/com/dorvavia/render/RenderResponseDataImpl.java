/*
 * Stores one segment's captured text and metadata, creating its maps on first use and marking
 * itself changed whenever a value is stored, so isEmpty can report segments that captured nothing.
 * Headers, cookies and date headers are keyed by name, so setting the same name again replaces the
 * earlier value. Getters return null, -1, false or an empty array when nothing was stored, and the
 * name getters build a new array from the key set on each call. toString gives a debug summary
 * with the text cut to 100 characters.
 */
package com.dorvavia.render;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RenderResponseDataImpl implements RenderResponseData {

    private static Set _emptySet = new HashSet(0);

    private static String[] _emptyArr = new String[0];

    protected String _responseText;

    protected String _contentType;

    protected int _contentLength;

    protected String _characterEncoding;

    protected Map _headers;

    protected Map _cookies;

    /**
     * Milliseconds from System.currentTimeMillis unless passed in; getAge measures from this
     * value.
     */
    protected long _createTime;

    protected Map _dateHeaders;

    /**
     * -1 means no status has been set.
     */
    protected int _status = -1;

    /** is true if this rrd contains any data */
    protected boolean _changed = false;

    /**
     * The content length starts at -1, meaning unknown.
     */
    public RenderResponseDataImpl(long createTime) {
        _createTime = createTime;
        _contentLength = -1;
    }

    public RenderResponseDataImpl() {
        this(System.currentTimeMillis());
    }

    public long getCreateTime() {
        return _createTime;
    }

    /**
     * Gives elapsed milliseconds: created at 1000 and asked at 1750 gives 750, and a now earlier
     * than creation gives a negative age.
     */
    public long getAge(long now) {
        return now - _createTime;
    }

    public long getAge() {
        return getAge(System.currentTimeMillis());
    }

    /**
     * Null or empty text is ignored and does not mark the segment changed, so a capture with no
     * characters leaves it empty; a non-empty value replaces earlier text.
     */
    public void setResponseText(String text) {
        if (text != null && text.length() > 0) {
            _responseText = text;
            _changed = true;
        }
    }

    public String getResponseText() {
        return _responseText;
    }

    /**
     * HashMap accepts a null name or value, so both are stored as given, and setting a header
     * marks the segment changed.
     */
    public void setHeader(String name, String value) {
        if (_headers == null) {
            _headers = new HashMap();
        }
        _headers.put(name, value);
        _changed = true;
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
            // toArray with a zero-length array returns a new array sized to the key set, in no
            // fixed order.
            return (String[]) _headers.keySet().toArray(new String[0]);
        }
    }

    public void setContentType(String cType) {
        _contentType = cType;
        _changed = true;
    }

    public String getContentType() {
        return _contentType;
    }

    public void setContentLength(int length) {
        _contentLength = length;
        _changed = true;
    }
    
    public int getContentLength() {
        return _contentLength;
    }
    
    public void setCharacterEncoding(String enc) {
        _characterEncoding = enc;
        _changed = true;
    }

    public String getCharacterEncoding() {
        return _characterEncoding;
    }

    public RenderCookie getCookie(String name) {
        if (_cookies == null) {
            return null;
        } else {
            RenderCookie c = (RenderCookie) _cookies.get(name);
            return c;
        }
    }

    /**
     * Each call builds a new RenderCookie, replacing any earlier cookie with the same name.
     */
    public void setCookie(String name, String value, boolean persistent) {
        if (_cookies == null) {
            _cookies = new HashMap();
        }
        _cookies.put(name, new RenderCookie(name, value, persistent));
        _changed = true;
    }

    public String[] getCookieNames() {
        if (_cookies == null) {
            return _emptyArr;
        } else {
            return (String[]) _cookies.keySet().toArray(new String[0]);
        }
    }

    public String getCookieValue(String name) {
        RenderCookie c = getCookie(name);
        if (c == null) {
            return null;
        } else {
            return c.getValue();
        }
    }

    /**
     * An unknown cookie counts as non-persistent.
     */
    public boolean isCookiePersistent(String name) {
        RenderCookie c = getCookie(name);
        if (c == null) {
            return false;
        } else {
            return c.isPersistent();
        }
    }

    public String toString() {
        return toString(true);
    }

    /**
     * Verbose mode uses the long prefix and adds content type and encoding; both modes list
     * headers, date headers and cookie values. A segment that was never changed prints only EMPTY.
     */
    public String toString(boolean verbose) {
        StringBuffer buf = new StringBuffer();
        if (verbose) {
            buf.append("RenderResponseData:");
        } else {
            buf.append("RRD:");
        }
        if (!_changed) {
            buf.append("EMPTY");
        } else {
            if (verbose) {
                if (_contentType != null) {
                    buf.append("contentType='");
                    buf.append(_contentType);
                }
                if (_characterEncoding != null) {
                    buf.append(" characterEncoding='");
                    buf.append(_characterEncoding);
                }
            }
            if (_headers != null) {
                Iterator i = _headers.keySet().iterator();
                while (i.hasNext()) {
                    String key = (String) i.next();
                    String value = (String) _headers.get(key);
                    buf.append(" " + key);
                    buf.append("=");
                    buf.append(value);
                    if (i.hasNext()) {
                        buf.append("',");
                    }
                }
            }
            if (_dateHeaders != null) {
                Iterator i = _dateHeaders.keySet().iterator();
                while (i.hasNext()) {
                    String key = (String) i.next();
                    Object value = _dateHeaders.get(key);
                    buf.append(" " + key);
                    buf.append("=");
                    buf.append(value);
                    if (i.hasNext()) {
                        buf.append("',");
                    }
                }
            }
            if (_cookies != null) {
                Iterator i = _cookies.keySet().iterator();
                while (i.hasNext()) {
                    String key = (String) i.next();
                    RenderCookie c = (RenderCookie) _cookies.get(key);
                    if (c != null) {
                        buf.append(" " + c.getName());
                        buf.append("='");
                        buf.append(c.getValue());
                    }
                }
            }
            // Shows the full length but only the first 100 characters: a 250-character text prints
            // text[250]=, then 100 characters, then an ellipsis, while a 40-character text prints
            // whole with no ellipsis.
            if (_responseText != null) {
                int len = _responseText.length();
                int part = len;
                if (part > 100) {
                    part = 100;
                }
                String beg = _responseText.substring(0, part);
                buf.append(" text[" + len + "]=" + beg);
                if (part < len) {
                    buf.append("...");
                }
            }
        }
        return buf.toString();
    }

    public void setDateHeader(String headerName, long headerValue) {
        if (_dateHeaders == null) {
            _dateHeaders = new HashMap();
        }
        // Values are boxed as Long, so getDateHeader can tell a missing name apart from a stored
        // value.
        _dateHeaders.put(headerName, new Long(headerValue));
        _changed = true;
    }

    /**
     * Returns -1 both when no date header exists and when the name is unknown, so a header
     * actually set to -1 looks the same.
     */
    public long getDateHeader(String headerName) {
        if (_dateHeaders == null) {
            return -1;
        }
        Long headerValue = (Long) _dateHeaders.get(headerName);
        if (headerValue == null) {
            return -1;
        } else {
            return headerValue.longValue();
        }
    }

    public String[] getDateHeaderNames() {
        if (_dateHeaders == null) {
            return _emptyArr;
        } else {
            return (String[]) _dateHeaders.keySet().toArray(new String[0]);
        }
    }

    public void setStatus(int statusCode) {
        _status = statusCode;
        _changed = true;
    }

    public int getStatus() {
        return _status;
    }

    /**
     * True until any setter stores a value.
     */
    public boolean isEmpty() {
        return !_changed;
    }
}
