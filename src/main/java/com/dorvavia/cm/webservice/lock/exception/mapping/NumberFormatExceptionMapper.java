/*
 * Maps NumberFormatException to 400 BAD_REQUEST with the exception written as JSON. It is not
 * logged, because 400 fails the base class check.
 */
package com.dorvavia.cm.webservice.lock.exception.mapping;

import com.dorvavia.cm.webservice.lock.exception.AbstractLockExceptionMapper;

import javax.ws.rs.core.Response;

public class NumberFormatExceptionMapper extends AbstractLockExceptionMapper<NumberFormatException> {

    @Override
    protected Response.Status getStatusCode( NumberFormatException exception ) {
        return Response.Status.BAD_REQUEST;
    }
}
