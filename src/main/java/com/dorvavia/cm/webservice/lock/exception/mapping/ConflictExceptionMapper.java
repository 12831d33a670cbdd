/*
 * Maps ConflictException to 404 when its wrapped CMSConflictException reports status code 40904,
 * and to 409 for any other code. The body is the exception written as JSON.
 */
package com.dorvavia.cm.webservice.lock.exception.mapping;

import com.dorvavia.cm.webservice.lock.exception.AbstractLockExceptionMapper;
import com.dorvavia.cm.webservice.lock.exception.ConflictException;
import com.dorvavia.service.cm.api.CMSConflictException;

import javax.ws.rs.core.Response;

public class ConflictExceptionMapper extends AbstractLockExceptionMapper<ConflictException> {

    @Override
    protected Response.Status getStatusCode(ConflictException exception) {
        return isNotFoundConflict(exception) ? Response.Status.NOT_FOUND : Response.Status.CONFLICT;
    }

    private boolean isNotFoundConflict(ConflictException exception) {
        return getUnderlyingStatusCode(exception) == 40904;
    }

    private int getUnderlyingStatusCode(ConflictException exception) {
        // The constructor only accepts a CMSConflictException cause, so this cast holds. A null
        // cause throws NullPointerException, which the base class turns into its fallback 500
        // response.
        return ((CMSConflictException)exception.getCause()).getStatusCode();
    }
}
