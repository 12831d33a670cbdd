package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.ContentIdFilter;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.search.solr.PostFilter;

import java.util.logging.Logger;

/**
 * This is a content id filter that checks whether the current user has read permission to the given content. <br>
 * Please note that the PolicyCMServer that is sent in to the constructor needs to have the correct user data on it.
 * @see com.dorvavia.cm.util.ContentIdFilter
 * @see PermissionFactory 
 * @see PolicyCMServer 
 * @see CMException 
 */
public class ReadPermissionContentIdFilter implements ContentIdFilter, PostFilter {

	protected static Logger LOG = LogUtil.getLog();
	PolicyCMServer _cmServer;

	public ReadPermissionContentIdFilter(PolicyCMServer cmServer) {
		_cmServer = cmServer;
	}
	

	/**
	 * @return
	 * 		<code>true</code> if the current user has read permission to the given content, otherwise <code>false</code>
	 */
	public boolean accept(ContentId id) {
		try {
			// The check runs as the user held by the given PolicyCMServer, not as any user passed
			// in here.
			return _cmServer.checkPermission(id,
				PermissionFactory.create("READ", id), false);
		} catch (CMException e) {
			return false;
		}
	}
}
