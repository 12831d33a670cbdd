package com.dorvavia.cm.app.util.impl;

import com.dorvavia.user.server.GroupId;

/**
 * Data class describing a CM group.
 */
public class GroupInfo extends PrincipalInfo
{
    /**
     * Defaults to false. It has meaning only relative to the content currently being edited.
     */
    private boolean isOwner = false;

    /**
     * Creates a new <code>GroupInfo</code> object.
     *
     * @param groupId the CM group id for the group
     * @param fullName the full name of the group
     */
    public GroupInfo(GroupId groupId, String fullName)
    {
        super(groupId, fullName);
    }

    /**
     * Returns the CM group id for the CM group
     * described by this object.
     *
     * @return a <code>GroupId</code> value
     */
    public GroupId getGroupId()
    {
        // The only constructor takes a GroupId, so this cast relies on getPrincipalId returning
        // the id given to super.
        return (GroupId)getPrincipalId();
    }

    /**
     * Returns <code>true</code> to indicate that this object contains
     * information about a CM group.
     *
     * @return a <code>boolean</code> value
     */
    public boolean isCMGroup()
    {
        // Always true for this class, whatever the ownership flag says.
        return true;
    }

    /**
     * Sets informationa about whether this CM group is the owner of
     * the content currently being edited or not.
     *
     * @param isOwner <code>true</code> if the group is set as an owner,
     *                <code>false</code> otherwise
     */
    public void setOwner(boolean isOwner)
    {
        this.isOwner = isOwner;
    }

    /**
     * Returns <code>true</code> if this CM group is set as an owner
     * of the content currently being edited, <code>false</code> otherwise.
     *
     * @return a <code>boolean</code> value
     */
    public boolean isOwner()
    {
        return isOwner;
    }
}
