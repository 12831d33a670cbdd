package com.dorvavia.community.comment;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.filter.state.ModerationState;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.moderation.ModeratablePolicy;

/**
 * A reader's comment under moderation: its text and author in the "comment" component group, its
 * moderation state where ModerationState keeps it, and the content it comments on as its security
 * parent.
 */
public class CommentPolicy extends ContentPolicy implements ModeratablePolicy {
    private static final String GROUP = "comment";
    private static final ModerationState MODERATION_STATE = new ModerationState();

    public String getId() throws CMException {
        return getContentId().getContentId().getContentIdString();
    }

    public String getText() throws CMException {
        return getComponent(GROUP, "text");
    }

    public void setText(String newText) throws CMException {
        setComponent(GROUP, "text", newText);
    }

    public String getAuthor() throws CMException {
        return getComponent(GROUP, "author");
    }

    public String getAuthorIP() throws CMException {
        return getComponent(GROUP, "authorIP");
    }

    public String getAuthorUserId() throws CMException {
        return getComponent(GROUP, "authorUserId");
    }

    public long getPublishingDateTime() throws CMException {
        return getContentCreationTime();
    }

    public void setModerationState(ModerationState.State newModerationState) throws CMException {
        MODERATION_STATE.setState(this, newModerationState);
    }

    public ModerationState.State getModerationState() throws CMException {
        return MODERATION_STATE.getState(this);
    }

    /**
     * The commented content's id, or null for a comment without a security parent.
     */
    public String getParentLink() throws CMException {
        ContentId parent = getSecurityParentId();
        return parent == null ? null : parent.getContentId().getContentIdString();
    }

    public String getParentLinkText() throws CMException {
        ContentId parent = getSecurityParentId();
        return parent == null ? null : getCMServer().getContent(parent).getName();
    }
}
