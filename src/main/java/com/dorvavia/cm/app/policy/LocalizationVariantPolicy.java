/*
 * Represents one variant of a localization type. Its type is the policy of its security parent,
 * its id is the external id string and its name is the content name. Each getter logs a
 * CMException as a warning and returns null.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.util.IconAware;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.i18n.LocalizationType;
import com.dorvavia.cm.i18n.LocalizationVariant;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalizationVariantPolicy extends ContentPolicy implements
		LocalizationVariant, IconAware {
	
	private static final Logger LOG = LogUtil.getLog();
	
	public LocalizationType getVariantType() {
		try {
			// Requires the security parent's policy to be a LocalizationType. The warning message
			// calls getVariantId, which may log a second warning of its own.
			return (LocalizationType) getCMServer().getPolicy(getSecurityParentId());
		} catch (CMException cme) {
			LOG.log(Level.WARNING, "Could not get localization type for variant of code " + getVariantId() + ", with id " + getContentId(), 
					cme);
			return null;
		}
	}

	public String getVariantId() {
		try {
			ExternalContentId eid = getExternalId();
			
			// Content without an external id has no variant id.
			if (eid == null) {
				return null;
			}
			
			return eid.getExternalId();
		} catch (CMException e) {
			LOG.log(Level.WARNING, "Could not get localization variant id", e);
			return null;
		}
	}

	public String getVariantName() {
		try {
			return getName();
		} catch (CMException e) {
			LOG.log(Level.WARNING, "Could not get localization variant name", e);
			return null;
		}
	}

	/**
	 * context is not read, so every context gets the same "dorvavia.localization" icon component.
	 */
	public String getIcon(String context) {
		try {
			return getComponent("dorvavia.localization", "icon");
		} catch (CMException e) {
			LOG.log(Level.WARNING, "Could not get icon", e);
			return null;
		}	
	}
}
