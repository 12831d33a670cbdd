/*
 * Turns a max-age and an optional TTL into Cache-Control and Expires headers on a RenderResponse;
 * -1 in either field means unset.
 */
package com.dorvavia.render;

public class CacheControl {
    protected int _maxAge = -1;
    private int _ttl = -1;
    protected boolean _isPrivate = false;

    public void setPrivate(boolean isPrivate) {
        _isPrivate = isPrivate;
    }

    public void write(RenderResponse response) {
        String buf = buildCacheControlHeaderValue();

        if (buf.length() > 0) {
            response.setHeader("Cache-Control", buf);
        }

        // Expires is set only for a positive max-age; max-age 0 still writes max-age=0 into
        // Cache-Control but adds no Expires.
        if (_maxAge > 0) {
            response.setDateHeader("Expires", System.currentTimeMillis()
                    + (1000l * (long) getTTLOrMaxAge()));
        }
    }

    /**
     * TTL wins only when both values are positive, e.g. max-age 600 and TTL 60 give 60, so a
     * public response reads public, max-age=60, s-maxage=60.
     */
    private int getTTLOrMaxAge() {
        int privateCacheMaxAge = _maxAge;
        if (_maxAge > 0 && _ttl > 0) {
            privateCacheMaxAge = _ttl;
        }
        return privateCacheMaxAge;
    }

    protected String buildCacheControlHeaderValue() {
        StringBuffer buf = new StringBuffer();

        if (_isPrivate) {
            buf.append("private");
        } else {
            buf.append("public");
        }

        if (_maxAge >= 0) {
            buf.append(", ");
            buf.append(getMaxAgeString());
            if (!_isPrivate) {
                buf.append(", ");
                buf.append(getSMaxAgeString());
            }
        }
        return buf.toString();
    }

    protected String getMaxAgeString() {
        return "max-age=" + getTTLOrMaxAge();
    }

    protected String getSMaxAgeString() {
        return "s-maxage=" + getTTLOrMaxAge();
    }

    public void setMaxAge(int seconds) {
        _maxAge = seconds;
    }

    /**
     * A negative max-age counts as unset, so the first call always stores; after 300, a call with
     * 120 lowers it and one with 500 is ignored.
     */
    public void setMaxAgeIfLower(int seconds) {
        if (_maxAge < 0 || seconds < _maxAge) {
            setMaxAge(seconds);
        }
    }

    public int getMaxAge() {
        return _maxAge;
    }

    public void setTTLIfLower(int timeInSeconds) {
        if (_ttl < 0 || timeInSeconds < _ttl) {
            _ttl = timeInSeconds;
        }
    }
}
