/*
 * Contract for checking conditional request headers against a commit time and version id.
 */
package com.dorvavia.cm.servlet.impl;

public interface ConditionalRequestValidator {

    public boolean isConditionSatisfied(long committed, String versionId, String ifMatch, String ifNoneMatch,
            long ifModifiedSince);

}
