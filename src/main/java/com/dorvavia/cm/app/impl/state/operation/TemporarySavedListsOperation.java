/*
 * Gives subclasses helpers to keep content ids in named content lists held by a desktop policy,
 * such as the draft and autosaved lists named by the constants. getWritableDesktop is meant to be
 * called first to get a desktop version that can be changed; addToList and removeFromList then
 * edit the list fetched from that policy. ID_FACTORY is one static instance shared by every
 * subclass.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.app.widget.impl.MyDesktopExternalContentIdFactory;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.LockAssertException;
import com.dorvavia.cm.client.MultipleContentListAware;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListUtil;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;

public abstract class TemporarySavedListsOperation {

    protected static final String DRAFT_LIST_NAME = "draftContent";
    protected static final String AUTOSAVED_LIST_NAME = "autoSavedContent";

    protected static final MyDesktopExternalContentIdFactory ID_FACTORY =
            new MyDesktopExternalContentIdFactory();


    /**
     * Three cases: a lock exists and the version is committed, so LockAssertException is thrown;
     * no lock exists, so a new content version is created from the desktop's content id and
     * returned; a lock exists on an uncommitted version, so the given policy is returned
     * unchanged.
     */
    protected Policy getWritableDesktop(PolicyCMServer policyCMServer, Policy myDesktop)
            throws CMException {
        LockInfo lockInfo = myDesktop.getContent().getLockInfo();
        if (lockInfo != null && myDesktop.getContent().getVersionInfo().isCommitted()) {
            throw new LockAssertException("Lock on desktop already taken");
        } else  if (lockInfo == null) {
            myDesktop = policyCMServer.createContentVersion(myDesktop.getContentId());
        }
        return myDesktop;
    }


    protected void removeFromList(ContentId contentId, Policy myDesktop, String listName) throws CMException {
        ContentList writableList = getWritableContentList(myDesktop, listName);
        int oldIndex = ContentListUtil.indexOf(contentId, writableList);

        // Removing an id that is not in the list does nothing; otherwise only the index indexOf
        // found is removed.
        if(oldIndex != -1){
            writableList.remove(oldIndex);
        }
    }

    protected void addToList(ContentId contentId, Policy myDesktop, String listName)
            throws CMException {
        ContentList writableList = getWritableContentList(myDesktop, listName);
        // Add latest
        if (ContentListUtil.indexOf(contentId, writableList) == -1) {
            writableList.add(0, new ContentReference(contentId, null));
        }
    }

    private ContentList getWritableContentList(Policy myDesktop, String listName)
            throws CMException {
        // The policy serves as the list provider if it implements MultipleContentListAware;
        // otherwise its content is cast, which throws ClassCastException if that does not
        // implement it either.
        MultipleContentListAware contentListProvider = myDesktop instanceof MultipleContentListAware
                ? (MultipleContentListAware) myDesktop : (MultipleContentListAware) myDesktop.getContent();

        ContentList writableList = contentListProvider.getContentList(listName);
        return writableList;
    }

}
