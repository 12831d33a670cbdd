package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.app.util.PermissionGroup;
import com.dorvavia.cm.app.util.impl.PrincipalInfo;
import com.dorvavia.cm.app.util.impl.PrincipalInfoBuilder;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.OrchidModelImpl;
import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.UserServer;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps pending edits to one ACL's entries and owners in memory. storeAcl writes them and then
 * clears them.
 */
public class AclModel extends OrchidModelImpl {
    protected static final String CLASS = AclModel.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    
    protected UserServer userServer;
    /** Caller is the current logged in user */
    protected Caller caller;

    /** This is all the permissions we can ever set from this interface */
    private List<PermissionGroup> permissionGroups;
    
    /** The ACL is the ACL from the current content */
    private Acl acl;
    
    /** This is the parent chain of the acl file, from the parent to the root */
    private List<Acl> aclParentChain;

    /** These are all the principal entries that we have inherit from the ACL chain. */   
    private Map<String, AclEntry> inheritedPrincipalEntries;
    /** These are all the principal ids that we have inherit from the ACL chain. Used because they are ordered. */   
    private List<PrincipalId> inheritedPrincipalIds;
    
    /** Used to prepare only once */
    private boolean initialized = false;
    
    /**
     * addEntry and removeEntry keep this set and addedAclEntries disjoint for each principal, so
     * the last call wins.
     */
    private Set<PrincipalId> removedPrincipals;
    
    // Can contain principals from the ACL file AND principals that aren't in
    // the ACL (these are new). Use these to store data.
    // use addedAclEntries.values() to iterate the principals
    private Map<PrincipalId, AclEntry> addedAclEntries;
    
    /**
     * addOwner and removeOwner keep these two sets disjoint in the same way.
     */
    private Set<PrincipalId> removedOwners;
    private Set<PrincipalId> addedOwners;
        
    private PrincipalInfoBuilder pdh;

    public AclModel(List<PermissionGroup> permissionGroups,
            Acl acl,
            List<Acl> aclParentChain) {
        
        this.permissionGroups = permissionGroups;
        this.acl = acl;
        this.aclParentChain = aclParentChain;
        
        this.inheritedPrincipalIds = new ArrayList<PrincipalId>();
        this.inheritedPrincipalEntries = new HashMap<String, AclEntry>();

        this.removedPrincipals = new HashSet<PrincipalId>();
        this.addedAclEntries = new HashMap<PrincipalId, AclEntry>();

        this.removedOwners = new HashSet<PrincipalId>();
        this.addedOwners = new HashSet<PrincipalId>();        
    }
    
    /**
     * Runs only once. Until it runs, caller and pdh are null, so getPrincipalData throws
     * NullPointerException and storeAcl passes a null caller.
     */
    public void init(OrchidContext oc) {
        if (!initialized) {
            DorvaviaApplication application = DorvaviaApplication.getApplication(oc); 
            userServer = application.getUserServer();
            PolicyCMServer cmServer = application.getCMServer();
            caller = DorvaviaApplication.getCaller(oc);
            pdh = new PrincipalInfoBuilder(userServer, cmServer, caller.getUserId());
            
            // this really works on the acl so prepare as soon as we receive it.
            traverseAclChain();
            
            initialized = true;
        }
    }
    
