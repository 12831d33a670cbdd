/*
 * Turns a department's content list into one ModeFilterMulti: each referred content id is loaded
 * from the CM server, cast to ModeFilterProvider, and its filter appended in list order, which
 * becomes the precedence order of the result.
 */
package com.dorvavia.siteengine.dispatcher.mode.filter;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.DepartmentPolicy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.dispatcher.mode.ModeFilter;
import com.dorvavia.siteengine.dispatcher.mode.ModeFilterProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModeFilterFactoryFromDepartment
{
    protected static final Logger LOG = LogUtil.getLog();
	
	public ModeFilter createModeFilter(PolicyCMServer cmServer, DepartmentPolicy department) {
        ModeFilter modeFilter = null;
        
        // On any CMException the partly built list is dropped and the whole department gets
        // ModeFilterNoModesAvailable instead.
        try {
            ContentList modeUrlTranslatorIds = department.getContentList();
            
            ArrayList modeUrlTranslators = new ArrayList();
            
            Iterator iter = modeUrlTranslatorIds.getReferredContentIds().iterator();
            
            while (iter.hasNext()) {
                // Content that is not a ModeFilterProvider fails this cast, and the
                // ClassCastException is not caught here.
                ModeFilterProvider child = (ModeFilterProvider) cmServer.getPolicy((ContentId) iter.next());
                
                modeUrlTranslators.add(child.getModeFilter());
            }
            
            // An empty content list gives a ModeFilterMulti with no filters, which detects
            // nothing, returns null from rewriteUrlWithMode and leaves URLs unchanged in
            // rewriteUrlWithoutMode.
            modeFilter = new ModeFilterMulti(modeUrlTranslators);
        } catch (CMException e) {
        	LOG.log(Level.WARNING, "Couldn't create mode URL translator for " + 
                        department.getContentId() + ": " +
                        e.getMessage(), e);

            modeFilter = new ModeFilterNoModesAvailable();
        }
        
        return modeFilter;
    }
}
