/*
 * Maps any ClassCastException raised while handling a request to an empty HTTP 415 Unsupported
 * Media Type response, after logging it at WARNING.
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
public class ClassCastExceptionMapper implements ExceptionMapper<ClassCastException> {

    private static final Logger LOG = LogUtil.getLog();

    @Override
    public Response toResponse(ClassCastException reqExc) {
        LOG.log(Level.WARNING, "Unable to process webservice request", reqExc);
        // The exception detail goes only to the log; the client sees just the status code.
        return Response.status(Response.Status.UNSUPPORTED_MEDIA_TYPE).build();
    }

}
