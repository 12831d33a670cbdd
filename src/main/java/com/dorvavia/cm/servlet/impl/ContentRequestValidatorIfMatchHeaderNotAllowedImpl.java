package com.dorvavia.cm.servlet.impl;

import com.dorvavia.cm.client.ContentRead;

import javax.servlet.http.HttpServletRequest;

/**
 * This is a validator that checks request headers to determine if HTTP preconditions match content properties.
 * <p>
 * This validator checks if an If-Match header is present in the incoming request. If it is present, the validator returns
 * false.
 * 
 * 
 */
public class ContentRequestValidatorIfMatchHeaderNotAllowedImpl extends ContentRequestValidatorBase {

    /**
     * Checks if any If-Match header is present.
     */
    @Override
    public boolean isConditionSatisfied(HttpServletRequest r, ContentRead content) {
        String ifMatch = r.getHeader("If-Match");

        // Any If-Match value fails, including "*" or an empty value. The content is not consulted.
        if (ifMatch != null) {
            return false;
        }

        return true;
    }

}
