/*
 * Supplies the time that the inherited time-state check judges content against. It uses a preview
 * time stored on the current thread when there is one, and otherwise the current time.
 */
package com.dorvavia.cm.app.util;

import com.dorvavia.cm.app.util.impl.PreviewUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.client.filter.SingleThreadedFilter;
import com.dorvavia.cm.client.filter.TimeStateFilter;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class PreviewTimeStateFilter extends TimeStateFilter implements SingleThreadedFilter
{
    private static final String CLASS = PreviewTimeStateFilter.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);
    
    protected Map userIdToContentId = new HashMap();
    protected Date filterTime;
    
    @Override
    public Object clone() {
        // Returns a fresh instance rather than a copy, so the clone starts with an empty
        // userIdToContentId map and a null filterTime.
        return new PreviewTimeStateFilter();
    }

	@Override
    protected Date getFilterTime(ReadOnlyCMServer readOnlyCMServer) throws CMException
    {
        String methodName = "getFilterTime";
        
        Date retVal = PreviewUtil.getPreviewTimeFromThreadLocal();
        
        // A null value means no preview time was set for this thread, so the check is made against
        // the moment of the call.
        if(retVal == null) {
            retVal = new Date();
            
            logger.logp(Level.FINE, CLASS, methodName, "Using current time: " + retVal);
        }
        
        return retVal;
    }
}
