/*
 * Serializable GroupInfo that holds a group's id, name, creation time, first owner and owners,
 * with its members split into two arrays. The members method joins the two arrays lazily into a
 * transient cache. Serialization skips that cache, and the first call after deserialization
 * rebuilds it. Every array is kept and returned as passed in, without copying.
 */
package com.dorvavia.ejb.user.service;

import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.PrincipalId;

import java.io.Serializable;
import java.util.Arrays;

public class GroupInfoImpl
    implements GroupInfo, Serializable
{

    static final long serialVersionUID = -615995964807319517L;

    private GroupId id;
    private String name;
    private long creationTime;
    private PrincipalId firstOwner;
    private PrincipalId groupMembers[];
    private PrincipalId nonGroupMembers[];
    private PrincipalId owners[];

    /**
     * Built on the first members call and returned on later calls; transient, so it is not sent
     * with the object.
     */
    transient private PrincipalId allMembersCache[];

    public GroupInfoImpl(GroupId id,
                         String name,
                         long creationTime,
                         PrincipalId firstOwner,
                         PrincipalId userMembers[],
                         PrincipalId groupMembers[],
                         PrincipalId[] owners)
    {
        this.id = id;
        this.name = name;
        this.creationTime = creationTime;
        this.firstOwner = firstOwner;
        // The constructor's userMembers argument becomes nonGroupMembers, and the getter uses that
        // name.
        this.nonGroupMembers = userMembers;
        this.groupMembers = groupMembers;
        this.owners = owners;
    }

    public GroupId getGroupId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public PrincipalId getFirstOwnerId() {
        return firstOwner;
    }

    /**
     * Concatenates groupMembers and then nonGroupMembers. For example, 2 group members and 3
     * others give an array of length 5: indexes 0 to 1 come from groupMembers and 2 to 4 from
     * nonGroupMembers. Later calls return the same array.
     */
    public PrincipalId[] members() {
        if (allMembersCache == null) {
            if (groupMembers != null) {
                allMembersCache = new PrincipalId[groupMembers.length + nonGroupMembers.length];
                System.arraycopy(groupMembers, 0, allMembersCache, 0, groupMembers.length);
                System.arraycopy(nonGroupMembers, 0, allMembersCache, groupMembers.length, nonGroupMembers.length);
            } else {
                // When groupMembers is null, an empty array is cached and returned.
                allMembersCache = new PrincipalId[0];
            }
        }
        return allMembersCache;
    }

    public PrincipalId[] nonGroupMembers() {
        return nonGroupMembers;
    }

    public PrincipalId[] groupMembers() {
        return groupMembers;
    }

    public PrincipalId[] owners() {
        return owners;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("GroupInfo(");
        buf.append("GROUPID:").append(id);
        buf.append(", NAME:").append(name);
        buf.append(", CREATION_TIME:").append(creationTime);
        buf.append(", FIRST_OWNER:").append(firstOwner);
        // The non-group members are printed under the USER_MEMBERS label.
        buf.append(", USER_MEMBERS").append(Arrays.asList(nonGroupMembers));
        buf.append(", GROUP_MEMBERS").append(Arrays.asList(groupMembers));
        buf.append(", OWNERS").append(Arrays.asList(owners));
        buf.append(")");
        return buf.toString();
    }
}
