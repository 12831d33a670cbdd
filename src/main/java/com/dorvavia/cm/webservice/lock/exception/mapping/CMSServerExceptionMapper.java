/*
 * Maps CMSServerException to status 500, with the exception serialized as JSON by the base class.
 * It logs the exception at WARNING before delegating.
 */
package com.dorvavia.cm.webservice.lock.exception.mapping;

import com.dorvavia.cm.webservice.lock.exception.AbstractLockExceptionMapper;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.CMSServerException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class CMSServerExceptionMapper extends AbstractLockExceptionMapper<CMSServerException> {

    private static final Logger LOG = LogUtil.getLog();

    @Override
    public Response toResponse(CMSServerException exception) {
        // Because 500 passes the base class check, the same exception is logged a second time
        // there.
        LOG.log(Level.WARNING, exception.getMessage(), exception);
        return super.toResponse(exception);
    }

    @Override protected Response.Status getStatusCode( CMSServerException exception ) {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }
}
