/*
 * Removes the session's content from the current caller's desktop content, which holds a
 * "draftContent" and an "autoSavedContent" id list. The desktop is found through an external id
 * built from the caller's user id, and nothing happens if that content does not exist. For each
 * list, a read-only view is checked first. Only when the matching flag is set and the id is
 * present is a writable desktop obtained and the entry removed. A single commit follows at the
 * end. A CMException is logged as a warning instead of being thrown, so it does not stop the state
 * machine.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ReadOnlyContentIdList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Removes a content from the current callers drafts and/or temporary saved.
 *
 */
public class RemoveTemporarySavedFromMyDesktopOperation extends TemporarySavedListsOperation
    implements Operation
{
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Both fields are fixed at construction and choose which lists are touched; with both false,
     * execute commits nothing.
     */
    private final boolean removeFromAutoSaved;
    private final boolean removeFromDrafts;

    /**
     *
     * @param removeFromDrafts whether to remove the content from the drafts list
     * @param removeFromAutoSaved whether to remove the content from the auto saved list
     */
    public RemoveTemporarySavedFromMyDesktopOperation(boolean removeFromDrafts, boolean removeFromAutoSaved) {
        super();
        this.removeFromDrafts = removeFromDrafts;
        this.removeFromAutoSaved = removeFromAutoSaved;
    }

    @Override
    public void execute(ViewState viewState) throws StateMachineException {
        ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);
        // The unversioned content id is the value looked up in, and removed from, the desktop
        // lists.
        ContentId contentId = session.getContentId().getContentId();
        PolicyCMServer policyCMServer = session.getPolicyCMServer();
        Caller caller = policyCMServer.getCurrentCaller();
        UserId userId = caller.getUserId();

        // The inherited ID_FACTORY turns the caller's user id into the external id of that user's
        // desktop.
        ExternalContentId myDesktopId = ID_FACTORY.create(userId);

        try {
            if (policyCMServer.contentExists(myDesktopId)) {
                Policy myDesktop = policyCMServer.getPolicy(myDesktopId);
                boolean needsCommit = false;

                // A read-only view is enough to test membership, so no writable desktop is
                // requested when the id is absent.
                ReadOnlyContentIdList draftsContentList = new ReadOnlyContentIdList(myDesktop.getContent(),
                                                                            "draftContent");

                if (removeFromDrafts && draftsContentList.contains(contentId)) {
                    // myDesktop is reassigned to the returned policy, so the later list check,
                    // removal and commit all use that object.
                    myDesktop = getWritableDesktop(policyCMServer, myDesktop);

                    removeFromList(contentId, myDesktop, "draftContent");

                    needsCommit = true;
                }

                // Built from myDesktop after the drafts step, so it reads the writable desktop if
                // one was obtained above.
                ReadOnlyContentIdList autoSavedContentList = new ReadOnlyContentIdList(myDesktop.getContent(),
                                                                               "autoSavedContent");

                if (removeFromAutoSaved && autoSavedContentList.contains(contentId)) {
                    myDesktop = getWritableDesktop(policyCMServer, myDesktop);

                    removeFromList(contentId, myDesktop, "autoSavedContent");

                    needsCommit = true;
                }

                // One commit covers both removals, and nothing is committed when neither list held
                // the id.
                if (needsCommit) {
                    policyCMServer.commitContent(myDesktop);
                }
            }
        }
        catch (CMException e) {
            // The failure is logged and swallowed; the external id identifies the desktop in the
            // log entry.
            LOG.log(Level.WARNING, "Failed to acccess/update " + myDesktopId.getExternalId(), e);
        }
    }
}
