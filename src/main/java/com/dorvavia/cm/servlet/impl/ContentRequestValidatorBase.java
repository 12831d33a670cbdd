/*
 * Base request validator whose validateCondition throws PreconditionFailedException whenever
 * isConditionSatisfied returns false, so subclasses change the outcome by overriding
 * isConditionSatisfied alone.
 */
package com.dorvavia.cm.servlet.impl;

import com.dorvavia.cm.client.ContentRead;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class for content request validators. Unless overridden, no condition is satisfied.
 * 
 */
public class ContentRequestValidatorBase implements ContentRequestValidator {

    public void validateCondition(HttpServletRequest r, ContentRead content) throws PreconditionFailedException {
        if (!isConditionSatisfied(r, content)) {
            throw new PreconditionFailedException("Precondition failed");
        }
    }

    public boolean isConditionSatisfied(HttpServletRequest r, ContentRead content) {
        // With this default, validateCondition always throws unless a subclass overrides this
        // method.
        return false;
    }

}
