package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.AclId;

/**
 * Read-only side of content security. SecurityAware extends it with the setters and ACL changes.
 */
@PublicApi
public interface SecurityReadAware {
    /**
     * Check for a given permission.
     *
     * @param permission the permission to check for.
     *
     * @param forCurrentUser specify if the permission should be
     * checked for the current user that fetched this object
     * instance, or if inherited permissions (specified by parent
     * group security settings) are also to be checked.
     */
    public boolean checkPermission(String permission, boolean forCurrentUser);

    /**
     * Get security parent content id. If this Content is set to have
     * no security parent, null will be returned.
     */
    public ContentId getSecurityParentId();

    /**
     * Get the dedicated security table id.
     *
     * @return the security table id or null if no security table is assigned to this Content.
     */
    public AclId getAclId();
}
