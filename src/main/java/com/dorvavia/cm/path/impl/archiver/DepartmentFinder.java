/*
 * Collects the ids of contents reachable from a root through the lists returned by
 * getContentList(), walking depth first and leaving out the root itself. A shared set records
 * visited ids, so cycles and repeated children are walked only once. A child whose subtree fails
 * to load is logged and skipped.
 */
package com.dorvavia.cm.path.impl.archiver;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DepartmentFinder {
    private final PolicyCMServer cmServer;
    private static final Logger LOG = LogUtil.getLog();

    public DepartmentFinder(PolicyCMServer cmServer) {
        this.cmServer = cmServer;
    }

    public Collection findAllDepartmentsUnder(ContentId rootId) throws CMException {
        Set subContentIds = new HashSet();
        addSubContentsToList(rootId, subContentIds);
        // The root is added during the walk so that cycles back to it stop, then removed so that
        // only descendants are returned.
        subContentIds.remove(rootId);
        return subContentIds;
    }

    private void addSubContentsToList(ContentId contentId, Set subContentIds) throws CMException {
        if (subContentIds.contains(contentId)) {
            return;
        }
        // The id is added before loading, so an id whose content fails to load still appears in
        // the result.
        subContentIds.add(contentId);
        ContentRead content = cmServer.getContent(contentId);
        // A null content contributes its own id but no children.
        if (content != null ) {
            ContentList children = content.getContentList();
            addContentIdsFromChildren(children, subContentIds);
        } 
    }

    private void addContentIdsFromChildren(ContentList contentList, Set subContentIds) throws CMException {
        for (int i = 0; i < contentList.size(); i++) {
            ContentId childId = contentList.getEntry(i).getReferredContentId();
            LOG.log(Level.INFO, "Added content containing articles for archiving: " + childId);
            try {
                addSubContentsToList(childId, subContentIds);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Couldn't descend into " + childId + ", skipping:" + e.getMessage());
            }
        }
    }
}
