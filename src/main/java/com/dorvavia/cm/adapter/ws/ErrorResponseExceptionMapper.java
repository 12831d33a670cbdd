/*
 * JAX-RS mapper that answers an ErrorResponseException with its HTTP status and with its
 * ErrorResponse as the entity, rendered as an error element.
 */
package com.dorvavia.cm.adapter.ws;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public class ErrorResponseExceptionMapper implements ExceptionMapper<ErrorResponseException>
{

    @Override
    public Response toResponse(ErrorResponseException exception)
    {
        Response.ResponseBuilder builder = Response.status(exception.getHttpStatusCode()).entity(exception.getErrorResponse());
        return builder.build();
    }

}
