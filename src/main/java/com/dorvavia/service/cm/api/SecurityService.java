package com.dorvavia.service.cm.api;

/**
 * Gives the CMSubject the repository knows for a caller.
 */
public interface SecurityService
{
    CMSubject getCMSubject(CMSubject subject) throws CMSServerException;

    CMSubject getCMSubject(String principal, String pubCredentials, String clientId)
        throws CMSServerException;
}
