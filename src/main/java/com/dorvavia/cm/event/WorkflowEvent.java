/*
 * Content event of type WORKFLOW naming the workflow action applied to a versioned content; the
 * caller may be null.
 */
package com.dorvavia.cm.event;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;

@PublicApi
public class WorkflowEvent extends ContentEvent {

    public String actionName;

    public WorkflowEvent(VersionedContentId contentId, String actionName,
            Caller caller) {
        super(contentId, ContentEventTypes.WORKFLOW, caller);
        this.actionName = actionName;
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * The cast holds because the constructor only takes a VersionedContentId.
     */
    public VersionedContentId getVersionedContentId() {
        return (VersionedContentId) contentId;
    }
}