    @SuppressWarnings("unchecked")
    private void traverseAclChain() {
        // walk the chain from its last element back to the first
        Map<String, PrincipalId> principalIdsMap = new HashMap<String, PrincipalId>();
        
        // inheritedPrincipalIds holds each principal in the order it first appears on this
        // backward walk. Permissions are merged as a union, so the order does not change them.
        for (int i = aclParentChain.size() - 1; i >= 0; i--) {
            Acl acl = aclParentChain.get(i);
            // Shown in the log when getAclId itself throws.
            String aclId = "unknown";
            
            // A RemoteException drops the rest of this ACL's entries only. Entries already merged
            // stay, and the walk continues with the next ACL.
            try {
                aclId = acl.getAclId().toString();
                
                Iterator<AclEntry> aclEntries = acl.entries();

                while(aclEntries.hasNext()) {
                    AclEntry entry = aclEntries.next();
                    PrincipalId id = entry.getPrincipalId();

                    // Deduplicated by principal id string, not by PrincipalId object equality.
                    if (!principalIdsMap.containsKey(id.getPrincipalIdString())) {
                        this.inheritedPrincipalIds.add(id);
                        principalIdsMap.put(id.getPrincipalIdString(), id);
                    }

                    AclEntry inheritedEntry = inheritedPrincipalEntries.get(id.getPrincipalIdString());

                    if (inheritedEntry == null) {
                        // A fresh entry is filled in, so merging never changes the entries inside
                        // the chain's ACLs.
                        AclEntry newEntry = new AclEntry(id);
                        mergeAclEntries(newEntry, entry);
                        inheritedPrincipalEntries.put(id.getPrincipalIdString(), newEntry);
                    } else {
                        mergeAclEntries(inheritedEntry, entry);                        
                    }
                }
                
            } catch(RemoteException re) {
                logger.logp(Level.WARNING, CLASS, "findPrinicpalIdsInChain", "Could not get entries for acl with id " + aclId, re);
            }
        }
    }

    /**
     * Note, this modifies mergeInto.
     */
    private void mergeAclEntries(AclEntry mergeInto, AclEntry mergeFrom) {
        // Only adds permissions. Nothing already in mergeInto is removed.
        Iterator<String> permissions = mergeFrom.permissions();
        while (permissions.hasNext()) {
            String permission = permissions.next();
            mergeInto.addPermission(permission);
        }
    }
    
    public Acl getAcl() {
        return acl;
    }

    /** 
     * Returns an aclentry for a specified principal. Remember that these acl entries 
     * can be copies, so they should only be used to extract information, but not store.
     * use addEntry or removeEntry to alter the entries.
     */
    public AclEntry getAclEntry(PrincipalId id) {
        // Both a missing ACL and a remote failure give null.
        if (acl != null) {
            try {
                return acl.getEntry(id);
            } catch(RemoteException re) {
                logger.logp(Level.WARNING, CLASS, "getAclEntry", "Could not get acl entry for principal" + id, re);
                return null;  
            }
        } else {
            return null;
        }
    }
    
   
    /** 
     * Returns an aclentry that specifies permissions that are inherited from the acls parents.
     * These should always be returned as non editable. 
     */
    public AclEntry getInheritedAclEntry(PrincipalId id) {
        return this.inheritedPrincipalEntries.get(id.getPrincipalIdString());
    }

    public Iterator<PrincipalId> getInheritedPrincipalIds() {
        return inheritedPrincipalIds.iterator();
    }

    public List<PermissionGroup> getPermissionGroups() {
        return permissionGroups;
    }

    // remove from removedPrincipals if it is there and add to addedAclEntries
    public void addEntry(AclEntry entry) {
        addedAclEntries.put(entry.getPrincipalId(), entry);
        removedPrincipals.remove(entry.getPrincipalId());
    }

    // remove from addedAclEntries if it is there and add to removedPrincipals   
    public void removeEntry(PrincipalId id) {
        removedPrincipals.add(id);
        addedAclEntries.remove(id);
    }
    
    public void addOwner(PrincipalId id) {
        addedOwners.add(id);
        removedOwners.remove(id);
    }
    
    public void removeOwner(PrincipalId id) {
        removedOwners.add(id);
        addedOwners.remove(id);
    }
    
