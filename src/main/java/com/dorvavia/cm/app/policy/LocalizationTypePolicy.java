/*
 * Represents a localization type whose variants are the entries of its content list and whose type
 * string is kept in a content component. Each method catches its failure and logs a warning. It
 * then returns null or the list gathered so far, or returns nothing, instead of throwing.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.i18n.LocalizationType;
import com.dorvavia.cm.i18n.LocalizationVariant;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.common.logging.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalizationTypePolicy extends ContentPolicy implements
		LocalizationType {
	
	private static Logger LOG = LogUtil.getLog();
	
	/**
	 * Stored as component "type" in group "dorvavia.localization". A read failure is logged and
	 * returns null.
	 */
	public String getType () {
		try {
			return getComponent("dorvavia.localization", "type");
		} catch (CMException e) {
			LOG.logp(Level.WARNING, CLASS, "getType", "Could not get localization type", e);
			return null;
		}
	}
	
	public void setType (String type) {
		// A failed write is only logged, so the caller cannot tell that the type was not stored.
		try {
			setComponent("dorvavia.localization", "type", type);
		} catch (CMException e) {
			LOG.logp(Level.WARNING, CLASS, "setType", "Could not set localization type " + type, e);
		}
	}

	public List<LocalizationVariant> getLocalizationVariants() {
		List<LocalizationVariant> list = new ArrayList<LocalizationVariant>();
		
		try {
			// Each entry's referred content is loaded as a policy and cast. If one fails, the
			// variants gathered before it are still returned, and the result is never null.
			ContentList contentList = getContentList();
			
			for (int i = 0; i < contentList.size(); i++) {
				LocalizationVariant variant = (LocalizationVariant) getCMServer().getPolicy(
						contentList.getEntry(i).getReferredContentId());
				list.add(variant);
			}
		} catch (Exception e) {
			LOG.logp(Level.WARNING, CLASS, "getLocalizationVariants", "Could not retrieve localization variants", e);
		}
		
		return list;
	}
}
