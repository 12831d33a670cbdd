/*
 * Answers an UnknownAttributeException with an empty HTTP 400 Bad Request and logs the full
 * exception at WARNING, so the detail stays on the server.
 */
package com.dorvavia.cm.webservice.service.exception.mapping;

import com.google.inject.Singleton;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.UnknownAttributeException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
@Singleton
public class UnknownAttributeExceptionMapper implements ExceptionMapper<UnknownAttributeException> {

    private static final Logger LOG = LogUtil.getLog();

    @Override
    public Response toResponse(UnknownAttributeException exception) {
        LOG.log(Level.WARNING, "Unable to process webservice request", exception);
        // The body is empty, so the client learns only that the request was rejected, not which
        // attribute was unknown.
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

}
