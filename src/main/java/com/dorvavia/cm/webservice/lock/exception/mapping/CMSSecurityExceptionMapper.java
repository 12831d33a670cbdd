/*
 * Maps CMSSecurityException to 403 FORBIDDEN with the exception written as JSON. It is not logged,
 * because 403 masks to 400.
 */
package com.dorvavia.cm.webservice.lock.exception.mapping;

import com.dorvavia.cm.webservice.lock.exception.AbstractLockExceptionMapper;
import com.dorvavia.service.cm.api.CMSSecurityException;

import javax.ws.rs.core.Response;

public class CMSSecurityExceptionMapper extends AbstractLockExceptionMapper<CMSSecurityException> {
    @Override
    protected Response.Status getStatusCode(CMSSecurityException exception) {
        return Response.Status.FORBIDDEN;
    }
}
