/*
 * Builds a ModeFilterPathPrefix from CM content, reading the mode from the parent department and
 * the prefix from the child "pathPrefix". A CMException during either read makes the base class
 * return ModeFilterNoModesAvailable instead.
 */
package com.dorvavia.siteengine.dispatcher.mode.filter;

import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.dispatcher.mode.ModeFilter;
import com.dorvavia.siteengine.dispatcher.mode.ModeFilterProvider;

import java.util.logging.Logger;

public class ModeFilterPathPrefixPolicy
    extends ModeFilterBasePolicy
    implements ModeFilterProvider
{
   	protected static Logger LOG = LogUtil.getLog();

    public ModeFilterPathPrefixPolicy() {
    }

    @Override
	protected ModeFilter getModeFilterInternal() throws CMException {
        String mode = getModeFromParent();

        String prefix = getPathPrefixPolicy().getValue();

        return new ModeFilterPathPrefix(prefix, mode);
    }

    public SingleValued getPathPrefixPolicy() throws CMException {
        // Returns the child policy; its value is the prefix, with or without a leading slash.
        return (SingleValued) getChildPolicy("pathPrefix");
    }
}
