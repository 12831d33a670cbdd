package com.dorvavia.siteengine.dispatcher;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class PathUtil
{
    /**
     * Utility method to return the last part of a path given a path and a
     * number of elements. If the number of elements is not greater than zero,
     * an empty array will be returned.
     */
    public static ContentId[] getReminder(ContentId[] path, int numIdsInReminder)
    {
        ContentId[] reminder;
        // Path must hold at least numIdsInReminder elements or indexing fails. For example, a
        // length of 5 and a count of 2 copy path[3] and path[4], in that order.
        if (numIdsInReminder > 0) {
            // Allocate a reminder larger than zero
            reminder = new ContentId[numIdsInReminder];
            for (int j = 0; j < numIdsInReminder; j++) {
                // Add id from index relative to the last element in path array
                reminder[j] = path[(path.length - numIdsInReminder) + j];
            }
        } else {
            // No remaining part, return empty array.
            reminder = new ContentId[0];
        }
        return reminder;
    }

    /**
     * Utility method to translate a ContentId[] path to a string.
     * 
     * @param path
     *            The path to translate
     * @return A string for the path.
     */
    public static String pathToString(ContentId[] path)
    {
        StringBuffer siteUrl = new StringBuffer();
        // An empty path gives an empty string. Ids are joined by '/', with no leading or trailing
        // slash.
        for (int i = 0; i < path.length; i++) {
            siteUrl.append(path[i].getContentIdString());
            if ((i + 1) < path.length) {
                siteUrl.append('/');
            }
        }
        return siteUrl.toString();
    }

    /**
     * Walks upward from contentId until it reaches content that is an instance of stopClass.
     * Returns the start id and its ancestors below that content, topmost first, leaving out the
     * stop-class content itself. The result is empty if the start is already a stopClass instance.
     */
    public static ContentId[] createPathToClass(ContentId contentId, Class<?> stopClass,
            PolicyCMServer cmServer) throws CMException
    {
        List parentList = new ArrayList();
        ContentPolicy parent;
        ContentId id;

        parent = (ContentPolicy) cmServer.getPolicy(contentId);

        HashSet visitedParents = new HashSet();

        while (parent != null && !stopClass.isInstance(parent)) {
            ContentId parentId = parent.getContentId().getContentId();

            // Seeing the same id twice means the parent references form a cycle; this fails fast
            // instead of looping forever.
            if (visitedParents.contains(parentId)) {
                throw new IllegalStateException("Parent chain loop found. Content: " + parentId + ". Parents: " + Arrays.toString(parentList.toArray()));
            }
            visitedParents.add(parentId);

            parentList.add(0, contentId);

            // The insert parent takes precedence; the security parent is used only when no insert
            // parent reference exists.
            id = parent.getContentReference("dorvavia.Parent", "insertParentId");
            if (id == null) {
                id = parent.getSecurityParentId();
            }

            // An id with minor below 1 ends the walk with an exception rather than fetching it as
            // a parent.
            if (id.getMinor() < 1) {
                throw new IllegalStateException("No content of type " + stopClass + " above "
                        + contentId);
            }

            parent = (ContentPolicy) cmServer.getPolicy(id);
            contentId = parent.getContentId().getContentId();
        }

        return (ContentId[]) parentList.toArray(new ContentId[0]);
    }

    /**
     * Get all elements from a specific element index to and including the end,
     * starting with the delimiter before that element.
     * 
     * @param tailPathStartIndex
     *            Element index where to start.
     * @return The tail of the given path, empty string if the path has too
     *         few elements.
     */
    public static String getTailPath(String path, int tailPathStartIndex, char delimiter)
    {
        int nextStartIndex = 0;

        // Each pass moves past one more delimiter. Example: "/a/b/c" with index 1 and '/' stops at
        // 3, and substring(2) returns "/b/c". Index 0 returns the whole path.
        for (int i = 0; i < (tailPathStartIndex + 1); ++i) {
            if (nextStartIndex == -1) {
                return "";
            }

            nextStartIndex = path.indexOf(delimiter, nextStartIndex) + 1;
            if (nextStartIndex == 0) {
                return "";
            }
        }

        return path.substring(nextStartIndex - 1);
    }

    /**
     * Return a new path truncated from the end of removedElements elements.
     */
    public static String getHeadPath(String path, int removedElements, char delimiter)
    {
        if (removedElements == 0) {
            // Zero returns the same string, untruncated.
            return path;
        } else {
            // Each pass steps back past one delimiter. Example: "/a/b/c" with 1 removed gives
            // "/a/b", and with 2 removed gives "/a". Removing more elements than there are
            // delimiters makes substring throw.
            int nextStartIndex = path.length();

            for (int i = 0; i < removedElements; ++i) {
                nextStartIndex = path.lastIndexOf(delimiter, nextStartIndex) - 1;
            }

            return path.substring(0, nextStartIndex + 1);
        }
    }
}
