/*
 * Maps IOException to status 500 with the exception serialized as JSON. It logs the exception at
 * WARNING first and then delegates to the base class.
 */
package com.dorvavia.cm.webservice.lock.exception.mapping;

import com.dorvavia.cm.webservice.lock.exception.AbstractLockExceptionMapper;
import com.dorvavia.common.logging.LogUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class IOExceptionMapper extends AbstractLockExceptionMapper<IOException> {

    private static final Logger LOG = LogUtil.getLog();

    @Override
    public Response toResponse(IOException exception) {
        // The base class logs it again, because 500 passes its check.
        LOG.log(Level.WARNING, exception.getMessage(), exception);
        return super.toResponse(exception);
    }

    @Override
    protected Response.Status getStatusCode(IOException exception) {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }
}
