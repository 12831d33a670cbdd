/*
 * Edits a group's name, members and owners as pending changes that are written to the group only
 * when storeGroup runs. init loads the current members and owners into PrincipalInfo lists and
 * into maps keyed by principal id string. The add and remove methods record changes in separate
 * added and removed maps, and after each change sort rebuilds the shown list as the loaded entries
 * minus removals plus additions. init must run first, since the builder, the caller and the sorted
 * lists are set there.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.app.util.impl.GroupInfo;
import com.dorvavia.cm.app.util.impl.PrincipalInfo;
import com.dorvavia.cm.app.util.impl.PrincipalInfoBuilder;
import com.dorvavia.cm.app.util.impl.UserInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.OrchidModelImpl;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.Group;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.UserServer;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A group editor.
 *
 */
public class GroupEditorModel extends OrchidModelImpl {
    protected static final String CLASS = GroupEditorModel.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * members holds PrincipalInfo only for principals whose info could be built, while membersMap
     * holds every loaded member id keyed by its id string.
     */
    private ArrayList members;
    private HashMap membersMap;

    private ArrayList owners;
    private HashMap ownersMap;

    /**
     * The added maps hold PrincipalInfo values and the removed maps hold PrincipalId values, each
     * keyed by id string; storeGroup casts on exactly these value types.
     */
    private HashMap addedMembers;
    private HashMap addedOwners;

    private HashMap removedMembers;
    private HashMap removedOwners;

    private ArrayList sortedMembers;
    private ArrayList sortedOwners;

    private String groupName;
    private Group group;
    private PrincipalInfoBuilder pdh;
    private Caller caller;

    public GroupEditorModel(Group group) {
        this.group = group;

        members = new ArrayList();
        membersMap = new HashMap();

        owners = new ArrayList();
        ownersMap = new HashMap();

        addedMembers = new HashMap();
        addedOwners = new HashMap();

        removedMembers = new HashMap();
        removedOwners = new HashMap();
    }

    public void init(OrchidContext cctx) {
        DorvaviaApplication application = DorvaviaApplication.
                getApplication(cctx);

        UserServer userServer = application.getUserServer();
        PolicyCMServer cmServer = application.
                getCMServer();

        // Every write made in storeGroup is done as this caller.
        caller = cmServer.getCurrentCaller();

        pdh = new PrincipalInfoBuilder(userServer, cmServer,
                caller.getUserId());

        try {
            Iterator memberIter = group.members();
            while (memberIter.hasNext()) {
                PrincipalId id = (PrincipalId) memberIter.next();
                membersMap.put(id.getPrincipalIdString(), id);

                PrincipalInfo data = pdh.getPrincipalInfo(id);
                if(data != null)
                    members.add(data);
            }

            Iterator ownerIter = group.owners();
            while (ownerIter.hasNext()) {
                PrincipalId id = (PrincipalId) ownerIter.next();
                ownersMap.put(id.getPrincipalIdString(), id);

                // if this principal id is the first owner, no
                // PrincipalInfo object will be built, since first owner
                // cannot be edited anyway

                if (id.equals(group.getFirstOwnerId())) {
                    continue;
                }

                PrincipalInfo data = pdh.getPrincipalInfo(id);
                if(data != null)
                    owners.add(data);
            }

            groupName = group.getName();
        } catch (RemoteException re) {
            logger.logp(Level.WARNING, CLASS, "init",
                        "Could not read members and owners", re);
        }

        // Sorting after the try block gives getSortedMembers and getSortedOwners a list even when
        // loading failed partway.
        sortedMembers = sort(members, addedMembers, removedMembers);
        sortedOwners = sort(owners, addedOwners, removedOwners);
    }

    public void addMember(PrincipalId id) {
        // Adding a principal that is already loaded or already pending only cancels a pending
        // removal, with no second entry. Example: removing a loaded member and then adding it back
        // leaves no change recorded for it.
        if (membersMap.containsKey(id.getPrincipalIdString()) ||
            addedMembers.containsKey(id.getPrincipalIdString())) {
            removedMembers.remove(id.getPrincipalIdString());
            sortedMembers = sort(members, addedMembers, removedMembers);
            return;
        }

        add(id, addedMembers, removedMembers);

        sortedMembers = sort(members, addedMembers, removedMembers);
    }

    public void addOwner(PrincipalId id) {
        if (ownersMap.containsKey(id.getPrincipalIdString()) ||
            addedOwners.containsKey(id.getPrincipalIdString())) {
            removedOwners.remove(id.getPrincipalIdString());
            sortedOwners = sort(owners, addedOwners, removedOwners);
            return;
        }

        add(id, addedOwners, removedOwners);

        sortedOwners = sort(owners, addedOwners, removedOwners);
    }

    /**
     * Clearing the removal first keeps the added and removed maps disjoint for any id string,
     * which sort relies on when it appends the added values.
     */
    protected void add(PrincipalId id, HashMap added, HashMap removed) {
        removed.remove(id.getPrincipalIdString());

        PrincipalInfo data = pdh.getPrincipalInfo(id);
        added.put(id.getPrincipalIdString(), data);
    }

