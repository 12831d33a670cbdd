/*
 * Turns a CMSServerException into an HTTP 500 response whose entity is the exception object
 * itself, which the configured JAX-RS message writers then serialize.
 */
package com.dorvavia.cm.webservice.service.exception.mapping;

import com.dorvavia.service.cm.api.CMSServerException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public class CMSServerExceptionMapper implements ExceptionMapper<CMSServerException> {

    @Override
    public Response toResponse(CMSServerException reqExc) {
        return Response.serverError()
                .entity(reqExc)
                .build();
    }
}
