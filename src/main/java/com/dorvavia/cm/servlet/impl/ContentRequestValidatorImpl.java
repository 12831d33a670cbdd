/*
 * Checks a request's If-Match, If-None-Match and If-Modified-Since headers against a content by
 * handing the content's commit time and content id string, read through ContentRequestValidators,
 * to the injected ConditionalRequestValidator.
 */
package com.dorvavia.cm.servlet.impl;

import com.dorvavia.cm.client.ContentRead;

import javax.servlet.http.HttpServletRequest;

public class ContentRequestValidatorImpl extends ContentRequestValidatorBase {

    ConditionalRequestValidator conditionalRequestValidator;

    public ContentRequestValidatorImpl(ConditionalRequestValidator conditionalRequestValidator) {
        this.conditionalRequestValidator = conditionalRequestValidator;
    }

    @Override
    public boolean isConditionSatisfied(HttpServletRequest r, ContentRead content) {

        ContentRequestValidators validators = new ContentRequestValidators(content);

        // By the servlet API, getDateHeader returns -1 when If-Modified-Since is absent.
        return conditionalRequestValidator.isConditionSatisfied(validators.getLastModified(), validators.getETag(), r.getHeader("If-Match"), r
                .getHeader("If-None-Match"), r.getDateHeader("If-Modified-Since"));
    }

}
