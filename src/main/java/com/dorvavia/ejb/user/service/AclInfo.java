/*
 * Read-only view of an access control list: its id, name, creation time, first owner, entries and
 * owners.
 */
package com.dorvavia.ejb.user.service;

import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.PrincipalId;

public interface AclInfo
{

    AclId getAclId();

    String getName();

    long getCreationTime();

    PrincipalId getFirstOwnerId();

    AclEntry[] getEntries();

    PrincipalId[] getOwners();

}
