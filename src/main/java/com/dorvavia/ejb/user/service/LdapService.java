/*
 * Directory operations: whether LDAP and LDAP groups are configured, finding groups by
 * distinguished name, and translating between login names and distinguished names.
 */
package com.dorvavia.ejb.user.service;

import com.dorvavia.user.server.GroupId;

import java.rmi.RemoteException;

import javax.ejb.FinderException;

public interface LdapService {
    boolean isConfiguredWithLdap() throws RemoteException;
    boolean isConfiguredWithLdapGroups() throws RemoteException;

    GroupInfo findGroupByLdapDistinguishedName(String distinguishedName)
        throws FinderException, RemoteException;

    GroupId[] findAllLdapGroups()
        throws FinderException, RemoteException;

    /**
     * Inverse of getLoginNameByDistinguishedName; both declare FinderException.
     */
    String getDistinguishedNameByLoginName(String loginName) throws FinderException, RemoteException;

    String getLoginNameByDistinguishedName(String dn) throws FinderException, RemoteException;
}
