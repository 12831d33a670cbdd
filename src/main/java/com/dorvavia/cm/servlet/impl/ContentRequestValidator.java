package com.dorvavia.cm.servlet.impl;

import com.dorvavia.cm.client.ContentRead;

import javax.servlet.http.HttpServletRequest;

/**
 * This is a validator of a request. A validator checks HTTP preconditions on header values, for example If-None-Match. If all its
 * preconditions match header values it is possible to perform a GET of particular content.
 * 
 */
public interface ContentRequestValidator {

    /**
     * In the base class this throws PreconditionFailedException exactly when isConditionSatisfied
     * returns false.
     */
    public void validateCondition(HttpServletRequest r, ContentRead content) throws PreconditionFailedException;

    public boolean isConditionSatisfied(HttpServletRequest r, ContentRead content);

}
