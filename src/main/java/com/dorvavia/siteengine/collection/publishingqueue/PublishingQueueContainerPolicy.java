package com.dorvavia.siteengine.collection.publishingqueue;

import com.dorvavia.cm.app.policy.ContentListModelPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentListAware;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.EmptyAware;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelType;
import com.dorvavia.siteengine.collection.publishingqueue.iterator.ContentListIteratorProvider;
import com.dorvavia.siteengine.collection.publishingqueue.iterator.ContentListUsingIteratorProviderDecorator;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exposes the content list of the top policy, optionally wrapped so that its list iterator comes
 * from a selected iterator child policy. It also reports emptiness from the size of that list.
 */
public class PublishingQueueContainerPolicy extends ContentListModelPolicy implements EmptyAware
{
    protected static final String CLASS = PublishingQueueContainerPolicy.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    protected String contentListDefinition = "default";

    // Use the name of this policy as the content list definition name
    boolean usePolicyName = false;

    @Override

    protected void initSelf()
    {
        // Parameters are applied in order, so an explicit contentListName overrides the policy
        // name. For example, with usePolicyNameAsContentListName true and a policy named "pq", the
        // result is "pq", but adding contentListName "x" gives "x". With neither set, it stays
        // "default".
        usePolicyName = PolicyUtil.getParameterAsBoolean("usePolicyNameAsContentListName", false, this);

        if(usePolicyName) {
            contentListDefinition = getPolicyName();
        }

        contentListDefinition = PolicyUtil.getParameter("contentListName", contentListDefinition, this);
    }

    /**
     *
     * @return the content list of the top policy, wrapped so that its list iterator
     * 		comes from the selected iterator provider if there is one.
     */
    @Override

    public ContentList getContentList() throws CMException {
        // The list always comes from the top policy, which must implement ContentListAware or the
        // cast fails.
        ContentList contentList = ((ContentListAware) getTopPolicy()).getContentList();

        ContentListIteratorProvider listIteratorProvider = getIteratorProvider(contentList);

        // Without a selected iterator, the list is returned unwrapped.
        if(listIteratorProvider != null) {
            return new ContentListUsingIteratorProviderDecorator(contentList, listIteratorProvider);
        } else {
            return contentList;
        }


    }

    private ContentListIteratorProvider getIteratorProvider(ContentList contentList) {
        try {
            // The provider comes from the "iterator/selected" child. On CMException a warning is
            // logged and null is returned, which means no wrapping.
            ContentListIteratorProvider iteratorProvider = (ContentListIteratorProvider) getChildPolicy("iterator/selected");
            return iteratorProvider;
        }
        catch (CMException e) {
            logger.log(Level.WARNING, "Unable to get selected iterator", e);
            return null;
        }
    }

    /**
     * The top policy is looked up on first use and reused after that.
     */
    private Policy topPolicy;

    private Policy getTopPolicy() throws CMException
    {
        if(topPolicy == null)
        {
            topPolicy = PolicyUtil.getTopPolicy(this);
        }
        return topPolicy;
    }

    public void moveData(String policyName) throws CMException
    {
        // don't do anything
    }

    public static ModelType getModelType(ModelDomain domain) {
        return null;
    }

    public boolean isEmpty() throws CMException {
        // The size comes from the list returned by getContentList, so it is the top policy's list.
        return getContentList().size() <= 0;
    }
}
