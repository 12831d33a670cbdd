/*
 * Maps CMException to status 500 with the exception as JSON. It logs the exception at WARNING
 * before the base class builds the response.
 */
package com.dorvavia.cm.webservice.lock.exception.mapping;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.webservice.lock.exception.AbstractLockExceptionMapper;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class CMExceptionMapper extends AbstractLockExceptionMapper<CMException> {
    private static final Logger LOG = LogUtil.getLog();

    @Override
    public Response toResponse(CMException exception) {
        // The base class logs this exception again, since 500 passes its check, so each one
        // appears twice in the log.
        LOG.log(Level.WARNING, exception.getMessage(), exception);
        return super.toResponse(exception);
    }

    @Override
    protected Response.Status getStatusCode(CMException exception) {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }
}
