/*
 * Maps any Exception to status 500. When registered, JAX-RS prefers a mapper for a nearer
 * exception type, so this one handles only the rest.
 */
package com.dorvavia.cm.webservice.lock.exception.mapping;

import com.dorvavia.cm.webservice.lock.exception.AbstractLockExceptionMapper;

import javax.ws.rs.core.Response;

public class ExceptionMapper extends AbstractLockExceptionMapper<Exception> {
    @Override
    protected Response.Status getStatusCode(Exception exception) {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }
}
