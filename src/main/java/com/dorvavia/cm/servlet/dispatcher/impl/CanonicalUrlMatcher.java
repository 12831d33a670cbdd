/*
 * Compares two URIs by path and host only, so scheme, port and query never affect the result;
 * isMatching needs both to be equal.
 */
package com.dorvavia.cm.servlet.dispatcher.impl;

import com.dorvavia.common.lang.ObjectUtil;

import java.net.URI;

public class CanonicalUrlMatcher {

    public boolean isMatching(URI testUrl, URI canonicalUrl) {
        return isMatchingPath(testUrl, canonicalUrl) && isMatchingHost(testUrl, canonicalUrl);
    }

    boolean isMatchingPath(URI testUrl, URI canonicalUrl) {
        return ObjectUtil.equals(testUrl.getPath(), canonicalUrl.getPath());
    }

    boolean isMatchingHost(URI requestUrl, URI canonicalUrl) {
        return ObjectUtil.equals(requestUrl.getHost(), canonicalUrl.getHost());
    }
}
