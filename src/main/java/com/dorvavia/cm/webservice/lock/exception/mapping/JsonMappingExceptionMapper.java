/*
 * Maps Jackson's JsonMappingException to status 500, with the exception written as JSON by the
 * base class. It logs the exception at WARNING first.
 */
package com.dorvavia.cm.webservice.lock.exception.mapping;

import com.dorvavia.cm.webservice.lock.exception.AbstractLockExceptionMapper;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.JsonMappingException;

public class JsonMappingExceptionMapper extends AbstractLockExceptionMapper<JsonMappingException> {

    private static final Logger LOG = LogUtil.getLog();

    @Override
    public Response toResponse(JsonMappingException exception) {
        // The base class logs it again, because 500 passes its check.
        LOG.log(Level.WARNING, exception.getMessage(), exception);
        return super.toResponse(exception);
    }

    @Override
    protected Response.Status getStatusCode(JsonMappingException exception) {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }
}
