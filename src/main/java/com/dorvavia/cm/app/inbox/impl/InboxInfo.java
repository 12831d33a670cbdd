/*
 * Mutable record of one content version as the inbox sees it: its versioned id, associated login
 * names, pending and online flags, and the ids of its parents. Every field has a getter and a
 * setter that simply read or replace it.
 */
package com.dorvavia.cm.app.inbox.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;

import java.util.List;
import java.util.Set;

public class InboxInfo {
    private Set<ContentId> parents;
    private VersionedContentId contentId;
    private List<String> associatedUsers;
    private boolean isPending;
    private boolean isOnline;

    /**
     * Stores the given collections themselves, not copies, so later changes by the caller show
     * through the getters.
     */
    public InboxInfo(VersionedContentId contentId, List<String> associatedUsers, boolean isPending, boolean isOnline, Set<ContentId> parents) {
        this.contentId = contentId;
        this.associatedUsers = associatedUsers;
        this.isPending = isPending;
        this.isOnline = isOnline;
        this.parents = parents;
    }

    public Set<ContentId> getParents() {
        return parents;
    }

    public void setParents(Set<ContentId> parents) {
        this.parents = parents;
    }

    /**
     * Drops the version: returns the plain ContentId held in the versioned id, while
     * getVersionedContentId returns it whole.
     */
    public ContentId getContentId() {
        return contentId.getContentId();
    }

    public VersionedContentId getVersionedContentId() {
        return contentId;
    }

    public void setContentId(VersionedContentId contentId) {
        this.contentId = contentId;
    }

    public List<String> getAssociatedUsers() {
        return associatedUsers;
    }

    public void setAssociatedUsers(List<String> associatedUsers) {
        this.associatedUsers = associatedUsers;
    }

    public boolean isPending() {
        return isPending;
    }

    public void setPending(boolean isPending) {
        this.isPending = isPending;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    @Override
    public String toString() {
        // Lists every field for logging, with the versioned id in its own string form.
        return "InboxInfo [associatedUsers=" + associatedUsers + ", contentId="
                + contentId + ", isOnline=" + isOnline + ", isPending=" + isPending
                + ", parents=" + parents + "]";
    }
}
