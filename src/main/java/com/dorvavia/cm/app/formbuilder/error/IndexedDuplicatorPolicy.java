/*
 * Keeps a persistent map from each duplicated element's own id to its position in the list. Each
 * entry is stored as a component named lookUpIndex[id] whose value is the position as text. The id
 * comes from the element child named by getIndexPolicyName, which must implement IndexedPolicy.
 * Adding, creating, cloning or renaming elements sets a dirty flag, and the lookup method rebuilds
 * the map first when that flag is set; prepare and pre-commit always rebuild it. Removing an
 * element deletes only that element's entry.
 */
package com.dorvavia.cm.app.formbuilder.error;

import com.dorvavia.cm.app.policy.DuplicatorPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PrepareResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexedDuplicatorPolicy extends DuplicatorPolicy {
    protected final static String CLASS = IndexedDuplicatorPolicy.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Subclasses can override this to key the index by another child, but that child must
     * implement IndexedPolicy or the casts in index building and removal fail.
     */
    protected String getIndexPolicyName() {
    	return "error";
    }

    /**
     * Set true by add, create, clone and rename, and cleared whenever the index is rebuilt or the
     * child policies are initialized. It is read and written only inside synchronized methods.
     */
    private boolean changedSinceIndexLastBuilt = false;
    
    public IndexedDuplicatorPolicy() {
    	defaultStartingCount = 0;
    }
    
    @Override
    protected void initSelf() {
    	super.initSelf();

		try {
			initChildPolicies();
		} catch (CMException e) {
			logger.logp(Level.WARNING, CLASS, "initSelf", "Unable initialize child policies", e);
		}
    }
    
    @Override
    protected synchronized void initChildPolicies() throws CMException {
    	super.initChildPolicies();
    	// Freshly initialized children are treated as matching the stored index, so the next
    	// lookup does not rebuild it.
    	setChangedSinceIndexLastBuilt(false);
    }

	private Map readLookUpIndexMaskFromContent() {
		
		Map index = new HashMap();
		
    	try {
			List duplicatorElements = getDuplicatorElements();
			int duplicatorIndex = 0;
			Iterator iter = duplicatorElements.iterator();
			while (iter.hasNext()) {
				DuplicatorPolicy.DuplicatorElement duplicatorElement = (DuplicatorPolicy.DuplicatorElement) iter.next();
				IndexedPolicy indexPolicy = (IndexedPolicy) duplicatorElement.getChildPolicy(getIndexPolicyName());
				Integer lookUpIndex = new Integer(indexPolicy.getIndex());
				String indexKey = getLookUpKey(lookUpIndex);
				String retrievedIndex = getComponent(indexKey);
				if (retrievedIndex != null) {
					index.put(indexKey, null);
				} else {
					logger.log(Level.WARNING, "Inconsistent duplicator index");
				}
				duplicatorIndex++;
			}
		} catch (CMException e) {
			logger.log(Level.WARNING, "Can't read duplicator index from content", e);
		}
		
    	setChangedSinceIndexLastBuilt(false);

    	return index;
    }

	private String getLookUpKey(Integer lookUpIndex) {
    	String indexKey = "lookUpIndex[" + lookUpIndex + "]";
		return indexKey;
	}
    
    public void preCommitSelf() throws CMException {
    	// Rebuilds on every commit, whatever the dirty flag says.
    	buildLookUpIndex();
    }

	/**
	 * Example: elements with ids 5, 17 and 3 in list order give lookUpIndex[5]=0,
	 * lookUpIndex[17]=1 and lookUpIndex[3]=2. If two elements share an id, the later position
	 * overwrites the earlier one in the map, so the last one wins. Keys whose id no longer occurs
	 * are not touched here.
	 */
	protected void buildLookUpIndex() throws CMException {
    	List duplicatorElements = getDuplicatorElements();
    	int duplicatorIndex = 0;

    	Map lookUpIndexMask = new HashMap();

    	// calculate the complete new mask first, then set all masks at once
    	Iterator iter = duplicatorElements.iterator();
    	while (iter.hasNext()) {
    		DuplicatorPolicy.DuplicatorElement duplicatorElement = (DuplicatorPolicy.DuplicatorElement) iter.next();
    		IndexedPolicy indexPolicy = (IndexedPolicy) duplicatorElement.getChildPolicy(getIndexPolicyName());

    		try {
    			Integer lookUpIndex = new Integer(indexPolicy.getIndex());
    			String lookUpKey = getLookUpKey(lookUpIndex);
    			lookUpIndexMask.put(lookUpKey, new Integer(duplicatorIndex));
    		} catch (NumberFormatException e) {
    		}
    		// The counter advances for every element, including any skipped by the catch, so it
    		// stays equal to the element's list position.
    		duplicatorIndex++;
    	}

		Set entrySet = lookUpIndexMask.entrySet();
		Iterator iter1 = entrySet.iterator();
		while (iter1.hasNext()) {
			Map.Entry entry = (Map.Entry) iter1.next();
			Integer duplicatorIndexInteger = (Integer) entry.getValue();
			String indexComponentName = (String) entry.getKey();
			
			if(duplicatorIndexInteger != null) {
				setComponent(indexComponentName, duplicatorIndexInteger.toString());
			}
		}
    	
    	setChangedSinceIndexLastBuilt(false);
	}

	/**
	 * Takes the id as text. With the example ids above, "17" reads lookUpIndex[17]="1" and returns
	 * getElementAt(1). An id with no entry gives null.
	 */
	public DuplicatorPolicy.DuplicatorElement getDuplicatorElementFromIndex(String errorIndex)
        throws CMException
    {
        rebuildIndexIfNeeded();

		String duplicatorIndex = getComponent("lookUpIndex[" + errorIndex + "]");
		if (duplicatorIndex != null) {
			try {
				// A stored position past the end of the list marks the entry as stale. The entry
				// is then cleared and null is returned, so the caller treats the id as absent.
				return getElementAt(Integer.parseInt(duplicatorIndex));
			} catch (IndexOutOfBoundsException e) {
				// index entry is out of date
				setComponent("lookUpIndex[" + errorIndex + "]", null);
				return null;
			}
		}
		return null;
	}

    /**
     * Locking this object keeps the flag check and the rebuild together, and buildLookUpIndex
     * clears the flag when it finishes.
     */
    private synchronized void rebuildIndexIfNeeded() throws CMException {
        // rebuild index if changed
        if (changedSinceIndexLastBuilt) {
            buildLookUpIndex();
        }
    }

    public synchronized boolean isChangedSinceIndexLastBuilt() {
		return changedSinceIndexLastBuilt;
	}

	public synchronized void setChangedSinceIndexLastBuilt(
			boolean changedSinceLastBuilt) {
		this.changedSinceIndexLastBuilt = changedSinceLastBuilt;
	}
	
	// -----------------------------------------------------------------
	// set up change index flag
	// -----------------------------------------------------------------
	
    /**
     * Add a duplicator child.
     */
	@Override
    protected DuplicatorElement addDuplicatorElement(int index)
        throws CMException
    {
		// New or moved elements have no entry, or a shifted position, until the next rebuild, so
		// the index is marked dirty.
		setChangedSinceIndexLastBuilt(true);
		return super.addDuplicatorElement(index);
    }
    
    /**
     * Clone a duplicator element.
     */
	@Override
    protected void cloneDuplicatorElement(DuplicatorElement element, int newIndex)
        throws CMException
    {
		super.cloneDuplicatorElement(element, newIndex);
		setChangedSinceIndexLastBuilt(true);
    }
	
	/**
     * Create a duplicator child. 
     */
	@Override
    protected DuplicatorElement createDuplicatorElement(int index, boolean keepData)
        throws CMException
    {
		setChangedSinceIndexLastBuilt(true);
		return super.createDuplicatorElement(index, keepData);
    }
	
	/**
     * Remove a duplicator child and its look up index entry.
     */
	@Override
    protected void removeDuplicatorElement(DuplicatorElement removedElement)
        throws CMException
    {
		// The id is read before the superclass removes the element. Only that id's entry is
		// deleted, and the dirty flag is left as it was.
		IndexedPolicy indexPolicy = (IndexedPolicy) removedElement.getChildPolicy(getIndexPolicyName());
		Integer lookUpIndex = new Integer(indexPolicy.getIndex());
		String indexKey = getLookUpKey(lookUpIndex);
		setComponent(indexKey, null);
		
		super.removeDuplicatorElement(removedElement);
    }

	/**
     * Rename a duplicator element.
     */
	@Override
	protected void renameDuplicatorElement(DuplicatorElement element, int newIndex)
			throws CMException {
		super.renameDuplicatorElement(element, newIndex);

		setChangedSinceIndexLastBuilt(true);
	}
	
    @Override
	public PrepareResult prepareSelf() throws CMException {
    	// Rebuilds unconditionally before the superclass prepares, so the stored entries follow
    	// the current element order.
    	buildLookUpIndex();
		return super.prepareSelf();
	}
}
