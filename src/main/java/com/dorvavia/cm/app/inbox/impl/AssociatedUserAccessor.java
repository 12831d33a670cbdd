/*
 * Keeps, for each content, a comma-separated list of login names in the associatedUsers component
 * of the p.AssociatedUsers group. The most recently added name is first. Reads parse the component
 * into a list, and writes join the list again, keeping at most six names.
 */
package com.dorvavia.cm.app.inbox.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.common.lang.StringUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class AssociatedUserAccessor {
    public static final String COMPONENT_NAME = "associatedUsers";
    public static final String COMPONENT_GROUP = "p.AssociatedUsers";

    /**
     * Applied only when writing: names past the sixth are dropped from the stored string. A parsed
     * list is never longer than the stored one.
     */
    private static final int USERS_LIMIT = 6;

    public void addAssociatedUser(Content content, String loginName) {
        List<String> associatedUsers = getAssociatedUsers(content);

        // Removing before inserting at the front moves a name that is already present, so there
        // are no duplicates; e.g. "b,a,c" plus "a" becomes "a,b,c".
        associatedUsers.remove(loginName);
        associatedUsers.add(0, loginName);

        setAssociatedUsers(content, associatedUsers);
    }

    private void setAssociatedUsers(Content content, List<String> associatedUsers) {
        try {
            StringBuilder sb = new StringBuilder();

            String sep = "";
            Iterator<String> users = associatedUsers.iterator();

            // Stops at USERS_LIMIT; e.g. seven names store only the first six. The separator goes
            // before every name except the first.
            for (int i=0; users.hasNext() && i<USERS_LIMIT; i++) {
                sb.append(sep); sep = ",";
                sb.append(users.next());
            }

            content.setComponent(COMPONENT_GROUP, COMPONENT_NAME, sb.toString());
        } catch (CMException e) {
            // Checked CMException is rethrown unchecked, so callers do not declare it.
            throw new CMRuntimeException(e);
        }
    }

    public List<String> getAssociatedUsers(ContentRead content) {
        LinkedList<String> associatedUsers = new LinkedList<String>();

        try {
            // A missing or empty component gives an empty string, and so an empty list.
            String associatedUsersString = StringUtil.notEmpty(
                    content.getComponent(COMPONENT_GROUP, COMPONENT_NAME), "");

            // StringTokenizer skips empty tokens, so ",a,,b" yields just "a" and "b".
            StringTokenizer tokenizer = new StringTokenizer(associatedUsersString, ",");
            while (tokenizer.hasMoreTokens()) {
                String loginName = tokenizer.nextToken();
                associatedUsers.addLast(loginName);
            }

            return associatedUsers;
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
    }

    public void removeAssociatedUser(Content content, String loginName) {
        List<String> associatedUsers = getAssociatedUsers(content);

        // Removes the first match only; an absent name leaves the list unchanged, but the
        // component is still rewritten, also capped at six.
        associatedUsers.remove(loginName);

        setAssociatedUsers(content, associatedUsers);
    }
}
