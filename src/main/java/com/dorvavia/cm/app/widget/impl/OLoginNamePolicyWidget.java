/*
 * Shows a LoginNamePolicy's login name as an editable text input when the content session mode is
 * 2, and as plain text output otherwise. initSelf chooses the widget class from the mode, and
 * initValueFromPolicy and storeSelf test the same mode before casting. The mode therefore must not
 * change between these calls. In mode 2, storeSelf writes the entered text both to the content
 * session under USER_LOGIN_NAME and to the policy.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.ContentSessionConstants;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.impl.LoginNamePolicy;
import com.dorvavia.cm.app.widget.OSimplePolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.orchid.widget.OWidget;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OLoginNamePolicyWidget extends OSimplePolicyWidget implements
        Editor, Viewer {
    protected static final String CLASS = OLoginNamePolicyWidget.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Holds an OTextInput or an OTextOutput, depending on the mode seen in initSelf.
     */
    private OWidget loginName;
    
    public void initSelf(OrchidContext oc) throws OrchidException {
        if (getContentSession().getMode() == 2) {
            loginName = new OTextInput();
        }
        else {
            loginName = new OTextOutput();
        }

        addAndInitChild(oc, loginName);
    }

    /**
     * Logs a warning and returns null when the widget's policy is not a LoginNamePolicy.
     */
    protected LoginNamePolicy getLoginNamePolicy() {
        try {
        return (LoginNamePolicy) getPolicy();
        }
        catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getLoginNamePolicy", "Wrong policy class, got " +
                    getPolicy().getClass().getName() + " expected " + LoginNamePolicy.class.getName(), cce);
            return null;
        }
    }
    
    public void initValueFromPolicy() throws CMException {
        if (getContentSession().getMode() == 2) {
            ((OTextInput) loginName).setText(getLoginNamePolicy().getLoginName());
            // Once the policy holds a login name, the input is disabled so the name can be seen
            // but not edited; a null name leaves the input editable.
            if (getLoginNamePolicy().getLoginName() != null) {
                // make it so that you cannot change
                ((OTextInput) loginName).setEnabled(false);
            }
        } else {
            ((OTextOutput) loginName).setText(getLoginNamePolicy().getLoginName());
        }

    }

    @Override
    public OWidget getChildWidget() {
        return loginName;
    }

    public void storeSelf() throws CMException {
        // In any other mode nothing is stored, because the output widget holds no user input.
        if (getContentSession().getMode() == 2) {
            // The entered name goes into the content session as well as the policy, under the
            // USER_LOGIN_NAME key.
            getContentSession().setValue(
                    ContentSessionConstants.USER_LOGIN_NAME, 
                    ((OTextInput) loginName).getText());

            getLoginNamePolicy().setLoginName(((OTextInput) loginName).getText());
        }
    }
}
