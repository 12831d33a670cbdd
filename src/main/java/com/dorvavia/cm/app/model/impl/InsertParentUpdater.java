package com.dorvavia.cm.app.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.app.model.ContentListHierarchyModel;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.util.LockUtil;
import com.dorvavia.cm.app.util.ParentUtil;
import com.dorvavia.cm.app.util.SystemIds;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.DorvaviaApplication;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Sets the insertParentId correct according to the hierarchy of an application.
 * All content one can browse to in the model from root is updated
 * with the correct insertParentId (according to the model) unless the content
 * is locked by another user or if the insertParentId is set and not set to
 * the same as the current parent according to the model. This would happen
 * when an object is part of several lists or several references, for example.
 * To make the process descriptive an entry is logged to console for *each* content
 * that is traversed, and updated as well as an entry for each content that has
 * insertParentId referring to a content that does not refer to it. Contents which are in
 * several lists or contents that span several lists are also logged.
 *
 * The program can take a property parentIdsToReset with a comma separated list
 * of contentIds. If an object that has one of these as its insertParentId, it will
 * always be reset to the parent according to the model.
 * This is good if, for example, all contents that is used as insertParentId
 * for externally referenced content (like css from style content) needs to be reset.
 *
 * The program can take a property resetToActualParent with value "true" and it will
 * reset the insertParentId to on of the elements in the list of objects that uses it as a parent.
 */
public class InsertParentUpdater
{
    /**
     * Maps each recorded child to the parents it was reached from, in traversal order. Insertion
     * order is kept, so resetToActualParent visits children in the order they were first met. The
     * state is static, so it holds one run per JVM.
     */
    private static LinkedHashMap parentMap = new LinkedHashMap();

    /**
     * Holds each child once, however many extra parents it has.
     */
    private static HashSet contentsWithMultipleParents = new HashSet();

    /**
     * Holds unversioned ids, which is why the lookup below uses parentId.getContentId().
     */
    private static HashSet parentIdsToReset = new HashSet();

    /**
     * Depth-first walk from contentId. Content in several lists is reached once per list, and its
     * subtree is walked again each time.
     */
    public static void updateChildren(ContentId contentId, HierarchyModel hm, PolicyCMServer cmServer)
        throws Exception
    {
        Iterator children = hm.getChildren(contentId);
        while(children.hasNext()) {
            ContentId childId = (ContentId) children.next();
            try {
                ContentId parentId = ParentUtil.getParentId(childId, "insertParentId", cmServer);

                if(parentId == null) {
                    System.out.println("'insertParentId' missing for " + childId.getContentIdString() + " '" + getName(childId, cmServer) + "', setting" +
                            " 'insertParentId' to " + contentId.getContentIdString() + " '" + getName(contentId, cmServer) + "'" );
                    setParentIdForChild(childId, contentId, cmServer);
                } else if (childId.getMajor() == 1 && parentIdsToReset.contains(parentId.getContentId())) {
                    System.out.println("'insertParentId' for " + childId.getContentIdString() + " '" + getName(childId, cmServer) + "' is " + parentId.getContentIdString() + " '" + getName(parentId, cmServer) + "', but" +
                            " " + parentId.getContentIdString() + " is part of ids to reset, resetting to " + getName(contentId, cmServer));
                    setParentIdForChild(childId, contentId, cmServer);
                } else {
                    // An existing value is kept and only recorded here. A mismatch is corrected
                    // later, and only if resetToActualParent is requested.
                    addToParentMap(childId, contentId);
                    System.out.println("'insertParentId' for " + childId.getContentIdString() + " '" + getName(childId, cmServer) + "' is " + parentId.getContentIdString() + " '" + getName(parentId, cmServer) + "'");
                }

                // Recursion still happens when the child was locked, but not when a CMException
                // was thrown above.
                updateChildren(childId, hm, cmServer);
            } catch (CMException e) {
                System.out.println("Couldn't set insert parent for content " + childId + ", skipping it.");
                System.err.println("Error setting insert parent for content " + childId + ":");
                e.printStackTrace(System.err);
            }
        }
    }

    private static void setParentIdForChild(ContentId childId, ContentId contentId, PolicyCMServer cmServer) throws CMException {
        // A locked child is left unchanged and is not recorded in parentMap. It therefore appears
        // neither in the multiple-parent report nor in the reset pass.
        if(LockUtil.canCallerGetLock(childId, cmServer.getCurrentCaller(), cmServer)) {
            Content child = (Content) cmServer.createContentVersion(childId.getLatestCommittedVersionId());
            ParentUtil.setParentId(child, "insertParentId", contentId.getContentId());

            child.commit();
            // Recorded only after the commit has succeeded.
            addToParentMap(childId, contentId);
        } else {
            System.out.println("Tried to set 'insertParentId' for " + childId.getContentIdString() + " '" + getName(childId, cmServer) + "' (should set it to " + contentId.getContentIdString() + " '" + getName(contentId, cmServer) + "') but cannot since content is locked");
        }
    }

