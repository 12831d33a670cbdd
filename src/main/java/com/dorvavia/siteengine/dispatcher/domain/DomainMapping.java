/*
 * Pairs a domain URL with the content path it stands for; DomainTranslator indexes each mapping
 * both ways.
 */
package com.dorvavia.siteengine.dispatcher.domain;

import com.dorvavia.cm.ContentId;

public class DomainMapping {
    private final String domainUrl;
    private final ContentId[] path;

    public DomainMapping(String domainUrl, ContentId[] path) {
        this.domainUrl = domainUrl;
        this.path = path;
    }

    public String getDomainUrl() {
        return domainUrl;
    }

    public ContentId[] getPath() {
        return path;
    }
}
