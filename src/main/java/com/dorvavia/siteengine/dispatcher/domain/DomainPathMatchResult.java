/*
 * Result of matching a domain against the start of a content path. It holds the domain URL, the
 * path the domain maps to, and the path elements left after the match.
 */
package com.dorvavia.siteengine.dispatcher.domain;

import com.dorvavia.cm.ContentId;

public class DomainPathMatchResult {
    private final String domain;
    private final ContentId[] pathReminder;
    private final ContentId[] domainPath;

    public DomainPathMatchResult(String domain, ContentId[] domainPath, ContentId[] pathReminder) {
        this.domain = domain;
        this.domainPath = domainPath;
        this.pathReminder = pathReminder;
    }

    public String getDomain() {
        return domain;
    }

    public ContentId[] getPathReminder() {
        return pathReminder;
    }

    public ContentId[] getDomainPath() {
        return domainPath;
    }
}