    public Iterator<PrincipalId> getPrincipalIdsInAcl() {
        
        ArrayList<PrincipalId> principalIds = new ArrayList<PrincipalId>();
        try {
            // With no ACL, returns an empty iterator, without the pending additions.
            if (getAcl() == null) {
                return principalIds.iterator();
            }
            
            Iterator<AclEntry> entries = getAcl().entries();
            while(entries.hasNext()) {
                AclEntry entry = entries.next();
                
                // Principals that are pending removal are hidden. Pending additions are appended
                // after the stored entries.
                if (!removedPrincipals.contains(entry.getPrincipalId())
                        && !addedAclEntries.containsKey(entry.getPrincipalId())) {
                    principalIds.add(entry.getPrincipalId());
                }
            }
        } catch (RemoteException re) {
            logger.logp(Level.WARNING, CLASS, "getPrincipalIdsInAcl", "Could not get ACL entries", re); 
        }
        
        // add principals that isnt included in the ACL as well
        for (AclEntry entry : addedAclEntries.values()) {
            principalIds.add(entry.getPrincipalId());
        }

        return principalIds.iterator();
    }
    
    public Iterator<PrincipalId> getOwnersOfAcl() {
        
        ArrayList<PrincipalId> ownerIds = new ArrayList<PrincipalId>();
        try {
            if (getAcl() == null) {
                return ownerIds.iterator();
            }
            
            Iterator<PrincipalId> owners = getAcl().owners();
            while(owners.hasNext()) {
                PrincipalId owner = owners.next();
                if (!removedOwners.contains(owner))
                    ownerIds.add(owner);
            }
        } catch (RemoteException re) {
            logger.logp(Level.WARNING, CLASS, "getOwnersOfAcl", "Could not get ACL entries", re); 
        }
        
        // add owners that isnt included in the ACL as well
        ownerIds.addAll(addedOwners);

        return ownerIds.iterator();
    }
    
    public PrincipalId getFirstOwnerOfAcl() {
        if (getAcl() == null) {
            return null;
        }
        
        try {
            // Reads the stored ACL, so pending owner changes are not reflected.
            return acl.getFirstOwnerId();
        }
        catch (RemoteException re) {
            logger.logp(Level.WARNING, CLASS, "getFirstOwnerOfAcl", "Could not get first owner of acl", re);
            return null;
        }
    }

    /**
     * Needs init to have created pdh.
     */
    public PrincipalInfo getPrincipalData(PrincipalId id) {
        return pdh.getPrincipalInfo(id);
    }
    
    

    public void storeAcl() throws CMException {
        Acl acl = getAcl();
        
        // With no ACL, nothing is written and all pending changes are kept.
        if (acl == null) {
            return;
        }
        
        try {
            // Order: remove owners, add owners, remove entries, add entries. Each set is cleared
            // only after all its calls succeed. If a call throws, the sets already cleared stay
            // written, and the failing set and later sets keep their changes for another try.
            for (PrincipalId id : removedOwners) {
                acl.removeOwner(id, caller);
            }
            removedOwners.clear();
            
            for (PrincipalId id : addedOwners) {
                acl.addOwner(id, caller);
            }
            addedOwners.clear();

            for (PrincipalId id : removedPrincipals) {
                acl.removeEntry(id, caller);
            }
            removedPrincipals.clear();

            for (AclEntry entry : addedAclEntries.values()) {
                acl.addEntry(entry, caller);
            }
            addedAclEntries.clear();
            
        } catch(InvalidSessionKeyException iske) {
            logger.logp(Level.WARNING, CLASS, "storeAcl", "Could not store acl", iske);
            throw new CMException(iske);
        } catch(PermissionDeniedException pde) {
            logger.logp(Level.WARNING, CLASS, "storeAcl", "Could not store acl", pde);
            // Permission denial carries its own message key. The other failures are wrapped as
            // they are.
            throw new CMException("cm.widget.Acl.notEditPermission", pde);
        } catch(RemoteException re) {
            logger.logp(Level.WARNING, CLASS, "storeAcl", "Could not store acl", re);
            throw new CMException(re);
        }
    }
}
