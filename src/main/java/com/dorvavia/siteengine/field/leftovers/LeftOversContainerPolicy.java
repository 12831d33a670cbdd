/*
 * Gathers the content ids from the top policy's content lists that have no matching child policy,
 * exposes them as one read-only list, and can empty those lists. getLeftOvers builds the ids
 * lazily from the list names registered on the grandparent policy and records each list it read.
 * cleanUpLeftOvers empties the recorded lists and drops the cached ids, so the next read rebuilds
 * them.
 */
package com.dorvavia.siteengine.field.leftovers;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentListAware;
import com.dorvavia.cm.client.MultipleContentListAware;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListSimple;
import com.dorvavia.cm.collections.ContentListUtil;
import com.dorvavia.cm.policy.ContentListWrapperUtil;
import com.dorvavia.cm.policy.EmptyAware;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class LeftOversContainerPolicy extends PolicyImplBase implements EmptyAware, ContentListAware {

	final protected static String CLASS = LeftOversContainerPolicy.class.getName();

	final protected static Logger logger = Logger.getLogger(CLASS);
	
	protected String contentListDefinition = "default";

    boolean usePolicyName = false;

	private ArrayList leftOvers;

	private HashMap leftOverContentLists;
    
    /**
     * An explicit contentListName parameter overrides both the "default" value and the policy name
     * chosen through usePolicyNameAsContentListName.
     */
    protected void initSelf () {
        usePolicyName = PolicyUtil.getParameterAsBoolean("usePolicyNameAsContentListName", false, this);
        if (usePolicyName) {
            contentListDefinition = getPolicyName();
        }

        contentListDefinition = PolicyUtil.getParameter("contentListName", contentListDefinition, this);
    }

    public ContentList getContentList () throws CMException {
    	return getLeftOvers();
	}

    public void moveData (String policyName) throws CMException {

    }

    public static ModelType getModelType(ModelDomain domain)
    {
        return null;
    }

    public boolean isEmpty () throws CMException {
    	// Calling getContentList triggers the lazy build, so the first emptiness check also fills
    	// the cache.
    	return getContentList().size() <= 0;
    }
    
    public ContentList getLeftOvers() throws CMException {
    	// Null means the ids are not built yet or were cleared by cleanUpLeftOvers; the id list
    	// and the map of lists are recreated together so they stay in step.
    	if (leftOvers == null) {
    		String [] registeredContentListNames = 
    			ContentListWrapperUtil.getRegisteredContentListNames(getContentListPolicy());

    		Policy topPolicy = PolicyUtil.getTopPolicy(this);

    		String policyName = getContentListPolicy().getPolicyName();
    		
    		leftOvers = new ArrayList();
    		leftOverContentLists = new HashMap();

    		for (int i = 0; i < registeredContentListNames.length; i++) {
    			String contentListName = registeredContentListNames[i];

    			addLeftOvers(topPolicy, policyName, contentListName, leftOvers);
    		}
    	}

    	return ContentListUtil.unmodifiableContentList(new ContentListSimple(leftOvers));
    }

	/**
	 * The registered content lists live on the grandparent policy, two levels above this one.
	 */
	private Policy getContentListPolicy() throws CMException {
		return getParentPolicy().getParentPolicy();
	}

	private void addLeftOvers(Policy topPolicy,
			String policyName, String contentListName, List leftOvers) throws CMException {

		// Only names starting with the grandparent's policy name count, e.g. "body" matches both
		// "body" and "body2". A name with a child policy on the top policy is still in use and is
		// skipped, as are all names when the top policy is not MultipleContentListAware.
		if (contentListName.startsWith(policyName)) {
			
			if (topPolicy.getChildPolicy(contentListName) == null) {

				if (topPolicy instanceof MultipleContentListAware) {
					ContentList contentList = 
						((MultipleContentListAware)topPolicy).getContentList(contentListName);

					addLeftOvers(leftOvers, contentList);
				}
			}
		}
	}

	private void addLeftOvers(List leftOvers,
			ContentList contentList) throws CMException {

		leftOverContentLists.put(contentList, contentList);
		
		for (int i = 0; i < contentList.size(); i++) {

			ContentReference entry = contentList.getEntry(i);

			ContentId contentId = entry.getReferredContentId();

			leftOvers.add(contentId);
		}
	}

	public void cleanUpLeftOvers() throws CMException {
		getLeftOvers();

		Iterator iter = leftOverContentLists.keySet().iterator();

		while (iter.hasNext()) {
			ContentList contentList = (ContentList) iter.next();

			try {
				removeAll(contentList);
			} catch (UnsupportedOperationException e) {
				// ignore, try to remove the rest
			}
		}
		
		leftOvers = null;
	}

	private void removeAll(ContentList contentList) throws CMException {
		// Removing from the last index down keeps the pending indices valid: size 3 removes 2, 1
		// and then 0, whereas ascending removal would shift entries and skip some.
		for (int i = contentList.size() - 1; i >= 0; i--) {
			contentList.remove(i);
		}
	}
}
