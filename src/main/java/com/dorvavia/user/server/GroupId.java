package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.Hash;

/**
 * <p>
 * Internal object, responsible for identifying a single group, and nothing
 * more. Main purpose of this object is taken care of by the fact that it can be
 * translated to the string <code>"group:NUMBER"</code>, where NUMBER is the
 * unique (32-bit positive numbers) full group identifier.
 * </p>
 * 
 * <p>
 * Instances of this class may be used commonly store information in
 * collections (such as {@link java.util.Map}s), and in particular as holders
 * of information about the groups members of another group.
 * </p>
 * 
 */
@PublicApi
public class GroupId implements PrincipalId
{
    /**
     * Constant denoting the prefix that groups must start their ids with.
     */
    public static final String PREFIX_STRING = "group:";

    /**
     * Identifies the group by an integer.
     */
    protected int groupId;

    /**
     * Cache of the string representing this group (saves some cpu overhead).
     */
    protected String groupIdString;

    /**
     * Construct a groupId object identifying a certain group.
     * 
     * @param groupId
     *            The id number of the group. Must be a non-negative number.
     * @throws IllegalArgumentException
     *             Thrown when groupId is negative.
     */
    public GroupId(int groupId) throws IllegalArgumentException
    {
        // Zero is accepted; only negative ids are rejected.
        if (groupId < 0)
            throw new IllegalArgumentException("groupId may not be negative");
        this.groupId = groupId;
        // The string is built once, so getPrincipalIdString always returns the same instance.
        this.groupIdString = PREFIX_STRING + groupId;
    }

    /**
     * Construct a groupId object identifying a certain group, from the string
     * representation of the group identifier.
     * 
     * @param groupIdString
     *            The group identifier given as the string
     *            <code>"group:NUMBER"</code>, where NUMBER is the id number
     *            of the group. Must be a 32-bit positive number.
     * @throws IllegalArgumentException
     *             if groupIdString is malformed (including if it is null or
     *             too long (32 chars)).
     */
    public GroupId(String groupIdString) throws IllegalArgumentException
    {
        // The length limit is checked before the prefix and the number are parsed.
        if (groupIdString == null || (groupIdString.length() > 32))
            throw new IllegalArgumentException(
                    "null or too long groupId string");
        if (!groupIdString.startsWith(PREFIX_STRING))
            throw new IllegalArgumentException(
                    "not a valid group id string: " + groupIdString);
        // "group:42" leaves "42", which parses to 42. An empty remainder fails to parse.
        String tmp = groupIdString.substring(PREFIX_STRING.length());
        try
        {
            this.groupId = Integer.parseInt(tmp);
        }
        catch (NumberFormatException ex)
        {
            // Parse failures, including numbers outside the int range, reach callers as
            // IllegalArgumentException.
            throw new IllegalArgumentException(
                    "not a valid group id string: " + groupIdString);
        }
        // The string is kept as given, so "group:07" and "group:7" are equal but print
        // differently.
        this.groupIdString = groupIdString;
    }

    /**
     * Protected constructor, used by ID factories that supply information to
     * construct several group IDs.
     * 
     * @param groupId
     *            the id number of the group
     * @param groupIdString
     *            the group id number string equal to "group:NUMBER"
     */
    protected GroupId(int groupId, String groupIdString)
    {
        // Nothing is checked here; the caller must pass an int and a "group:NUMBER" string that
        // match.
        this.groupId = groupId;
        this.groupIdString = groupIdString;
    }

    /**
     * Get the group's integer valued unique group identifier as an int.
     */
    public int getGroupIdInt()
    {
        return groupId;
    }

    /**
     * Test if two instance of <code>GroupId</code> are equal; they are
     * equal if they identify the same group.
     * 
     * @param another
     *            the instance this GroupId is compared to.
     * @return true if another != null and another is an instance of
     *         GroupId and another identifies the same group as this GroupId.
     */
    @Override
    public boolean equals(Object another)
    {
        if (another == null)
            return false;

        // Equality uses the int alone and ignores the cached string.
        if (another instanceof GroupId
                && ((GroupId) another).getGroupIdInt() == groupId)
            return true;

        return false;
    }

    /**
     * Overriding default hash function since default only looks at address.
     */
    @Override
    public int hashCode()
    {
        // Derived only from groupId, so equal ids always hash alike, as equals requires.
        return Hash.hash(groupId);
    }

    /**
     * Get string representation of group identifier. Returns the string
     * "group:NUMBER" where NUMBER is the integer valued unique group
     * identifier.
     */
    @Override
    public String getPrincipalIdString()
    {
        return groupIdString;
    }

    /**
     * Get a slightly more informative string representation of the class. To
     * get the string representation of group identifier, use
     * getPrincipalIdString().
     * 
     * @see #getPrincipalIdString
     */
    @Override
    public String toString()
    {
        return "GroupId(" + groupIdString + ')';
    }

}
