/*
 * Lists the ids of all contents belonging to one major, which is looked up by name. init resolves
 * the major name through cmServer and builds a ContentIdFinder from it, and getContentIds hands
 * the search to that finder. init must run before getContentIds, because the finder field is null
 * until then.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.ContentIdFinder;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.context.OrchidContext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provide a list of all contents of a certain type.
 *
 */
public class ContentTypeListModel extends ContentListModelBase {
	private static final Logger LOG = LogUtil.getLog();
	
    private final String _majorName;
    private ContentIdFinder _contentIdFinder;         
    
    public ContentTypeListModel(String majorName) {
	    _majorName = majorName;
    }
    
    public void init(OrchidContext cctx) {
    	super.init(cctx);
    	
    	try {
    		_contentIdFinder =
    			new ContentIdFinder(cmServer,
    					2,
    					VersionedContentId.DEFAULT_STAGE_VERSION,
    					cmServer.getMajorByName(_majorName));
    	}
    	catch (CMException e) {
    		// A failed major lookup is rethrown unchecked, so init needs no throws clause; the
    		// message names only the major.
    		throw new CMRuntimeException("Unable to determine major id for " +
    				_majorName);
    	}    	
    }
    
    @Override
    public ContentId[] getContentIds() {
    	try {
    		return _contentIdFinder.findContents();
    	} catch (CMException cme) {
    		LOG.log(Level.WARNING, "Could not get content ids", cme);
    		
            // A failed search gives callers null rather than an empty array, so they must check
            // for null.
            return null;
        }
    }
}
