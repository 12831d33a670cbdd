/*
 * Lets a user pick a site for a policy field through an OSiteSelect child that initSelf creates.
 * initValueFromPolicy preselects the site id stored in the policy, or else one taken from the
 * session's user data. storeSelf writes the selected content id back to the policy. Both methods
 * use the selector, so initSelf must run before either of them.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.widget.impl.OSiteSelect;
import com.dorvavia.cm.app.policy.SiteSelectPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.util.SiteUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;

@PublicApi
public class OSiteSelectPolicyWidget extends OFieldPolicyWidget implements Editor, Viewer {

    private OSiteSelect siteSelector;

    public void initSelf(OrchidContext oc) throws OrchidException {
        siteSelector = new OSiteSelect();
        addAndInitChild(oc, siteSelector);
    }

    public void initValueFromPolicy() throws CMException {
        ContentId siteId = getSiteSelectPolicy().getSiteId();

        // preselect the value from userData, if there is none selected.
        // (if this is not the policy attached to the user data)
        
        if (siteId == null && !(getPolicy().getContent() instanceof UserData)) {
            UserData userData = getContentSession().getUserData();
            siteId = SiteUtil.getSiteId(userData);
        }
        
        // When neither the policy nor the user data yields an id, the selector's current choice is
        // left unchanged.
        if (siteId != null) {
            siteSelector.getContentSelect().setSelectedContentId(siteId);
        }
    }

    public void storeSelf() throws CMException {
        // The selected id is written as returned, with no null check, so it replaces any stored
        // site id.
        getSiteSelectPolicy().setSiteId(siteSelector.getContentSelect().getSelectedContentId());
    }
    
    /**
     * Logs a warning and returns null, rather than throwing, when the policy is not a
     * SiteSelectPolicy.
     */
    protected SiteSelectPolicy getSiteSelectPolicy() {
        try {
            return (SiteSelectPolicy) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getSiteSelectPolicy",
                    "Wrong policy class, got " + getPolicy().getClass().getName() +
                    " expected " + SiteSelectPolicy.class.getName(), cce);

            return null;
        }
    }

}
