package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.rmi.RemoteException;
import java.util.Iterator;

import javax.ejb.EJBObject;

/**  
 * The remote interface of an access control list.
 */
@PublicApi
public interface Acl
    extends EJBObject
{
    /** @return the acl id of this entry. */
    public AclId getAclId()
        throws RemoteException;

    /** @return the name set for this acl. */
    public String getName()
        throws RemoteException;

    /** Set the name for this acl. */
    public void setName(String name, Caller caller)
        throws RemoteException, PermissionDeniedException, InvalidSessionKeyException;
    
    /** @return the creation time for this ACL. */
    public long getCreationTime()
        throws RemoteException;
    
    /** @return the id for the original owner of this acl. */
    public PrincipalId getFirstOwnerId() 
        throws RemoteException;

    /** @return true if the specified principal has permission.
     *  @param permission can only be 32 chars long.
     */
    public boolean checkPermission(PrincipalId principalId, String permission)
        throws RemoteException;

    /** @return An iterator with the AclEntry objects for this Acl. */
    public Iterator<AclEntry> entries()
        throws RemoteException;

    /** @return the AclEntry for the specified principal. */
    public AclEntry getEntry(PrincipalId id)
        throws RemoteException;

    /** @return true if the new AclEntry was added. */
    public boolean addEntry(AclEntry entry, Caller caller)
        throws RemoteException, PermissionDeniedException,
        InvalidSessionKeyException;

    /** Removes rights for specified principal from this Acl entry. */
    public boolean removeEntry(PrincipalId id, Caller caller)
        throws RemoteException, PermissionDeniedException,
        InvalidSessionKeyException;

    /** @return An iterator with the PrincipalIds for owners of this Acl. */
    public Iterator<PrincipalId> owners()
        throws RemoteException;
    
    /** @return true if the specified principal is an owner. */
    public boolean isOwner(PrincipalId id)
        throws RemoteException;

    /** @return true if the PrincipalId was added; false if it was already there. */
    public boolean addOwner(PrincipalId id, Caller caller)
        throws RemoteException, PermissionDeniedException,
        InvalidSessionKeyException;

    /** @return true if the PrincipalId was removed; false if no such PrincipalId. */
    public boolean removeOwner(PrincipalId id, Caller caller)
        throws RemoteException, PermissionDeniedException,
        InvalidSessionKeyException;
}
