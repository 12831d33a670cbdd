/*
 * Keeps a login name for a user account until prepare time, then validates it and writes it to the
 * user content. getLoginName returns a locally recorded value once setLoginName has stored one,
 * and otherwise reads the content's current login name. prepareSelf rejects a blank name or one
 * shorter than two characters. Unless the checkStrict parameter is true, it then writes the name
 * and turns NotUnique, PermissionDenied and InvalidLoginName exceptions into localized error
 * messages. getValue and setValue delegate to the login-name accessors so the SingleValued
 * interface works on the same state.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.app.policy.SystemPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.cm.policy.UserDataPolicy;
import com.dorvavia.user.server.InvalidLoginNameException;
import com.dorvavia.user.server.NotUniqueException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.util.logging.Logger;

/**
 * Captures the login name for a user account and prepares for updating it.
 */
public class LoginNamePolicy extends UserDataPolicy implements SystemPolicy,
    SingleValued
{

    protected final static String CLASS = PasswordPolicy.class.getName();

    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * The trimmed value from the last setLoginName call that changed something. It may be null,
     * and it is only read while loginNameSet is true.
     */
    private String loginName;

    /**
     * Separates "set locally, possibly to null" from "never set", which decides whether
     * getLoginName falls back to the content.
     */
    private boolean loginNameSet = false;

    @Override
    public String getLoginName() throws CMException
    {
        if (loginNameSet)
        {
            /*
             * We will always return the loginName value that was last set
             * in setLoginName.
             */

            return loginName;
        }
        else
        {
            return getContentInternal().getLoginName();
        }
    }

    @Override
    public void setLoginName(String loginName) throws CMException
    {
        // A change in case only is ignored: with a current name of "Alice", setLoginName("alice")
        // records nothing. Passing null while a name exists does record null.
        if (getLoginName() == null
            || !getLoginName().equalsIgnoreCase(loginName))
        {
            if (loginName != null)
            {
                // The comparison above uses the untrimmed input, so " alice" against "alice"
                // counts as a change and is recorded as "alice".
                this.loginName = loginName.trim();
            }
            else
            {
                this.loginName = loginName;
            }

            loginNameSet = true;
        }
    }

    @Override
    public PrepareResult prepareSelf() throws CMException
    {
        PrepareResult prepareResult = new PrepareResult(PolicyUtil
            .getLabelOrName(this));

        String loginName = getLoginName();
        // Examples: "   " gives mayNotBeNull, "a" gives nameTooShort, and "ab" goes on to the
        // checkStrict test.
        if (loginName == null
            || loginName.trim().length() == 0)
        {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("cm.field.loginName.mayNotBeNull");
        }
        else if (loginName.trim().length() < 2)
        {
            prepareResult.setError(true);
            prepareResult
                .setLocalizeMessage("cm.field.loginName.nameTooShort");
        }
        else if (PolicyUtil.getParameterAsBoolean("checkStrict", false, this))
        {
            // in checkStrict mode the login name is only validated, not changed
        }
        else
        {
            try
            {
                // Content is only written when a name was set locally. setName still runs on every
                // non-strict prepare, so the content name follows the login name even without a
                // change.
                if (loginNameSet)
                {
                    getContentInternal().setLoginName(loginName);
                }

                // keep the content name in sync with the login name
                setName(loginName);
            }
            catch (NotUniqueException nue)
            {
                prepareResult.setError(true);
                prepareResult.setLocalizeMessage("cm.field.loginName.notUnique");
            }
            catch (PermissionDeniedException pde)
            {
                prepareResult.setError(true);
                prepareResult
                    .setLocalizeMessage("cm.field.loginName.permissionDenied");
            }
            catch (InvalidLoginNameException ilne)
            {
                prepareResult.setError(true);
                prepareResult
                    .setLocalizeMessage("cm.field.loginName.invalidName");
            }
        }

        return prepareResult;
    }

    @Override
    public String getValue() throws CMException
    {
        return getLoginName();
    }

    @Override
    public void setValue(String value) throws CMException
    {
        setLoginName(value);
    }
}
