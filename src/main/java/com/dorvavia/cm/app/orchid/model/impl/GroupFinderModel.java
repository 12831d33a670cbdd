/*
 * Searches groups by name and serves the result in fixed-size pages. findGroupIds asks the user
 * server for matching ids, using the pattern "%" when the name is blank, and appends the
 * all-principals id. It turns each id into a GroupInfo through the PrincipalInfoBuilder, which
 * also receives filters from addFilter, drops ids that yield null, and sorts by name ignoring
 * case. getPageNames, getGroupIds and useIntervalSelect all read that stored list. init must run
 * first, since it creates the builder and an empty list.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.app.util.impl.GroupInfo;
import com.dorvavia.cm.app.util.impl.PrincipalInfoBuilder;
import com.dorvavia.cm.util.GroupFilter;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.pear.CreateException;
import com.dorvavia.user.server.AllPrincipalsId;
import com.dorvavia.user.server.Group;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.PrincipalIdFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;

/**
 * A finder for groups.
 *
 */
public class GroupFinderModel
    extends CMModel
{
    private static final String CLASS = GroupFinderModel.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    private PrincipalInfoBuilder pih;
    /**
     * The page length is shared by getPageNames and getGroupIds and can be changed with
     * setPageSize.
     */
    private int pageSize = 20;
    /**
     * useIntervalSelect turns true once more than 40 groups are held.
     */
    public static final int MAX_GROUPS_BEFORE_INTERVAL_SELECT = 40;

    private List groups;

    public GroupFinderModel() {
    }

    public void init(OrchidContext cctx) {
        super.init(cctx);

        pih = new PrincipalInfoBuilder(userServer, cmServer, userId);

        groups = new ArrayList();
    }

    public GroupInfo getGroupInfo(GroupId groupId) {
        return pih.getGroupInfo(groupId);
    }

    /**
     * Builds the GroupInfo directly from the user server, bypassing the builder and its filters. A
     * missing group or any lookup failure gives null, and failures are also logged.
     */
    public GroupInfo getGroupInfoUnfiltered(GroupId groupId) {
        Group group = null;

        try {
            group = userServer.findGroup(groupId);

            if (group == null) {
                return null;
            }

            GroupInfo info =
                    new GroupInfo(group.getGroupId(), group.getName());

            info.setOwner(group.isOwner(userId));

            return info;
        } catch (FinderException fe) {
            logger.logp(Level.WARNING, CLASS, "getGroupInfoUnfiltered",
                        "Could not get group " + groupId, fe);
            return null;
        } catch (RemoteException re) {
            logger.logp(Level.WARNING, CLASS, "getGroupInfoUnfiltered",
                        "Could not get group " + groupId, re);
            return null;
        } catch (CreateException ce) {
            logger.logp(Level.WARNING, CLASS, "getGroupInfoUnfiltered",
                        "Could not get group " + groupId, ce);
            return null;
        }
    }

    public GroupId getGroupIdFromString(String groupIdString) {
        // The cast expects the string to describe a group; a string for another principal type
        // ends in a ClassCastException.
        return (GroupId) PrincipalIdFactory.createPrincipalId(groupIdString);
    }

    public void findGroupIds(String name) {
        // Starting from an empty array means a RemoteException still leads to a list that holds
        // only the all-principals entry, if the builder returns info for it.
        GroupId[] ids = new GroupId[0];

        try {
            if (name != null && name.trim().length() > 0) {
                ids = userServer.findGroupsByName(name);
            } else {
                ids = userServer.findGroupsByName("%");
            }
        } catch (RemoteException re) {
            logger.logp(Level.WARNING, CLASS, "findGroupIds",
                        "Could not get groups", re);
        }

        GroupId[] ids2 = new GroupId[ids.length + 1];
        for (int i = 0; i < ids.length; i++) {
            ids2[i] = ids[i];
        }
        // The all-principals id is appended last, so it goes through the same filtering and
        // sorting as the groups found.
        ids2[ids2.length - 1] = AllPrincipalsId.ALL_PRINCIPALS_ID;

        groups = getFilteredGroupsList(ids2);
        Collections.sort(groups, new GroupComparator());
    }

    protected List getFilteredGroupsList(GroupId[] groupIds) {
        ArrayList groupInfos = new ArrayList();

        for (int i = 0; groupIds != null && i < groupIds.length; i++) {
            GroupInfo groupInfo = getGroupInfo(groupIds[i]);
            if (groupInfo != null) {
                groupInfos.add(groupInfo);
            }
        }

        return groupInfos;
    }

    public List getPageNames() {
        ArrayList pageNames = new ArrayList();

        // Produces one label per page: "first - last" group names, or a single name when the page
        // holds one group. Example: 45 groups with pageSize 20 give pages 0–19, 20–39 and 40–44,
        // so three labels.
        for (int page = 0; page * pageSize < groups.size(); page++) {
            int firstInPage = page * pageSize;
            int lastInPage = (page + 1) * pageSize - 1;

            if (lastInPage >= groups.size()) {
                lastInPage = groups.size() - 1;
            }

            String firstName = ((GroupInfo) groups.get(firstInPage)).getName();
            String lastName = ((GroupInfo) groups.get(lastInPage)).getName();

            String pageName;
            if (firstInPage != lastInPage) {
                pageName =  firstName + " - " + lastName;
            } else {
                pageName  = firstName;
            }

            pageNames.add(pageName);
        }

        return pageNames;
    }

    /**
     * Returns the GroupInfo objects on a page, not bare ids. Example: with 45 groups and pageSize
     * 20, page 2 gives offset 40 and the groups at 40 to 44.
     */
    public List getGroupIds(int page) {
        // we page from 0 here

        if (page < 0) {
            return new ArrayList();
        }

        int offset = page * pageSize;
        // An offset equal to the size passes this check, but the loop then adds nothing, so the
        // result is still empty.
        if (offset > groups.size()) {
            return new ArrayList();
        }

        List pageGroups = new ArrayList();

        int toIndex = offset + pageSize;

        int j = 0;
        for (int i = offset; i < toIndex && i < groups.size(); i++) {
            pageGroups.add(groups.get(i));
            j++;
        }

        return pageGroups;
    }

    public List getGroupsList(int page) {
        return getGroupIds(page);
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it affect paging.
     */
    public List getGroupsList() {
        return groups;
    }

    public boolean useIntervalSelect() {
        return groups.size() > MAX_GROUPS_BEFORE_INTERVAL_SELECT;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void addFilter(GroupFilter filter) {
        pih.addFilter(filter);
    }

    public class GroupComparator
            implements Comparator {
        /**
         * Named groups compare by name ignoring case, and a group with a null name sorts before
         * any named group. Objects that are not GroupInfo sort after those that are.
         */
        public int compare(Object group1, Object group2) {
            if (group1 instanceof GroupInfo) {
                if (group2 instanceof GroupInfo) {
                    if (((GroupInfo) group1).getName() != null) {
                        if (((GroupInfo) group2).getName() != null) {
                            return ((GroupInfo) group1).getName().
                                    compareToIgnoreCase(((GroupInfo) group2).
                                    getName());
                        } else {
                            return 1;
                        }
                    } else {
                        if (((GroupInfo) group2).getName() != null) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                } else {
                    return -1;
                }
            } else {
                if (group2 instanceof GroupInfo) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Any exception is logged at INFO and treated as LDAP groups not being configured.
     */
    public boolean isLdapEnabled() {
        try {
            return this.userServer.isConfiguredWithLdapGroups();
        } catch (Exception e) {
            logger.logp(Level.INFO, CLASS, "isLdapEnabled",
                    "Could not check if LDAP is available", e);
            
            return false;
        }
    }

    /**
     * The value returned by findAllLdapGroups is not used here, and failures are only logged at
     * INFO.
     */
    public void refreshLdapGroups() {
        try {
            this.userServer.findAllLdapGroups();
        } catch (Exception e) {
            // Assume LDAP is not available
            logger.logp(Level.INFO, CLASS, "refreshGroups",
                    "Could not refresh LDAP groups," +
                    " perhaps LDAP is not available", e);
        }
    }

}
