/*
 * Serializable AclInfo that is built once from its constructor arguments; none of its own methods
 * changes it afterwards. Arrays are stored and returned as given, so a caller that changes a
 * returned array also changes this object.
 */
package com.dorvavia.ejb.user.service;

import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.PrincipalId;

import java.io.Serializable;
import java.util.Arrays;

public class AclInfoImpl
    implements AclInfo, Serializable
{

    static final long serialVersionUID = 5262549851274271044L;

    private AclId id;
    private String name;
    private long creationTime;
    /**
     * The first owner is held apart from the owners array.
     */
    private PrincipalId firstOwner;
    private PrincipalId owners[];
    private AclEntry[] entries;

    /**
     * Entries come before owners in the argument list; their array types differ, so swapping them
     * would not compile.
     */
    public AclInfoImpl(AclId aclId,
                       String name,
                       long creationTime,
                       PrincipalId firstOwnerId,
                       AclEntry[] entries,
                       PrincipalId[] owners)
    {
        this.id = aclId;
        this.name = name;
        this.creationTime = creationTime;
        this.firstOwner = firstOwnerId;
        this.entries = entries;
        this.owners = owners;
    }

    public AclId getAclId() {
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

    public AclEntry[] getEntries() {
        return entries;
    }

    public PrincipalId[] getOwners() {
        return owners;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("AclInfo(");
        buf.append("ACLID:").append(id);
        buf.append(", NAME:").append(name);
        buf.append(", CREATION_TIME:").append(creationTime);
        buf.append(", FIRST_OWNER:").append(firstOwner);
        // Arrays.asList makes the entries and owners print as lists, for example [a, b], instead
        // of as array identity strings.
        buf.append(", ENTRIES").append(Arrays.asList(entries));
        buf.append(", OWNERS").append(Arrays.asList(owners));
        buf.append(")");
        return buf.toString();
    }
}
