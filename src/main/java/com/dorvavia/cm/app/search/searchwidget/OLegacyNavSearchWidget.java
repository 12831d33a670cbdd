/*
 * cancelInit returns true when the system configuration's showLegacyNavSearch flag is off, and
 * false when it is on.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.util.InitControl;
import com.dorvavia.cm.app.util.impl.SystemConfig;
import com.dorvavia.cm.app.widget.OTopPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;

/**
 * Top policy widget that cancels its initialization unless the system
 * configuration enables the legacy navigation search.
 */
public class OLegacyNavSearchWidget extends OTopPolicyWidget implements InitControl {

    /**
     * If reading the system configuration fails, a warning is logged and true is returned, the
     * same result as a disabled flag.
     */
    public boolean cancelInit(PolicyWidget parent) {
        try {
            SystemConfig systemConfig = DorvaviaApplication.getSystemConfig(getPolicy().getCMServer());
            
            return !systemConfig.showLegacyNavSearch();
        } catch (CMException cme) {
            logger.warning("Unable to initialize legacy navigation: " + cme);
            
            return true;
        }
    }
    
}
