/*
 * List entry for a group that keeps the group id in the inherited principalId, which getGroupId
 * casts back to GroupId. Only the constructor taking a GroupInfo stores one, so getGroupInfo
 * returns null for entries built from a bare id.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.app.util.impl.GroupInfo;
import com.dorvavia.user.server.GroupId;

/**
 * An entry in a list of available user groups.
 *
 */
public class GroupListEntry
    extends PrincipalListEntry
{
    private GroupInfo groupInfo;

    public GroupListEntry(GroupInfo groupInfo, String name, String id) {
        super(groupInfo.getGroupId(), name, id);
        this.groupInfo = groupInfo;
    }

    public GroupListEntry(GroupId userId, String name, String id) {
        super(userId, name, id);
    }

    public GroupId getGroupId() {
        return (GroupId)principalId;
    }

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }
}
