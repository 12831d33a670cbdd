/*
 * Returns the response carried by a PreconditionFailedException unchanged. The exception is logged
 * only at FINE because the code that threw it has already chosen the status and body.
 */
package com.dorvavia.cm.webservice.service.exception.mapping;

import com.google.inject.Singleton;
import com.dorvavia.cm.webservice.service.exception.PreconditionFailedException;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
@Singleton
public class PreconditionFailedExceptionMapper implements ExceptionMapper<PreconditionFailedException> {

    private static final Logger LOG = LogUtil.getLog();

    @Override
    public Response toResponse(PreconditionFailedException reqExc) {
        LOG.log(Level.FINE, "Unable to process webservice request", reqExc);
        // The status, headers and entity built by the thrower reach the client as they are.
        return reqExc.getResponse();
    }

}
