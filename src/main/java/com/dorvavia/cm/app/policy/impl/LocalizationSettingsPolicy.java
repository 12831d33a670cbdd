/*
 * Edits the current caller's language setting, held in component language of group
 * dorvavia.localization on the caller's user data content. initSelf loads it into a field,
 * setLanguage changes only the field, and storeSelf writes the field back and commits.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.UserDataPolicy;
import com.dorvavia.user.server.Caller;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalizationSettingsPolicy extends UserDataPolicy {
	private static final String CLASS = LocalizationSettingsPolicy.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS);
	
	private String language;
	
	public void setLanguage(String language) {
		this.language = language;
	}
	
	public String getLanguage() {
		return language;
	}

	@Override
	public void initSelf() {
		try {
			Caller currentCaller = getCMServer().getCurrentCaller();
			// The user data content is found by an external id equal to the caller's principal id
			// string.
			UserData currentUserData = (UserData) getCMServer().getContent(
					new ExternalContentId(currentCaller.getUserId().getPrincipalIdString()));

			language = currentUserData.getComponent("dorvavia.localization", "language");
		} catch (Exception e) {
			// Any failure only logs, leaving language null until it is set.
			logger.logp(Level.WARNING, CLASS, "initSelf", "Exception when initializing", e);
		}
	}

	public void storeSelf() throws CMException {
		Caller currentCaller = getCMServer().getCurrentCaller();
		UserData currentUserData = (UserData) getCMServer().getContent(
				new ExternalContentId(currentCaller.getUserId().getPrincipalIdString()));

		currentUserData.setComponent("dorvavia.localization", "language", language);
		
		// Unlike initSelf, failures here propagate to the caller.
		currentUserData.commit();
	}
}
