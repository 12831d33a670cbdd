package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

/**  
 * Class representing an access control list entry. Instances of this
 * class are typically returned by an Acl instance.
 */
@PublicApi
public class AclEntry
    implements Serializable, Cloneable
{
    static final long serialVersionUID = -2447049307160947128L;
    
    /** max lenght of a permission string for entryValue      */
    public static final int MAX_PERMISSION_LEN = 32;

    /** principal for this entry */
    protected PrincipalId principal;
    
    /** HashSet of permission for this entry */
    protected HashSet<String> permissions;

    /** 
     * Constructor for AclEntry.
     */
    public AclEntry(PrincipalId principal)
    {
        if (principal == null) {
            throw new IllegalArgumentException("null principal");
        }
        this.principal = principal;
        this.permissions = new HashSet<String>();
    }

    /** This constructor is only to be used by the clone method.
      */
    protected AclEntry(PrincipalId principal, HashSet<String> permissions)
    {
        this.principal = principal;
        this.permissions = permissions;
    }

    /** @return principal id for this entry. */
    public PrincipalId getPrincipalId() {
        return this.principal;
        }

    /** @return an iterator with the permissions for this entry. */
    public Iterator<String> permissions() {
        return this.permissions.iterator();
        }

    /** Adds a permission. */
    public boolean addPermission(String permission) {
        if(permission == null) {
            throw new IllegalArgumentException("null permission");
            }
        if(permission.length() > MAX_PERMISSION_LEN) {
            throw new IllegalArgumentException(
                "too long permission '" + permission + "'");
            }
        return this.permissions.add(permission);
        }
        
    /** Removes a permission. */
    public boolean removePermission(String permission) {
        if(permission == null) {
            throw new IllegalArgumentException("null permission");
            }
        return this.permissions.remove(permission);
        }

    /** @return true if entry holds the specified permission */
    public boolean checkPermission(String permission) {
        if(permission == null) {
            throw new IllegalArgumentException("null permission");
            }
        if(this.permissions.contains(permission)) {
            return true;
            } else { // NOT CONTAINS
            return false;
            }
        }

    /** @return a cloned object from this instance */
    @Override
	public AclEntry clone() {
        return new AclEntry(this.principal,
                            (HashSet<String>)this.permissions.clone());
        }

    /** @return a String representing this object */
    @Override
	public String toString() {
        StringBuffer buf = new StringBuffer("AclEntry(");
        buf.append("PRINCIPAL:").append(this.principal);
        buf.append(", PERMISSIONS:").append(this.permissions);
        buf.append(")");
        return buf.toString();
        }
}
