package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.AclId;

/**
 * Content objects implementing this interface provides ways for
 * setting security data.
 */
@PublicApi
public interface SecurityAware extends SecurityReadAware
{
    /**
     * Set a security parent for this Content.
     */
    void setSecurityParentId(final ContentId securityParentId) throws CMException;

    /**
     * Override this Content's security settings with a dedicated security table.
     */
    AclId createAcl() throws CMException;

    /**
     * Remove this Content's security table (if any).
     */
    void removeAcl() throws CMException;
}
