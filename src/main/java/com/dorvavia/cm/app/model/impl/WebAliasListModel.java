package com.dorvavia.cm.app.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.policy.WebAliasEditorPolicy;
import com.dorvavia.cm.app.policy.WebAliasException;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.ListEntry;
import com.dorvavia.orchid.model.ListModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * List of alias entries kept sorted by alias. Aliases removed through this model are remembered so
 * they can be passed to the policy when storing.
 */
public class WebAliasListModel extends ListModel {

    private static final Logger LOGGER = Logger
            .getLogger(WebAliasListModel.class.getName());

    private boolean _editMode;

    private boolean _showDest;

    private PolicyCMServer _cmServer;

    /**
     * Only added to and never cleared here, so removals from earlier edits stay in the set.
     */
    private HashSet<String> removedEntries = new HashSet<String>();

    /**
     * Method to load model entries into web alias list.  
     * 
     * @param policy
     * 	the web alias policy to load from
     * @param editMode
     * 	enables selectable items 
     * @throws CMException
     * 	if accessing cm db fails 
     */
    public void loadWebAliasEntries(WebAliasEditorPolicy policy, boolean editMode)
            throws CMException {
        _editMode = editMode;
        _cmServer = policy.getCMServer();
        // All destinations differ here, so labels show them.
        _showDest = true;

        Map<?, ?> aliasMap = policy.getAllAliases();
        List<String> aliases = new LinkedList<String>();
        for (Object o : aliasMap.keySet()) {
            aliases.add((String) o);
        }
        // The natural String order matches WebAliasListEntry.compareTo, which lets insertEntry
        // keep the list sorted.
        Collections.sort(aliases);
        
        for (String alias : aliases) {
            addEntry(new WebAliasListEntry(alias, aliasMap.get(alias), _editMode, _showDest,
                    _cmServer));
        }
    }

    /**
     * Loads the aliases referring to a specific destination content item.
     * 
     * @param policy
     * @param editMode
     * @param referringTo
     *  ContentId to lookup referring aliases for. Can be ContentId or
     *  VersionedContentId.  
     * @throws CMException
     */
    public void loadWebAliasEntries(WebAliasEditorPolicy policy, boolean editMode, ContentId referringTo)
            throws CMException {
    	// Reduced to an unversioned id so it equals the unversioned destId stored in the entries,
    	// as compared when storing.
    	if (referringTo instanceof VersionedContentId) {
    		referringTo = referringTo
                    .getContentId();
    	}
        _editMode = editMode;
        _cmServer = policy.getCMServer();
        // Every entry shares one destination, so labels show the alias only.
        _showDest = false;

        List<String> aliases = new LinkedList<String>();
        for (Object o : policy.getAliases(referringTo)) {
            aliases.add((String) o);
        }
        Collections.sort(aliases);
        for (String alias : aliases) {
            addEntry(new WebAliasListEntry(alias, referringTo, _editMode, _showDest,
                    _cmServer));
        }
    } 

    /**
     * Stores all changes to aliases of list model to db.    
     * @param policy
     * 	The policy to store changes to
     * @throws CMException
     * 	if accessing db fails
     */
    public void storeWebAliasEntries(WebAliasEditorPolicy policy) throws CMException { 
        Map<String, Object> aliasMap = new HashMap<String, Object>();  
        Iterator<?> iter = entries.iterator();
        while (iter.hasNext()) {
            WebAliasListEntry entry = (WebAliasListEntry) iter.next();
            Object destination = entry.getDestination();
            // Entries without a destination are left out of the map handed to the policy.
            if (destination != null) {
                LOGGER.fine("alias: " + entry.getAlias() + " destination: " + destination);
                // If two entries carry the same alias, the later one in list order wins.
                aliasMap.put(entry.getAlias(), destination);
            } else {
                LOGGER.warning("Alias: " + entry.getAlias() + " points to null");
            }
        }
        policy.setAllAliases(aliasMap);
    }
    
