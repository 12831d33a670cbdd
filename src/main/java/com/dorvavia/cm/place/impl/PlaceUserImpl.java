/*
 * Adapts a User to the PlaceUser interface: it returns the user id, reads and writes persistent
 * attributes addressed by group name and attribute name, and lists group and attribute names. Each
 * method delegates to the wrapped User and rethrows that call's checked exceptions wrapped in
 * RuntimeException, so PlaceUser callers need not declare them. Every persistent call passes null
 * as its last argument.
 */
package com.dorvavia.cm.place.impl;

import com.dorvavia.cm.place.PlaceUser;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.User;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;

public class PlaceUserImpl implements PlaceUser
{
    /**
     * Package-visible and not final; only the constructor assigns it here.
     */
    User user;
    
    public PlaceUserImpl(User user)
    {
        this.user = user;
    }
    
    public String getUserId()
    {
        try {
            // The id is the principal id string taken from the User's id object.
            return user.getUserId().getPrincipalIdString();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
    
    public void setAttribute(String groupName, String name, String value)
    {
        try {
            user.setPersistent(groupName, name, value, null);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (InvalidSessionKeyException e) {
            throw new RuntimeException(e);
        } catch (PermissionDeniedException e) {
            throw new RuntimeException(e);
        }
    }
    
    public String getAttribute(String groupName, String name)
    {
        try {
            return user.getPersistent(groupName, name, null);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (InvalidSessionKeyException e) {
            throw new RuntimeException(e);
        } catch (PermissionDeniedException e) {
            throw new RuntimeException(e);
        }
    }
    
    public Collection getAttributeGroupNames()
    {
        try {
            // The array is copied into a new ArrayList in the same order, so an empty array gives
            // an empty list.
            String[] names = user.getPersistentGroupNames(null);
            ArrayList retVal = new ArrayList();
            for (int i = 0; i < names.length; i++) {
                retVal.add(names[i]);
            }
            return retVal;
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public Collection getAttributeNames(String groupName)
    {
        try {
            // Same copy as for group names, restricted to the attributes of one group.
            String[] names = user.getPersistentAttributeNames(groupName, null);
            ArrayList retVal = new ArrayList();
            for (int i = 0; i < names.length; i++) {
                retVal.add(names[i]);
            }
            return retVal;
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
}
