/*
 * Shared base for the CM-backed filter providers: getModeFilter delegates to the subclass's
 * getModeFilterInternal and turns a CMException into a logged warning plus a
 * ModeFilterNoModesAvailable, so that exception from one item does not reach the caller.
 */
package com.dorvavia.siteengine.dispatcher.mode.filter;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.dispatcher.mode.ModeFilter;
import com.dorvavia.siteengine.dispatcher.mode.ModeFilterProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ModeFilterBasePolicy extends ContentPolicy implements ModeFilterProvider {

    protected static final Logger LOG = LogUtil.getLog();

    public String getModeFromParent() throws CMException {
        // The security parent must be a ModeDepartmentPolicy; any other policy type fails this
        // cast with a ClassCastException, which getModeFilter does not catch.
        ModeDepartmentPolicy parent = (ModeDepartmentPolicy) getCMServer()
                .getPolicy(getSecurityParentId());
        return parent.getMode();
    }

    public ModeFilter getModeFilter() {
        ModeFilter modeFilter;
        try {
            modeFilter = getModeFilterInternal();
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Couldn't create mode URL translator for "
                    + getContentId() + ": " + e.getMessage(), e);

            modeFilter = new ModeFilterNoModesAvailable();
        }
        return modeFilter;
    }

    protected abstract ModeFilter getModeFilterInternal() throws CMException;
}