    /**
     * Stores all changes to aliases of list model to db for
     * a specific destination content item.
     * 
     * @param policy
     *  Policy to store changes to
     * @param referringTo
     *  Specific ContentId or VersionedContentId to store
     *  referring aliases for.
     * @throws CMException
     * 	if accessing db fails
     * @throws WebAliasException 
     */
    public void storeWebAliasEntries(WebAliasEditorPolicy policy, ContentId referringTo) throws CMException, WebAliasException { 
    	if (referringTo instanceof VersionedContentId) {
    		referringTo = referringTo
                    .getContentId();
    	}    	
    	Set<String> aliasSet = new HashSet<String>();
        Iterator<?> iter = entries.iterator();
        while (iter.hasNext()) {
            WebAliasListEntry entry = (WebAliasListEntry) iter.next();
            Object destination = entry.getDestination();
            // Entries pointing to any other destination are also left out, and are logged with the
            // same warning.
            if (destination != null && referringTo.equals(destination)) {
                LOGGER.fine("alias: " + entry.getAlias() + " destination: " + destination);
                aliasSet.add(entry.getAlias());
            } else { 
                LOGGER.warning("Alias: " 
                		+ entry.getAlias() + " points to null");
            }
        } 
        // removedEntries is passed along so the policy can drop aliases taken out of the list.
        policy.setAliases(aliasSet, removedEntries,referringTo);
    }

    /**
     * Set or update an alias for a destination.
     * 
     * @param alias
     *  Alias string.
     * @param destination
     *  Content id or url of destination item. This value can be a String (url),
     *  a ContentId or a VersionedContentId.
     * @throws CMException
     */
    public void setAlias(String alias, Object destination) throws CMException {
        LOGGER.fine(" alias: " + alias + " destination: " + destination);
        // Entries are looked up by value, and the value is the alias.
        WebAliasListEntry entry = (WebAliasListEntry) this.getEntry(alias);
        if (entry != null) {
            // Set new destination
            entry.setDestination(destination);
        } else {
            // Create a new alias entry and insert into sorted position
            insertEntry(new WebAliasListEntry(alias, destination, _editMode, _showDest, _cmServer));
        }
    }
    
    @Override
    public void removeEntry(ListEntry entry) {
        // Routed through removeAlias so the removal is recorded for storing.
        if (entry instanceof WebAliasListEntry) {
            removeAlias(((WebAliasListEntry) entry).getAlias());
        } else {
            super.removeEntry(entry);
        }
    }

    /**
     * Delete a destination from the list.
     * 
     * @param alias
     *  Alias string.
     */
    public void removeAlias (String alias) {
        LOGGER.fine("alias: " + alias);
        WebAliasListEntry entry = (WebAliasListEntry) this.getEntry(alias);
        if (entry != null) {
            // Calls the superclass directly; calling this.removeEntry would recurse back into
            // removeAlias.
            super.removeEntry(entry);
            // Recorded only when the alias was actually in the list.
            this.removedEntries.add(alias);
        }
    }

    /**
     * Insert ListEntry into sorted list.
     * 
     * @param listEntry
     *  To insert into list.
     */
    protected void insertEntry(WebAliasListEntry listEntry) {
        // Inserts before the first greater alias, so equal aliases go after existing ones. For
        // example, inserting "b" into [a, c] puts it at index 1.
        for (int i = 0; i < entries.size(); i++) {
            WebAliasListEntry entry = (WebAliasListEntry) entries.get(i);
            if (listEntry.compareTo(entry) < 0) {
                this.addEntry(listEntry, i);
                return;
            }
        }
        this.addEntry(listEntry);
    } 

    /**
     * Enable/disable edit mode for list entries
     * 
     * @param editMode
     */
    public void setEditMode(boolean editMode) {
        // Kept so entries created later by setAlias get the same selectability.
        _editMode = editMode;
        for (int i = 0; i < entries.size(); i++) {
            WebAliasListEntry entry = (WebAliasListEntry) entries.get(i);
            entry.setSelectable(editMode);
        }
    }

    @Override
    public boolean needRefresh() {
        // Content changes only through the methods of this class, so no refresh is requested.
        return false;
    }

    @Override
    public void updateEntries() {
    }

    @Override
    public void init(OrchidContext orchidContext) {
    }
}
