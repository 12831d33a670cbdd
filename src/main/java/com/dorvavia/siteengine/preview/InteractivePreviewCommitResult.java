/*
 * Gathers the outcome of a preview commit as lists of content ids by category, then turns them
 * into callback arguments for the client. Recording error, locked or no-permission content sets a
 * single abort flag, so isSuccessful turns false after the first such call and stays false.
 * Updated and locked-by-me entries leave the flag alone. getAsJSCallbackArguments packs the flag
 * and the five lists. Each list becomes a name-sorted map from display name to a view-action
 * script URL, with names looked up through the given server.
 */
package com.dorvavia.siteengine.preview;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.util.PreviewActionShortcuts;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InteractivePreviewCommitResult
{
    private List<ContentId> lockedContent = new ArrayList<ContentId>();

    private List<ContentId> errorContent = new ArrayList<ContentId>();

    private List<ContentId> updatedContent = new ArrayList<ContentId>();

    private List<ContentId> noPermissionContent = new ArrayList<ContentId>();

    private List<ContentId> lockedByMeContent = new ArrayList<ContentId>();

    /**
     * Set by the three failure adders and never reset; it is the only input to isSuccessful.
     */
    private boolean abort = false;

    public void addErrorContent(ContentId contentId)
    {
        abort = true;
        errorContent.add(contentId);
    }

    public void addLockedContent(ContentId contentId)
    {
        abort = true;
        lockedContent.add(contentId);
    }

    public void addNoPermissionContent(ContentId contentId)
    {
        abort = true;
        noPermissionContent.add(contentId);
    }

    /**
     * Informational only: unlike the failure adders, this does not set abort.
     */
    public void addLockedByMeContent(ContentId contentId) {
        lockedByMeContent.add(contentId);
    }

    public List<ContentId> getErrorContent()
    {
        return errorContent;
    }

    public List<ContentId> getLockedContent()
    {
        return lockedContent;
    }

    public void addUpdatedContent(VersionedContentId contentId)
    {
        updatedContent.add(contentId);
    }

    public List<ContentId> getUpdatedContent()
    {
        return updatedContent;
    }

    public List<ContentId> getNoPermissionContent() {
        return noPermissionContent;
    }

    /**
     * Returns content that is locked by the current caller.
     */
    public List<ContentId> getLockedByMeContent() {
        return lockedByMeContent;
    }

    public boolean isSuccessful() {
        return !abort;
    }

    /**
     * Returns an array of arguments to send to client.
     */
    public Object[] getAsJSCallbackArguments(PolicyCMServer cmServer)
    {
        // Positions are fixed: 0 is the success flag, then the updated, no-permission, locked,
        // error and locked-by-me maps in that order.
        Object[] result = new Object[6];
        result[0] = isSuccessful();
        result[1] = getAsShortcutMap(updatedContent, cmServer);
        result[2] = getAsShortcutMap(noPermissionContent, cmServer);
        result[3] = getAsShortcutMap(lockedContent, cmServer);
        result[4] = getAsShortcutMap(errorContent, cmServer);
        result[5] = getAsShortcutMap(lockedByMeContent, cmServer);

        return result;
    }

    /**
     * Returns a list of content ids as a map of content name (or id if the
     * name is empty) -> javascript url for shortcut.
     */
    private Map<String, String> getAsShortcutMap(
        List<ContentId> contentIds, PolicyCMServer cmServer)
    {
        // Sorted by name; ids that resolve to the same name share one key, so only the last one's
        // URL is kept.
        TreeMap<String, String> result = new TreeMap<String, String>();

        for (ContentId contentId : contentIds) {
            result.put(getNonEmptyNameOrId(contentId, cmServer),
                       "javascript:" + PreviewActionShortcuts.getViewAction(contentId));
        }

        return result;
    }

    private String getNonEmptyNameOrId(ContentId contentId,
                                       PolicyCMServer cmServer)
    {
        String name = null;

        if (cmServer != null) {
            try {
                // A CMException is ignored here and falls back to the id string below, the same as
                // a null server or an empty name.
                name = cmServer.getContent(contentId).getName();
            } catch (CMException e) {}
        }

        if (name == null || name.length() == 0) {
            name = contentId.getContentId().getContentIdString();
        }

        return name;
    }
}
