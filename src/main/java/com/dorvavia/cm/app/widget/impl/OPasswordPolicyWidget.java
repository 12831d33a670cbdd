/*
 * Edits a password policy through a single password-and-confirmation child widget. initSelf
 * creates the child and getChildWidget exposes it. storeSelf copies the entered password into the
 * content session under the user-password key, then sets both the password and its confirmation on
 * the policy.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.ContentSessionConstants;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.policy.impl.PasswordPolicy;
import com.dorvavia.cm.app.widget.OSimplePolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.gui.orchid.widget.OPasswordWidget;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Editor for PasswordPolicy.
 *
 * 
 */
public class OPasswordPolicyWidget extends OSimplePolicyWidget implements Editor {

	protected final static String CLASS = OPasswordPolicyWidget.class.getName();

	protected final static Logger logger = Logger.getLogger(CLASS);

	private OPasswordWidget password;

	public void initSelf(OrchidContext oc) throws OrchidException {
		password = new OPasswordWidget();
		addAndInitChild(oc, password);
	}

	public OWidget getChildWidget() {
		return password;
	}

	protected PasswordPolicy getPasswordPolicy() {
		try {
			// If the policy is not a PasswordPolicy, the cast fails, a warning naming both classes
			// is logged, and null is returned instead of throwing.
			return (PasswordPolicy) getPolicy();
		} catch (ClassCastException cce) {
			logger.logp(Level.WARNING, CLASS, "getPasswordPolicy", "Wrong policy class, got "
					+ getPolicy().getClass().getName() + " expected "
					+ PasswordPolicy.class.getName(), cce);
			return null;
		}
	}

	public void storeSelf() throws CMException {
		getContentSession().setValue(ContentSessionConstants.USER_PASSWORD, password.getPassword());
		getContentSession().setValue(ContentSessionConstants.USER_PASSWORD, password.getPassword());
		// The password and its confirmation are both handed to the policy as entered; no
		// comparison between them happens in this method.
		getPasswordPolicy().setPassword(password.getPassword());
		getPasswordPolicy().setConfirmPassword(password.getConfirmPassword());
	}
}