    public void removeMember(PrincipalId id) {
        remove(id, addedMembers, removedMembers);

        sortedMembers = sort(members, addedMembers, removedMembers);
    }

    public void removeOwner(PrincipalId id) {
        remove(id, addedOwners, removedOwners);

        sortedOwners = sort(owners, addedOwners, removedOwners);
    }

    /**
     * The id is recorded as removed even if it was never a member, so storeGroup will still call
     * removeMember for it.
     */
    protected void remove(PrincipalId id, HashMap added, HashMap removed) {
        added.remove(id.getPrincipalIdString());

        removed.put(id.getPrincipalIdString(), id);
    }

    public Iterator getSortedMembers() {
        return sortedMembers.iterator();
    }

    public Iterator getSortedOwners() {
        return sortedOwners.iterator();
    }

    public PrincipalInfo getFirstOwner() {
        try {
            PrincipalId id = group.getFirstOwnerId();

            if (id == null) {
                return null;
            } else {
                return pdh.getPrincipalInfo(id);
            }
        } catch (RemoteException re) {
            logger.logp(Level.WARNING, CLASS, "getFirstOwner",
                        "Could not get first owner", re);
            return null;
        }
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String name) {
        groupName = name;
    }

    /**
     * Copies list, drops entries whose id string is in remove, appends the added values, then
     * orders the whole list with PrincipalComparator; the list passed in is left unchanged.
     */
    protected ArrayList sort(ArrayList list, HashMap add, HashMap remove) {
        ArrayList sorted = new ArrayList();
        sorted.addAll(list);
        for (int i = 0; i < sorted.size(); i++) {
            PrincipalInfo data = (PrincipalInfo) sorted.get(i);
            if (remove.containsKey(data.getPrincipalId().
                                   getPrincipalIdString())) {
                sorted.remove(i);
                // Stepping back makes the loop re-check the element that shifted into slot i after
                // the removal, so it is not skipped.
                i--;
            }
        }

        sorted.addAll(add.values());

        Comparator principalComparator = new PrincipalComparator();
        Collections.sort(sorted, principalComparator);

        return sorted;
    }

    /**
     * Applies changes in this order: name, removed members, added members, removed owners, added
     * owners. Any exception is wrapped in a CMException, and writes made before the failure stay
     * in place. The pending maps are not cleared, so a second call repeats the same changes.
     */
    public void storeGroup()
            throws CMException {
        try {
        	if (groupName != null) {
        		group.setName(groupName, caller);
        	}
        	
            Iterator remMem = removedMembers.values().iterator();
            while (remMem.hasNext()) {
                PrincipalId id = (PrincipalId) remMem.next();
                group.removeMember(id, caller);
            }

            Iterator addMem = addedMembers.values().iterator();
            while (addMem.hasNext()) {
                PrincipalInfo info = (PrincipalInfo) addMem.next();
                group.addMember(info.getPrincipalId(), caller);
            }

            Iterator remOwn = removedOwners.values().iterator();
            while (remOwn.hasNext()) {
                PrincipalId id = (PrincipalId) remOwn.next();

                // The first owner is never removed, even when marked for removal, and when the
                // group has no first owner no owner removal is made at all.
                PrincipalId first = group.getFirstOwnerId();
                if (first != null && !first.equals(id)) {
                    group.removeOwner(id, caller);
                }
            }

            Iterator addOwn = addedOwners.values().iterator();
            while (addOwn.hasNext()) {
                PrincipalInfo info = (PrincipalInfo) addOwn.next();
                group.addOwner(info.getPrincipalId(), caller);
            }
        } catch (Exception e) {
            throw new CMException("Could not store values to group",
                                  "cm.msg.ErrorWhileSaving", e);
        }
    }

    /**
     * Sorts users before groups. Named groups compare by name among themselves and sort after
     * everything else, and named users compare by name and sort after unnamed principals.
     * Non-PrincipalInfo objects sort first. Example: a user "bob" against a group "admins" returns
     * -1 through the obj2-is-GroupInfo branch, so the user comes first.
     */
    protected class PrincipalComparator implements Comparator {
        public int compare(Object obj1, Object obj2) {
            if (obj1 instanceof PrincipalInfo) {
                if (obj2 instanceof PrincipalInfo) {
                    String name1 = ((PrincipalInfo) obj1).getName();
                    String name2 = ((PrincipalInfo) obj2).getName();
                    if (obj1 instanceof GroupInfo && name1 != null) {
                        if (obj2 instanceof GroupInfo && name2 != null) {
                            return name1.compareTo(name2);
                        } else {
                            return 1;
                        }
                    } else if (obj2 instanceof GroupInfo) {
                        return -1;
                    } else if (obj1 instanceof UserInfo && name1 != null) {
                        if (obj2 instanceof UserInfo && name2 != null) {
                            return name1.compareTo(name2);
                        } else {
                            return 1;
                        }
                    } else {
                        return 0;
                    }
                } else {
                    return 1;
                }
            } else if (obj2 instanceof PrincipalInfo) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
