/*
 * Lookup contract for users and groups: user ids by login name or by attribute search, group ids
 * by name, member or owner, and a membership test. Only the attribute search takes a Caller, and
 * only it declares permission and session exceptions.
 */
package com.dorvavia.ejb.user.service;

import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.UserId;

import java.rmi.RemoteException;

import javax.ejb.FinderException;

public interface UserSearchService {
    public UserId getUserIdByLoginName(String loginName)
        throws FinderException, RemoteException;

    /**
     * Attribute names, names, operators and session names arrive as separate arrays, with the
     * operators given as int codes.
     */
    public UserId[] findUserDataIdsByAttributeValues(String[] attributeNames,
                                                     String[] names, int[] operators,
                                                     String[] sessionnames, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException,
               RemoteException;

    /**
     * The group searches return ids only and declare no FinderException.
     */
    public GroupId[] findGroupsByName(String name)
        throws RemoteException;

    public GroupId[] findGroupsByMember(PrincipalId groupMember)
        throws RemoteException;

    public GroupId[] findGroupsByOwner(PrincipalId owner)
        throws RemoteException;

    /**
     * Boolean membership test; unlike the searches, it declares FinderException.
     */
    public boolean isMemberOf(GroupId groupId, PrincipalId principal) throws RemoteException, FinderException;

}
