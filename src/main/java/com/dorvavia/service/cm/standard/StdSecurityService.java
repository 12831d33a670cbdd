/*
 * Supplies CMSubject instances, building a StdCMSubject from a principal, public credentials and a
 * client id.
 */
package com.dorvavia.service.cm.standard;

import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.SecurityService;

public class StdSecurityService
    implements SecurityService
{
    public CMSubject getCMSubject(CMSubject subject)
        throws CMSServerException
    {
        // A non-null subject passes this check and is returned unchanged.
        if (subject instanceof CMSubject)
            return subject;
        else
        {
            return getCMSubject(subject.getPublicCredentials(),
                                subject.getPublicCredentials(),
                                subject.getClientId());
        }
    }

    public CMSubject getCMSubject(
        String principal, String pubCredentials, String clientId)
        throws CMSServerException
    {
        // Each call builds a new subject, and nothing is cached.
        return new StdCMSubject(principal, pubCredentials, clientId);
    }
}
