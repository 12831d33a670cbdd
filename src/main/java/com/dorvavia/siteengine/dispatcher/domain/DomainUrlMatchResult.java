/*
 * Result of matching a URL against known domains. It holds the mapped content path, the URL text
 * after the matched domain (empty when the whole URL matched) and the matched domain URL.
 */
package com.dorvavia.siteengine.dispatcher.domain;

import com.dorvavia.cm.ContentId;

public class DomainUrlMatchResult {
    private final ContentId[] path;
    private final String reminder;
    private final String domainAlias;

    public DomainUrlMatchResult(ContentId[] path, String reminder, String domainAlias) {
        this.path = path;
        this.reminder = reminder;
        this.domainAlias = domainAlias;
    }

    public ContentId[] getDomainPath() {
        return path;
    }

    public String getReminder() {
        return reminder;
    }

    public String getDomainAlias() {
        return domainAlias;
    }
}
