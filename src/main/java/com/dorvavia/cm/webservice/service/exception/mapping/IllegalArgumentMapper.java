/*
 * Registered as a JAX-RS provider and a Guice singleton, it turns any IllegalArgumentException
 * that escapes a web service resource into an HTTP response.
 */
package com.dorvavia.cm.webservice.service.exception.mapping;

import com.google.inject.Singleton;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
@Singleton
public class IllegalArgumentMapper implements ExceptionMapper<IllegalArgumentException> {

    private static final Logger LOG = LogUtil.getLog();

    @Override
    public Response toResponse(IllegalArgumentException exception) {
        // The full stack trace goes only to the log at WARNING; the client gets just the
        // exception's message.
        LOG.log(Level.WARNING, "Unable to process webservice request", exception);
        // An illegal argument is the client's fault: 400 with the message as plain text.
        return Response.status(Response.Status.BAD_REQUEST)
            .entity(exception.getMessage())
            .type("text/plain; charset=UTF-8")
            .build();
    }

}
