/*
 * Principal identifier that wraps a directory distinguished-name string. Equality, hashing and the
 * principal id string all use that string as given, so two instances with equal strings act as the
 * same map key.
 */
package com.dorvavia.ejb.user;

import com.dorvavia.user.server.PrincipalId;

public class LdapDN
    implements PrincipalId
{
    private String userDN;

    public LdapDN(String userDN)
    {
    	this.userDN = userDN;
    }

    public boolean equals(Object another)
    {
        if (another == null)
        {
            return false;
        }
        else if (another instanceof LdapDN)
        {
            // The match uses String.equals on the other instance's id string, so it is exact and
            // case-sensitive.
            return ((LdapDN) another).getPrincipalIdString().equals(this.userDN);
        }

        return false;
    }

    public int hashCode()
    {
    	return userDN.hashCode();
    }

    public String getPrincipalIdString()
    {
    	return userDN;
    }

    public String toString()
    {
    	return "[LdapDN userDN=\"" + this.userDN + "\"]";
    }

}
