package com.dorvavia.ejb.user.service;

import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.PrincipalId;

/**
 * Represent a group
 */
public interface GroupInfo
{
    public GroupId getGroupId();

    public String getName();

    public long getCreationTime();

    public PrincipalId getFirstOwnerId();

    /**
     * Members that are not groups; GroupInfoImpl fills these from its userMembers argument.
     */
    public PrincipalId[] nonGroupMembers();

    /**
     * Members that are groups.
     */
    public PrincipalId[] groupMembers();

    public PrincipalId[] owners();
}
