package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.Hash;

import java.io.Serializable;

/**  
 * This class represents the primary key for the Acl table.
 * Instances of this class are immutable.
 */
@PublicApi
public class AclId
    implements Serializable
{
    /** The aclIdInt. */
    protected int aclIdInt;

    /** Constructor to create an AclId for an existing Acl. */
    public AclId(int aclIdInt)
        throws IllegalArgumentException 
    {
        if(aclIdInt < 0)
            throw new IllegalArgumentException("negative aclIds not allowed");
        this.aclIdInt = aclIdInt;
    }

    /** @return The aclIdInt. */
    public int getAclIdInt() {
        return this.aclIdInt;
        }
    
    /** @return true if another object is equal to this one. */
    @Override
    public boolean equals(Object another) {
        if(another instanceof AclId && 
            ((AclId)another).getAclIdInt() == this.aclIdInt)
            return true;
            else
            return false;
        }
    
    /** @return the hashcode for this object. */
    @Override
    public int hashCode() {
        return Hash.hash(this.aclIdInt);
        }
    
    @Override
    public String toString() {
        return "AclId(" + this.aclIdInt + ')';
        }
}
