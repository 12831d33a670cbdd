/*
 * Maps java.text.ParseException to 400 BAD_REQUEST with the exception written as JSON. It is not
 * logged, since 400 fails the base class check.
 */
package com.dorvavia.cm.webservice.lock.exception.mapping;

import com.dorvavia.cm.webservice.lock.exception.AbstractLockExceptionMapper;

import java.text.ParseException;

import javax.ws.rs.core.Response;

public class ParseExceptionMapper extends AbstractLockExceptionMapper<ParseException> {
    @Override
    protected Response.Status getStatusCode( ParseException exception ) {
        return Response.Status.BAD_REQUEST;
    }
}
