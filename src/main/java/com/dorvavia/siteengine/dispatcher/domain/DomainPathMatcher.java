package com.dorvavia.siteengine.dispatcher.domain;

import com.dorvavia.cm.ContentId;
import com.dorvavia.siteengine.dispatcher.PathUtil;

public class DomainPathMatcher {
    private DomainTranslator domainTranslator;

    /**
     * Find a domain that matches the beginning of a supplied path.
     */
    public DomainPathMatchResult getLongestMatchingDomain(ContentId[] path) {
        // Tries prefixes from the full length down to 1. For a path of 3 it tries lengths 3, 2, 1;
        // an empty path returns null at once.
        for (int i = 0; i < path.length; i++) {
            // try to resolve from beginning of path and decrease number of elements until a match is found
            DomainMapping domainMapping =
                domainTranslator.pathToDomainMapping(path, (path.length - i));
            if (domainMapping != null) {
                // i is the number of elements dropped from the end of the path before a match was
                // found.
                ContentId[] reminder = PathUtil.getReminder(path, i);
                return new DomainPathMatchResult(domainMapping.getDomainUrl(),
                		domainMapping.getPath(), reminder);
            }
        }
        return null;
    }

    /**
    * @param domainTranslator the domainTranslator to set
    */
    public void setDomainTranslator(DomainTranslator domainTranslator) {
        this.domainTranslator = domainTranslator;
    }
}
