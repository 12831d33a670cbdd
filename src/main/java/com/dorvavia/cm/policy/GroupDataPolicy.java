/*
 * Keeps a user-server group in step with this content when the content is committed. preCommitSelf
 * takes the group name from the external id "p.Group:<name>" and reuses the group that has that
 * name or creates one. It then adds as a direct member each principal referenced from the
 * "members" list. That list lives only in memory through the getContentList override and is
 * dropped in postCommitSelf after each commit. Members whose external id contains "p.Group:" map
 * to an existing group, and all others become a UserId built from the external id. Existing
 * members are never removed.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.user.server.Group;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.util.ArrayList;
import java.util.List;

public class GroupDataPolicy extends ContentPolicy {

    /**
     * getContentList answers requests for this name from memory and passes all other names to the
     * superclass.
     */
    private static final String MEMBERS_CONTENT_LIST_NAME = "members";

    private ContentList inMemoryMembersList;
    private final UserServer userServer;

    public GroupDataPolicy(UserServer userServer) {
        this.userServer = userServer;
    }

    /**
     * The group name starts as a placeholder so that a failure before the external id is parsed
     * still gives a readable error. CMException passes through unchanged. Any other exception,
     * including the IllegalArgumentExceptions raised in this class, is wrapped in a CMException
     * that names the group.
     */
    @Override
    public void preCommitSelf() throws CMException {
        super.preCommitSelf();
        String groupName = "<UNKNOWN>";
        
        try {
            ExternalContentId externalContentId = getExternalId();
            if (externalContentId == null) {
                throw new IllegalArgumentException("No external content ID specified for group!");
            }
            
            groupName = getGroupNameFromExternalId(externalContentId);
            // For example, external id "p.Group:editors" gives the content name "Group:
            // 'editors'".
            setName(String.format("Group: '%s'", groupName));
            GroupId existingGroupId = getExistingGroupId(groupName);
            Group group = existingGroupId != null ? userServer.findGroup(existingGroupId) : createGroup(groupName);
            List<PrincipalId> principalIds = getMembersPrincipalIds(userServer);
            
            for (PrincipalId principalId : principalIds) {
                // Principals that are already direct members are skipped, so committing again with
                // the same list adds nobody twice.
                if (!group.isDirectMember(principalId)) {
                    group.addMember(principalId, getCMServer().getCurrentCaller());
                }
            }
        } catch (CMException cme) {
            throw cme;
        } catch (Exception e) {
            throw new CMException(String.format("Error while creating or updating group '%s'", groupName), e);
        }
    }

    @Override
    public void postCommitSelf() throws CMException {
        super.postCommitSelf();
        // Dropping the list after the commit means the next getContentList("members") starts an
        // empty list, so members must be added again before each commit.
        inMemoryMembersList = null;
    }

    /**
     * Only the first of the groups that share the name is used, and null means no group has it
     * yet.
     */
    private GroupId getExistingGroupId(String groupName) throws Exception {
        GroupId[] groupIds = userServer.findGroupsByName(groupName);
        
        if (groupIds != null && groupIds.length > 0) {
            return groupIds[0];
        } else {
            return null;
        }
    }

    @Override
    public ContentList getContentList(String contentListName) throws CMException {
        if (!MEMBERS_CONTENT_LIST_NAME.equals(contentListName)) {
            return super.getContentList(contentListName);
        }
        
        if (inMemoryMembersList == null) {
            // Created lazily on first request and kept until postCommitSelf, so entries added
            // between requests survive until the commit reads them.
            inMemoryMembersList = new InMemoryContentList();
        }
        
        return inMemoryMembersList;
    }

    private Group createGroup(String groupName) throws Exception {
        // The new group is created for the current caller's user id and then named in a second
        // call.
        Group group = userServer.createGroup(getCMServer().getCurrentCaller().getUserId());
        group.setName(groupName, getCMServer().getCurrentCaller());
        return group;
    }

    private String getGroupNameFromExternalId(ExternalContentId externalContentId) throws IllegalArgumentException {
        String externalContentIdString = externalContentId.getExternalId();
        if (externalContentIdString != null && externalContentIdString.length() > 0) {
            // Splitting "p.Group:editors" gives ["", "editors"], so the result is "editors". A
            // text with no prefix gives one part, and "p.Group:" alone also gives one part,
            // because split drops trailing empty strings; both throw. Text before the prefix is
            // ignored, as in "x p.Group:y", which gives "y".
            String[] parts = externalContentIdString.split("p.Group:");
            if (parts != null && parts.length == 2) {
                return parts[1];
            }
        }
        
        throw new IllegalArgumentException(String.format(
                "The specific external content ID '%s' is on the wrong format, needs to be 'p.Group:<groupName>'!", externalContentId));
    }

    /**
     * Each entry of the in-memory members list is loaded through the CM server to read its
     * external id. The first entry without one stops the whole commit with an error. The returned
     * principals keep the order of the list.
     */
    private List<PrincipalId> getMembersPrincipalIds(UserServer userServer) throws Exception {
        List<PrincipalId> principals = new ArrayList<PrincipalId>();
        
        ContentList membersContentList = getContentList(MEMBERS_CONTENT_LIST_NAME);
        
        for (int i = 0; i < membersContentList.size(); i++) {
            ContentId referredContentId = membersContentList.getEntry(i).getReferredContentId();
            ExternalContentId externalId = getCMServer().getContent(referredContentId).getExternalId();
            if (externalId == null || externalId.getExternalId() == null) {
                throw new IllegalArgumentException("Can't reference content with no external content ID!");
            }
            
            // A group reference must name a group that already exists, or getPrincipalIdForGroup
            // throws. Any other external id is taken as a user id without a lookup.
            PrincipalId principalId = looksLikeAGroup(externalId)
                    ? getPrincipalIdForGroup(externalId)
                    : new UserId(externalId.getExternalId());
            
            principals.add(principalId);
        }
        
        return principals;
    }

    private PrincipalId getPrincipalIdForGroup(ExternalContentId externalContentId) throws Exception {
        String groupName = getGroupNameFromExternalId(externalContentId);
        GroupId[] groups = userServer.findGroupsByName(groupName);
        
        if (groups != null && groups.length > 0) {
            return groups[0];
        } else {
            throw new IllegalArgumentException(String.format("No such group '%s'!", groupName));
        }
    }

    /**
     * Matches "p.Group:" anywhere in the string, not only at the start, which agrees with how
     * getGroupNameFromExternalId splits it.
     */
    private boolean looksLikeAGroup(ExternalContentId externalContentId) {
        return externalContentId.getExternalId().indexOf("p.Group:") != -1;
    }

}
