/*
 * Keeps the current user's desktop lists in step with the edited content. A draft version goes
 * into the "draftContent" list and is taken out of "autoSavedContent", while an autosaved
 * non-draft is added to "autoSavedContent". execute finds the desktop through the caller's user
 * id, reads both lists and hands them to addToCorrectList. That method takes a writable desktop
 * and commits only when a list actually changes.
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
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ReadOnlyContentIdList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AddTemporarySavedToMyDesktopOperation extends TemporarySavedListsOperation
    implements Operation
{
    private static final Logger LOG = LogUtil.getLog();

    public void execute(ViewState viewState) throws StateMachineException
    {
        ContentSessionImpl session =
            ContentSessionUtil.getContentSession(viewState);

        ContentId contentId = 
            session.getContentId().getContentId();

        PolicyCMServer policyCMServer = session.getPolicyCMServer();
        Caller caller = policyCMServer.getCurrentCaller();
        UserId userId = caller.getUserId();
        // The desktop's external id is derived from the user id; if no such content exists, the
        // method returns without changing anything.
        ExternalContentId myDesktopId = ID_FACTORY.create(userId);
        try {
            if(policyCMServer.contentExists(myDesktopId)) {
                Policy myDesktop = policyCMServer.getPolicy(myDesktopId);
                // Both lists are read from the desktop as fetched, before getWritableDesktop is
                // called, so the membership checks use that fetched state.
                ReadOnlyContentIdList draftContentList =
                    new ReadOnlyContentIdList(myDesktop.getContent(), "draftContent");

                ReadOnlyContentIdList autoSavedContentList =
                    new ReadOnlyContentIdList(myDesktop.getContent(), "autoSavedContent");
                
                Content content = session.getTopPolicy().getContent();

                addToCorrectList(contentId, policyCMServer, myDesktop, draftContentList, autoSavedContentList, content);
            }
        } catch (CMException e) {
            // CMException failures while reading or updating the desktop are logged and swallowed,
            // so they do not fail the state transition.
            LOG.log(Level.WARNING, "Failed to access/update "+myDesktopId.getExternalId(), e);
        }
    }

    void addToCorrectList(ContentId contentId,
                          PolicyCMServer policyCMServer,
                          Policy myDesktop,
                          List<ContentId> draftContentList,
                          List<ContentId> autoSavedContentList,
                          Content content) throws CMException {
        boolean isDraft = MarkAsDraftOperation.isDraftVersion(content);

        boolean needsCommit = false;
        
        if(isDraft) {
            // Example: a draft already in draftContent and absent from autoSavedContent needs no
            // write. A draft found in both lists still triggers the write, so that it is removed
            // from autoSavedContent.
            if(!draftContentList.contains(contentId) || autoSavedContentList.contains(contentId)) {
                myDesktop = getWritableDesktop(policyCMServer, myDesktop);
                needsCommit = true;

                addToList(contentId, myDesktop, "draftContent");
                removeFromList(contentId, myDesktop, "autoSavedContent");
            }
        } else if(!autoSavedContentList.contains(contentId) && AutoSaveOperations.isAutoSaved(content)) {
            myDesktop = getWritableDesktop(policyCMServer, myDesktop);
            needsCommit = true;

            addToList(contentId, myDesktop, "autoSavedContent");
        }

        // The commit runs only after a list change, and it applies to the writable desktop.
        if(needsCommit) {
            policyCMServer.commitContent(myDesktop);
        }
    }

}
