/*
 * Validates a new password for a user account and passes it to the user server. initSelf sets
 * pendingPassword, which means a password is still required. It takes the stored flag first, and
 * otherwise sets pending when the user server reports the user as unregistered. The UI sets the
 * password and its confirmation, and prepareSelf checks them in a fixed order. For a registered
 * user it calls User.setPassword and clears the pending flag. preCommitSelf writes the flag back
 * as a component so the next initSelf sees it.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.app.policy.SystemPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.cm.policy.UserDataPolicy;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles the login password for user accounts.
 */
public class PasswordPolicy extends UserDataPolicy implements SystemPolicy
{
    protected final static String CLASS = PasswordPolicy.class.getName();

    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Minimum length used when the policy has no minPasswordLength parameter.
     */
    public final static int DEFAULT_MIN_PASSWORD_LENGTH = 4;

    private static final String PENDING_PASSWORD = "pendingPassword";
    
    private String password;

    private String confirmPassword;

    /**
     * When true, a blank password is an error instead of meaning "no change".
     */
    private boolean pendingPassword = false;

    /**
     * Initialize <code>pendingPassword</code> from content if present, and
     * otherwise by checking if the user is registered.
     */
    @Override
    protected void initSelf()
    {
        super.initSelf();

        try
        {
            // A stored "true" wins. An absent or false flag both fall through to the registration
            // check.
            if (getComponentAsBoolean(PENDING_PASSWORD, false))
            {
                pendingPassword = true;
            }
            else if (getExternalId() != null)
            {
                UserServer userServer = PolicyUtil.getUserServer(getCMServer());
                UserId userId = getUserId();
                // A user id that exists but belongs to an unregistered user means the account
                // still needs a password.
                if(userId != null && !userServer.getUserByUserId(userId).isRegistered()) {
                	pendingPassword = true;
                }
            }
        }
        catch (Exception e)
        {
            // On failure pendingPassword keeps its current value and init carries on.
            logger.logp(Level.WARNING, CLASS, "initSelf", "Could not get user",
                e);
        }

    }

    @Override
    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setConfirmPassword(String password)
    {
        this.confirmPassword = password;
    }

    @Override
    public PrepareResult prepareSelf() throws CMException
    {
        PrepareResult prepareResult = new PrepareResult(PolicyUtil
            .getLabelOrName(this));

        UserServer userServer = PolicyUtil.getUserServer(getCMServer());
        User user = null;
        UserId userId = getUserId();
        
        boolean userRegistered = false;
        
        // With no user id, user stays null and userRegistered stays false. A valid password then
        // passes every check but is not stored.
        if(userId != null) {
        	try {
	            user = userServer.getUserByUserId(userId);
	            userRegistered = user.isRegistered();
	        }
	        catch (Exception e)
	        {
	            logger
	                .logp(Level.WARNING, CLASS, "prepareSelf",
	                    "Could not get user", e);
	            // A failed user lookup ends prepare with an error before the password is looked
	            // at.
	            prepareResult.setError(true);
	            prepareResult.setLocalizeMessage("cm.field.Password.error");
	            return prepareResult;
	        }
        }

        // Check order with the default minimum of 4: pending with "" gives mayNotBeNull; not
        // pending with "" gives no change and no error; "abc" against "abd" gives
        // confirmPasswordFailed; "abc" against "abc" gives passwordTooShort; "abcd" against "abcd"
        // is accepted.
        if (pendingPassword && (password == null || password.length() == 0))
        {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("cm.field.Password.mayNotBeNull");

        }
        else if (password == null || password.length() == 0)
        {
            /*
             * Password was blank, no password change is performed.
             */
        }
        else if (!password.equals(confirmPassword))
        {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("cm.field.Password.confirmPasswordFailed");

        }
        else if (password.length() < PolicyUtil.getParameterAsInt("minPasswordLength", DEFAULT_MIN_PASSWORD_LENGTH, this))
        {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("cm.field.Password.passwordTooShort");
        }
        else
        {
            try
            {
                // For an unregistered user an accepted password causes no error, but it is not set
                // and pending stays true.
                if(userRegistered) {
                	user.setPassword(password, getCMServer().getCurrentCaller());
                	pendingPassword = false;
                }
            }
            catch (Exception e)
            {
                // Any exception from setPassword is reported as invalidPassword.
                prepareResult.setError(true);
                prepareResult.setLocalizeMessage("cm.field.Password.invalidPassword");
            }
        }

        return prepareResult;
    }

    @Override
    public void preCommitSelf() throws CMException
    {
        // Written on every commit as "true" or "false".
        setComponent(PENDING_PASSWORD, Boolean.toString(pendingPassword));
    }
}
