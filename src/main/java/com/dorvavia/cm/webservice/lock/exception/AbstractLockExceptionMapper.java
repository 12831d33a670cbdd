/*
 * Turns an exception of type E into an HTTP response. The body is the exception itself, serialized
 * to JSON by the injected Jackson mapper, and each subclass picks the status in getStatusCode. If
 * serializing or choosing the status fails, the response instead carries a fixed JSON error with
 * status 500.
 */
package com.dorvavia.cm.webservice.lock.exception;

import com.google.inject.Inject;
import com.dorvavia.common.logging.LogUtil;

import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

public abstract class AbstractLockExceptionMapper<E extends Throwable> implements ExceptionMapper<E> {

    private static final int STATUS_CODE_500 = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();

    private static final Logger LOG = LogUtil.getLog();
    /**
     * Injected by Guice; it must be set before toResponse runs, because the writer comes from it.
     */
    @Inject
    ObjectMapper objectMapper;

    @Override public Response toResponse(E e) {
        ObjectWriter writer = objectMapper.writer();
        StringWriter value = new StringWriter();
        try {
            writer.writeValue(value, e);
            Response.Status statusCode = getStatusCode(e);
            // This logs only when every bit of 500 is set in the status. For example, 500 and 503
            // pass, while 404 masks to 404 and 409 masks to 400, so those are not logged.
            if((statusCode.getStatusCode() & STATUS_CODE_500) == STATUS_CODE_500){
                LOG.log(Level.WARNING, String.format( "Failure leading to http response code: %d.",statusCode.getStatusCode() ), e );
            }
            return Response.status(statusCode).entity(value.toString()).type(MediaType.APPLICATION_JSON).build();
        } catch (Exception exception) {
            LOG.log(Level.WARNING, exception.getMessage(), exception);
            String message = "{\"error\": \"Failed to map or serialize exception. See server logs for details!\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).type(MediaType.APPLICATION_JSON).build();
        }
    }

    protected abstract Response.Status getStatusCode( E exception );
}
