package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Logger;

/**
 * A ContentListAware policy with a customizable content list name.
 *      
 * This allows a policy to use one of several content lists
 * on the underlying content.
 */
@PublicApi
public class CustomContentListAwarePolicy extends ContentListAwarePolicy {
    protected static final String CLASS = CustomContentListAwarePolicy.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /** The content list to use, taken in this order from:
     * 
     * 1. Parameter contentListName in policy definition
     * 2. Parameter contentListGroup in policy definition
     * 3. The policy's name 
     **/
    protected String contentListName;
    
    @Override
    protected void initSelf() {
        super.initSelf();
        
        // The inner lookup supplies the fallback: contentListGroup if set, otherwise the policy
        // name. contentListName overrides both.
        contentListName =
            PolicyUtil.getParameter("contentListName",
                PolicyUtil.getParameter("contentListGroup", getPolicyName(), this), this);
    }

    @Override
    public ContentList getContentList() throws CMException {
        Content content = getContent();
        
        // Uses the name resolved in initSelf; it is not looked up again here.
        return content.getContentList(contentListName);
    }
    
}
