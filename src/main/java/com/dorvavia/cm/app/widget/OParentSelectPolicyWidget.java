/*
 * Content reference select for a content's parent. After the normal setup it preselects the
 * content id stored as "insertParent" in the content session, but only when the policy holds no
 * reference yet.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.policy.ContentReferencePolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class OParentSelectPolicyWidget
    extends OContentReferenceSelectPolicyWidget
{
    protected static final String CLASS =
        OParentSelectPolicyWidget.class.getName();
    
    protected static final Logger logger =
        Logger.getLogger(CLASS);

    @Override
    public void initSelf(OrchidContext oc)
    	throws OrchidException
    {
        // The parent setup runs first and provides the model used below.
        super.initSelf(oc);
        ContentReferencePolicy policy = (ContentReferencePolicy) getPolicy();

        try {
            ContentId insertParent =
                ContentSessionUtil.getValueAsContentId("insertParent", getContentSession());

            // A stored reference always wins: for a new content with no reference and an
            // insertParent of X, X is selected; if a reference exists, the session value is
            // ignored.
            if (policy.getReference() == null && insertParent != null) {
                model.setSelectedContentId(insertParent);
            }
        }
        catch (CMException cme) {
            // A CMException from reading the session value goes to handleError, and nothing is
            // preselected.
            handleError(cme, oc);
        }
    }

    @Override
    protected ContentReferencePolicy getContentReferencePolicy()
    {
        try {
            // On a policy of another class, a warning naming both classes is logged and null is
            // returned.
            return (ContentReferencePolicy) getPolicy();    
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getContentReferencePolicy",
                    "Wrong policy class, got " + getPolicy().getClass().getName() +
                        " expected " + ContentReferencePolicy.class.getName(),
                    cce);
            
            return null;
        }
    }
}
