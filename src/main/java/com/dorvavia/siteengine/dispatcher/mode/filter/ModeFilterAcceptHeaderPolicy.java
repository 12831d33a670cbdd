/*
 * Builds a ModeFilterAcceptHeader from CM content: the mode comes from the parent department and
 * the header value from the child "acceptHeader". A CMException on either read is handled by the
 * base class, which then yields ModeFilterNoModesAvailable.
 */
package com.dorvavia.siteengine.dispatcher.mode.filter;

import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.dispatcher.mode.ModeFilter;
import com.dorvavia.siteengine.dispatcher.mode.ModeFilterProvider;

import java.util.logging.Logger;

/**
 * Creates a ModeFilterAcceptHeader based on content in CM.
 */
public class ModeFilterAcceptHeaderPolicy extends ModeFilterBasePolicy implements ModeFilterProvider {

    protected static Logger LOG = LogUtil.getLog();

    @Override
    protected ModeFilter getModeFilterInternal() throws CMException {
        String mode = getModeFromParent();

        String acceptHeader = getHostPrefixPolicy();

        return new ModeFilterAcceptHeader(acceptHeader, mode);
    }

    /**
     * Returns the plain string value of the "acceptHeader" child.
     */
    public String getHostPrefixPolicy() throws CMException {
        return ((SingleValued) getChildPolicy("acceptHeader")).getValue();
    }
}
