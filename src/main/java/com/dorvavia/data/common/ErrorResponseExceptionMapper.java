package com.dorvavia.data.common;

import com.dorvavia.data.service.ErrorResponseException;
import com.dorvavia.data.service.MediaTypes;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * ExceptionMapper that turns {@link ErrorResponseException}s into
 * {@link Response}s. It will automatically set the right HTTP status code and
 * content type. It is recommended to also use the
 * {@link JerseyInternalExceptionMapper} which will cause framework level
 * exceptions (such as use of invalid paths) to be handled in a nicer way.
 */
@Provider
public class ErrorResponseExceptionMapper implements
        ExceptionMapper<ErrorResponseException>
{
    public Response toResponse(ErrorResponseException exception)
    {
        // The HTTP status and the body both come from the exception.
        ResponseBuilder builder = Response.status(exception.getHttpStatusCode())
                .entity(exception.getErrorResponse());

        // JSON is used only when the exception names a content type compatible with JSON. A null
        // content type, or any other type, falls back to XML.
        if (exception.getContentType() != null && exception.getContentType().isCompatible(MediaTypes.JSON)) {
            builder = builder.type(MediaTypes.JSON);
        } else {
            builder = builder.type(MediaTypes.XML);
        }

        return builder.build();
    }
}
