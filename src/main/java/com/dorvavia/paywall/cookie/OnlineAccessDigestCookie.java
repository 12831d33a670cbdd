/*
 * Session cookie holding a SHA-256 hex digest of the online access cookie's value combined with a
 * session key and a secret; the other constructor copies a cookie from a request.
 */
package com.dorvavia.paywall.cookie;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.http.Cookie;

import org.apache.commons.codec.digest.DigestUtils;

@PublicApi
public class OnlineAccessDigestCookie extends PaywallCookie {
    private static final String COOKIE_NAME = "p_onlineaccess_digest";

    public OnlineAccessDigestCookie(OnlineAccessCookie onlineAccessCookie, String sessionKey, String secret) {
        super(COOKIE_NAME);

        // The key is wrapped in double quotes before hashing, so any recomputation must add the
        // same quotes.
        sessionKey = "\"" + sessionKey + "\"";
        String digest = createDigest(onlineAccessCookie.getValue(), secret, sessionKey);
        setValue(digest);

        setMaxAge(SESSION_COOKIE_EXPIRY);
    }

    public OnlineAccessDigestCookie(Cookie cookie) {
        super(cookie);
    }

    private String createDigest(String contentBundles, String secret, String sessionKey) {
        // Bundles "a:b", key k and secret s hash the text a:b:"k":s into 64 hex characters.
        String message = contentBundles + ":" + sessionKey + ":" + secret;
        return DigestUtils.sha256Hex(message);
    }

    public static String getCookieName() {
        return COOKIE_NAME;
    }
}