    private static void addToParentMap(ContentId childId, ContentId parentId) {

        List parentList = (List) parentMap.get(childId);
        if (parentList != null) {
            // The child has already been visited (is part of more than one list)
            parentList.add(parentId);
            contentsWithMultipleParents.add(childId);
        } else {
            parentList = new ArrayList();
            parentList.add(parentId);
            parentMap.put(childId, parentList);
        }
    }

    private static void initParentIdsToReset() throws Exception {
        String parentIdsString = System.getProperty("parentIdsToReset");
        System.out.println("parentIdsToReset: " + parentIdsString);
        if (parentIdsString != null) {
            StringTokenizer st = new StringTokenizer(parentIdsString, ",");
            while(st.hasMoreTokens()) {
                String idString = st.nextToken().trim();
                // Each token is trimmed and reduced to an unversioned id. A token that fails to
                // parse throws out to main, which aborts the run before any traversal.
                ContentId id = ContentIdFactory.createContentId(idString).getContentId();
                System.out.println("ContentId to reset when used as insert parent:" +id);
                parentIdsToReset.add(id);
            }
        }
    }

    private static void resetToActualParent(PolicyCMServer cmServer) {
        Iterator contentIdIter = parentMap.keySet().iterator();
        while(contentIdIter.hasNext()) {
            try {
                ContentId id = (ContentId) contentIdIter.next();
                List parentList = (List) parentMap.get(id);
                ContentId currentParentId = ParentUtil.getParentId(id, "insertParentId", cmServer);

                // The reset happens only when the stored parent is none of the parents the model
                // reached the child from. The first recorded parent, in traversal order, is
                // chosen.
                if (!parentList.contains(currentParentId)) {
                    ContentId newParentId = (ContentId) parentList.get(0);
                    if (newParentId != null) {
                        System.out.println("'insertParentId' for " + id.getContentIdString() + " '" + getName(id, cmServer) + "' is " + currentParentId.getContentIdString() + " '" + getName(currentParentId, cmServer) + "' " +
                        "but it is not referenced from there. Resetting to " + newParentId.getContentIdString() + " '" + getName(newParentId, cmServer) + "' ");
                        setParentIdForChild(id, newParentId, cmServer);
                    }
                }
            } catch (Exception e) {
                System.err.println("Error when resetting parent");
                e.printStackTrace(System.err);
            }
        }
    }

    public static void main(String[] args) {
        try {
            DorvaviaApplication application =
                (DorvaviaApplication) ApplicationFactory.createApplication(args);
            PolicyCMServer cmServer = application.getPolicyCMServer();
            UserServer userServer = application.getUserServer();
            // The second and third program arguments are passed to loginAndMerge. All arguments
            // also go to ApplicationFactory.
            Caller caller = userServer.loginAndMerge(args[1], args[2], null);
            cmServer.setCurrentCaller(caller);

            // Must run before the traversal, which reads parentIdsToReset.
            initParentIdsToReset();
            ContentId rootId = SystemIds.ROOT;
            HierarchyModel hm = new ContentListHierarchyModel();
            hm.init();
            updateChildren(rootId, hm, cmServer);

            // The report comes before any reset, so it shows the parents as found during
            // traversal.
            System.out.println("Content in several lists:");
            Iterator iterator = contentsWithMultipleParents.iterator();
            while(iterator.hasNext()) {
                ContentId id = (ContentId) iterator.next();
                List parentList = (List) parentMap.get(id);
                if (parentList != null) {
                    System.out.print("Id: " + id.getContentIdString() + " '" + getName(id, cmServer) + "', exists in lists for: ");

                    Iterator iterator2 = parentList.iterator();
                    while(iterator2.hasNext()) {
                        ContentId parentId = (ContentId) iterator2.next();
                        System.out.print("" + parentId.getContentIdString() + " '" + getName(parentId, cmServer) + "'");
                        if(iterator2.hasNext()) {
                            System.out.print(", ");
                        }
                    }
                    System.out.println("");
                }
            }

            // Runs only when the property equals "true", ignoring case.
            if("true".equalsIgnoreCase(System.getProperty("resetToActualParent"))) {
                System.out.println("Resetting insertParentIds to actual parents:");
                resetToActualParent(cmServer);
            }

            // Logout is reached only when nothing above threw.
            userServer.getUserByUserId(caller.getUserId()).logout(caller);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Exits with 0 in every case, including after an exception.
        System.exit(0);
    }

    /**
     * Returns null after printing the stack trace if the lookup fails, so log lines then show
     * 'null' as the name.
     */
    public static String getName(ContentId contentId, PolicyCMServer cmServer) {
        try {
            return cmServer.getPolicy(contentId).getContent().getName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
