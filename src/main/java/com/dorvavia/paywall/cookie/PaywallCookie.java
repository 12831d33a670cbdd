/*
 * Base for the paywall cookies: new ones start with an empty value and path "/", copies of request
 * cookies carry over their attributes, and clear turns a cookie into a deletion.
 */
package com.dorvavia.paywall.cookie;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.http.Cookie;

@PublicApi
public abstract class PaywallCookie extends Cookie {
    /**
     * A negative max-age makes the browser drop the cookie when it closes; zero asks it to delete
     * the cookie at once.
     */
    protected static final int SESSION_COOKIE_EXPIRY = -1;
    protected static final int DELETE_COOKIE_EXPIRY = 0;
    private static final String DEFAULT_COOKIE_PATH = "/";

    public PaywallCookie(String name) {
        super(name, "");
        setPath(DEFAULT_COOKIE_PATH);
    }

    /*
     * Copy constructor: copies the fields of the given cookie so that they are also set locally.
     */
    public PaywallCookie(Cookie cookie) {
        super(cookie.getName(), cookie.getValue());

        String comment = cookie.getComment();
        if (comment != null) {
            setComment(comment);
        }

        String domain = cookie.getDomain();
        if (domain != null) {
            setDomain(domain);
        }

        setMaxAge(cookie.getMaxAge());

        // Without a path, the default "/" is used, matching newly created cookies.
        String path = cookie.getPath();
        if (path != null) {
            setPath(path);
        } else {
            setPath(DEFAULT_COOKIE_PATH);
        }

        setSecure(cookie.getSecure());
        setVersion(cookie.getVersion());
    }

    public void clear() {
        setValue("");
        setMaxAge(DELETE_COOKIE_EXPIRY);
    }
}
