/*
 * Builds a ModeFilterHostPrefix from CM content, taking the mode from the parent department and
 * the prefix from the string value of the child "hostPrefix". A CMException on either read falls
 * back to ModeFilterNoModesAvailable through the base class's getModeFilter.
 */
package com.dorvavia.siteengine.dispatcher.mode.filter;

import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.dispatcher.mode.ModeFilter;
import com.dorvavia.siteengine.dispatcher.mode.ModeFilterProvider;

import java.util.logging.Logger;

public class ModeFilterHostPrefixPolicy
    extends ModeFilterBasePolicy
    implements ModeFilterProvider
{
   	protected static Logger LOG = LogUtil.getLog();

    public ModeFilterHostPrefixPolicy() {
    }

    @Override
	protected ModeFilter getModeFilterInternal() throws CMException {
        String mode = getModeFromParent();
        
        String prefix = getHostPrefixPolicy().getValue();
        
        ModeFilterHostPrefix modeUrlTranslator = new ModeFilterHostPrefix(prefix, mode);
        
        return modeUrlTranslator;
    }

    public SingleValued getHostPrefixPolicy() throws CMException {
        // Returns the child policy itself; callers read its value.
        return (SingleValued) getChildPolicy("hostPrefix");
    }
}
