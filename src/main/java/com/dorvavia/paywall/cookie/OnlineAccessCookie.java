/*
 * Session cookie listing the content bundles a user may read online: the value is the bundles'
 * content id strings joined with ":", and getContentBundleIds splits it back.
 */
package com.dorvavia.paywall.cookie;

import com.dorvavia.paywall.ContentBundle;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringUtils;

@PublicApi
public class OnlineAccessCookie extends PaywallCookie {
    private static final String COOKIE_NAME = "p_onlineaccess";
    private static final String DELIMITER = ":";

    public OnlineAccessCookie(Collection<ContentBundle> contentBundles) {
        super(COOKIE_NAME);

        // A HashSet drops duplicate ids, so the order in the value is not defined; no bundles give
        // an empty value.
        Set<String> contentBundleIds = new HashSet<>();
        for (ContentBundle contentBundle : contentBundles) {
            contentBundleIds.add(contentBundle.getContentId().getContentId().getContentIdString());
        }
        setValue(StringUtils.join(contentBundleIds, DELIMITER));

        setMaxAge(SESSION_COOKIE_EXPIRY);
    }

    public OnlineAccessCookie(Cookie cookie) {
        super(cookie);
    }

    public static String getCookieName() {
        return COOKIE_NAME;
    }

    public String[] getContentBundleIds() {
        // StringUtils.split drops empty tokens and returns null for a null value.
        return StringUtils.split(getValue(), DELIMITER);
    }
}
