/*
 * Maps CMSConflictException to 409 CONFLICT with the exception written as JSON. It is not logged,
 * because 409 masks to 400.
 */
package com.dorvavia.cm.webservice.lock.exception.mapping;

import com.dorvavia.cm.webservice.lock.exception.AbstractLockExceptionMapper;
import com.dorvavia.service.cm.api.CMSConflictException;

import javax.ws.rs.core.Response;

public class CMSConflictExceptionMapper extends AbstractLockExceptionMapper<CMSConflictException> {

    @Override protected Response.Status getStatusCode( CMSConflictException exception ) {
        return Response.Status.CONFLICT;
    }
}
