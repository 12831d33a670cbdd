/*
 * Picks the domain for tag ids: a non-null configured tagDomain always wins, otherwise the
 * request's server name or the URI's host is used.
 */
package com.dorvavia.cm.webservice.atom;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementation of the TagDomainResolver
 */
public class TagDomainResolverImpl implements TagDomainResolver {
    private final String tagDomain;

    public TagDomainResolverImpl(String tagDomain) {
        this.tagDomain = tagDomain;
    }
    public String resolve(HttpServletRequest request) {
        return resolve(request.getServerName());
    }

    public String resolve(URI uri) {
        return resolve(uri.getHost());
    }

    /**
     * Both public resolve methods end here, so the override rule lives in one place.
     */
    private String resolve(String domainName) {
        return tagDomain != null ? tagDomain : domainName;
    }
}
