/*
 * Maps Jersey's QueryParamException to 400 BAD_REQUEST, with the exception serialized as JSON by
 * the base class. It is not logged, because 400 fails the 500 check.
 */
package com.dorvavia.cm.webservice.lock.exception.mapping;

import com.dorvavia.cm.webservice.lock.exception.AbstractLockExceptionMapper;
import com.sun.jersey.api.ParamException;

import javax.ws.rs.core.Response;

public class QueryParamExceptionMapper extends AbstractLockExceptionMapper<ParamException.QueryParamException> {

    @Override
    protected Response.Status getStatusCode( ParamException.QueryParamException e ) {
        return Response.Status.BAD_REQUEST;
    }
}
