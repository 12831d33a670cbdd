/*
 * Answers Jersey's NotFoundException with status 404, building the response directly instead of
 * calling the base class serializer.
 */
package com.dorvavia.cm.webservice.lock.exception.mapping;

import com.dorvavia.cm.webservice.lock.exception.AbstractLockExceptionMapper;
import com.sun.jersey.api.NotFoundException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class NotFoundExceptionMapper extends AbstractLockExceptionMapper<NotFoundException> {

    @Override
    public Response toResponse(NotFoundException nfe) {
        // The exception message becomes the body exactly as it is. Only when the message is null
        // is a fixed JSON message sent instead.
        String message = nfe.getMessage();
        if ( message == null ) {
            message = "{\"message\": \"Resource not found.\"}";
        }
        return Response.status( getStatusCode( nfe )).entity(message).type(MediaType.APPLICATION_JSON).build();
    }

    @Override
    protected Response.Status getStatusCode( NotFoundException exception ) {
        return Response.Status.NOT_FOUND;
    }
}
