/*
 * Maps CMSServiceUnavailableException to 503 with the exception as JSON. Since 503 has every bit
 * of 500 set, the base class also logs it at WARNING.
 */
package com.dorvavia.cm.webservice.lock.exception.mapping;

import com.dorvavia.cm.webservice.lock.exception.AbstractLockExceptionMapper;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;

import javax.ws.rs.core.Response;

public class CMSServiceUnavailableExceptionMapper extends AbstractLockExceptionMapper<CMSServiceUnavailableException> {
    @Override
    protected Response.Status getStatusCode(CMSServiceUnavailableException exception) {
        return Response.Status.SERVICE_UNAVAILABLE;
    }
}
