/*
 * Builds a thin manager from configuration: the constructor picks the locale configuration and the
 * remote support out of the dependency array by type, then hands them, with the "maxAge" and
 * "maxGroups" settings, to the inherited init.
 */
package com.dorvavia.statistics.thinclient.impl;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.util.ConfigUtil;
import com.dorvavia.statistics.impl.PEARLocaleConfig;

import java.util.logging.Logger;

/**
 * A ThinManager implementation configured from PEAR configuration and dependencies.
 */
public class PEARThinManagerImpl extends ThinManagerImpl {

    protected final static String CLASS = 
        PEARThinManagerImpl.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    public PEARThinManagerImpl(ConfigRead config, Object[] dependencies)
    {        
        PEARLocaleConfig localeConfig = (PEARLocaleConfig) ConfigUtil.findDependencyOfType(PEARLocaleConfig.class,
        		dependencies);
        ThinRemoteSupport thinRemoteSupport = (ThinRemoteSupport) ConfigUtil.findDependencyOfType(ThinRemoteSupport.class,
                dependencies);
        // The calendar comes from the locale configuration, so that dependency must be present
        // before init can run.
        init(thinRemoteSupport, 
                config.getLong("maxAge"),
                config.getInt("maxGroups"),
                localeConfig.getCalendar());
    }
}
