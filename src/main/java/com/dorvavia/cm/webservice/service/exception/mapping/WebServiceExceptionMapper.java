/*
 * Translates a WebServiceException into a plain-text UTF-8 response. Both the status and the log
 * level come from the exception, and its message becomes the body.
 */
package com.dorvavia.cm.webservice.service.exception.mapping;

import com.google.inject.Singleton;
import com.dorvavia.cm.webservice.exception.WebServiceException;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
@Singleton
public class WebServiceExceptionMapper implements ExceptionMapper<WebServiceException> {

    private static final Logger LOG = LogUtil.getLog();

    @Override
    public Response toResponse(WebServiceException reqExc) {
        LOG.log(reqExc.getLogLevel(), "Unable to process webservice request", reqExc);

        // Unlike the UnknownAttribute and ClassCast mappers, this mapper sends the exception
        // message to the client.
        return Response.status(reqExc.getHttpCode())
            .entity(reqExc.getMessage())
            .type("text/plain; charset=UTF-8")
            .build();
    }

}
