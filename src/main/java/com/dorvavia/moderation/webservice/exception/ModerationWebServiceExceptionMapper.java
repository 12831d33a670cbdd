/*
 * Turns a ModerationWebServiceException into a JSON error response. The status comes from the
 * exception, the X-Dorvavia-Error-Key header carries its error key, and the body is an ErrorResult
 * holding its message and failed id.
 */
package com.dorvavia.moderation.webservice.exception;

import com.google.inject.Singleton;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.moderation.webservice.jersey.ErrorResult;

import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
@Singleton
public class ModerationWebServiceExceptionMapper implements ExceptionMapper<ModerationWebServiceException>
{

    private static final Logger LOG = LogUtil.getLog();

    @Override
    public Response toResponse(ModerationWebServiceException exception)
    {
        // Exceptions made with the short constructor have no level and are answered silently.
        if (exception.getLogLevel() != null) {
            LOG.log(exception.getLogLevel(), exception.toString(), exception);
        }

        ErrorResult result = new ErrorResult();
        result.setMessage(exception.getMessage());
        result.setFailedId(exception.getFailedId());
        return Response.status(exception.getResponseCode())
                .header("X-Dorvavia-Error-Key", exception.getErrorKey())
                .entity(result).type("application/json; charset=UTF-8").build();
    }

}
