package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.cm.client.ServerRuntimeException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.client.impl.ServiceUtil;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.UserDataPolicy;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.user.server.AlreadyRegisteredException;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidLoginNameException;
import com.dorvavia.user.server.InvalidPasswordException;
import com.dorvavia.user.server.NotUniqueException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.impl.CachingUserServer;

import java.rmi.RemoteException;
import java.util.logging.Logger;

import javax.ejb.FinderException;

/**
 * User content whose login name is kept in group "user", component "loginName", and whose external
 * id holds the UserId string. Login and password changes go through the user service of the
 * caching user server.
 */
public class UserDataImpl extends ContentImpl implements UserData
{    
    private static final String CLASS = UserDataImpl.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    public UserDataImpl(ClientContentContainer cmServer,
            ContentTransfer contentTransfer, boolean isWritable)
    {
        super(cmServer, contentTransfer, isWritable);
    }

    public Policy createDefaultPolicyInstance()
    {
        return new UserDataPolicy();
    }

    public String getFirstname() throws CMException
    {
        return getComponent("FirstName", "value");
    }

    public String getSurname() throws CMException
    {
        return getComponent("LastName", "value");
    }

    public String getEmailAddress() throws CMException
    {
        return getComponent("Email", "value");
    }
    
    @Override
    public void setComponent(String groupName, String name,
                           String newValue)
        throws CMException 
    {
        // Within group "user" only "loginName" is honoured, and it goes through setLoginName so
        // the user registry is updated as well. Any other "user" component, such as isLdapUser, is
        // dropped with a fine log. Other groups go to the base class.
        if ("user".equals(groupName)) {
            if ("loginName".equals(name)) {
                try {
                    setLoginName(newValue);
                } catch (PermissionDeniedException e) {
                    throw new CMException("Permission denied", e);
                } catch (InvalidLoginNameException e) {
                    throw new CMException("Invalid login name");
                } catch (NotUniqueException e) {
                    throw new CMException("Login name allready in use", e);
                }
            } else {
                logger.fine("Ignoring setComponent(\"" + groupName + "\", \""
                            + name + "\", \"" + newValue + "\")");
            }
        } else {
            super.setComponent(groupName, name, newValue);
        }
    }
    
    public void setExternalId(String externalId) throws CMException {
        // A null id skips validation and is passed on unchanged. Otherwise constructing a UserId
        // is the check, so an unparsable string is rejected before anything is stored.
        if (externalId != null) {
            // validate
            try {
                new UserId(externalId);
            } catch (IllegalArgumentException e) {
                throw new OperationNotAllowedException("External ID " +
                                                         externalId + " is" +
                                                         " not a valid" +
                                                         " UserId string", e);
            }
        }
        
        super.setExternalId(externalId);
    }


    @Override
    public ContentId getInputTemplateId() throws CMException
    {
        String methodName = "getInputTemplateId";
        
        logger.entering(CLASS, methodName);
        
        ContentId inputTemplateId = null;
        
        try {
            // Only an exact "true" selects the LDAP template configured under
            // "dorvavia.ldap"/"ldapUserInputTemplate" for this content's major. If that value is
            // not "true" or no template is configured, the base template is used.
            String isLdapValue = getComponent("user", "isLdapUser");
            
            if (isLdapValue != null && "true".equals(isLdapValue)) {
                
                com.dorvavia.service.cm.api.ContentId ldapUserInputTemplate = 
                    container.getMajorConfigContentReference(getContentId().getMajor(), 
                        "dorvavia.ldap", "ldapUserInputTemplate");
                
                if (ldapUserInputTemplate != null) {
                    inputTemplateId = ServiceUtil.convertContentId(ldapUserInputTemplate);
                }    
            }
            
            if (inputTemplateId == null) {
                inputTemplateId = super.getInputTemplateId();
            }
            
            return inputTemplateId;
        } catch (CMSNotFoundException e) {
            // A not-found from the config lookup is rethrown as the exception built by
            // createFinderException.
            throw ServiceUtilInternal.createFinderException(e);
        } finally {
            
            logger.exiting(CLASS, methodName, inputTemplateId);
        }
    }

    public UserId getUserId() throws CMException
    {
        String methodName = "getUserId";
        logger.entering(CLASS, methodName);

        try {
            ExternalContentId externalContentId = getExternalId();

            // No external id means no UserId was ever assigned to this user data, so this is
            // reported rather than returning null.
            if (externalContentId == null) {
                throw new CMException("No externalId set on userdata, BUG?!?");
            }

            return new UserId(externalContentId.getExternalId());
        } finally {
            logger.exiting(CLASS, methodName);
        } 
    }
    
    /**
     * Internal method to determine whether a UserId has been set on the user.
     * @return true if an external id is set on the user
     * @throws CMException 
     */
    protected boolean hasUserId() throws CMException {
        return getExternalId() != null; 
    }
    
    public void setUserId(UserId userId) throws CMException
    {
        if (userId == null) {
            throw new NullPointerException("null userId");
        }
        
        // This goes straight to the base setter and skips this class's validation, since the
        // string already comes from a valid UserId.
        super.setExternalId(userId.getPrincipalIdString());
    }

    public void register(String loginName, String password)
        throws CMException, NotUniqueException, AlreadyRegisteredException, 
        InvalidLoginNameException, InvalidPasswordException
    {
        final String methodName = "register";
        logger.entering(CLASS, methodName, loginName);

        try {
            CachingUserServer userServer = getCachingUserServer();
            
            if (loginName == null) {
                throw new NullPointerException("null loginName");
            }
            if (password == null) {
                throw new NullPointerException("null password");
            }
            
            // A non-null login name means already registered. The exception then carries the
            // existing principal id.
            String oldLoginName = getLoginName();
            
            if (oldLoginName != null) {
                throw new AlreadyRegisteredException(getUserId().getPrincipalIdString());
            }
            
            // TODO Don't get the machine from the User Server directly. The
            //      Caller shouldn't know about the implementation of the
            //      registry.
            userServer.getUserService().register(loginName, password);

            // An existing external id, for example one set through setExternalId, is kept. A new
            // id is only created when none is set.
            if (!hasUserId()) {
                setUserId(userServer.createUserId());
            }
 
            // The order is: registry first, then the user id, then the stored login name. If a
            // later step throws, the registry entry made above stays in place.
            setLoginNameInternal(loginName);
        } catch (RemoteException e) {
            throw new ServerRuntimeException("Error contacting server", e);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    /**
     * Gets the login name of the user. 
     * 
     * @return the login name if the user is a registered user or null 
     *         otherwise.
     */
    public String getLoginName() throws CMException
    {
        final String methodName = "getLoginName";
        logger.entering(CLASS, methodName);

        try {
            return getComponent("user", "loginName");
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    public void setLoginName(String loginName) 
        throws CMException, PermissionDeniedException, 
               InvalidLoginNameException, NotUniqueException
    {
        final String methodName = "setLoginName";
        logger.entering(CLASS, methodName, loginName);

        try {
            setLoginName(loginName, cmServer.getCurrentCaller());
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    /**
     * Sets the login name of the user on behalf of the given caller. A new
     * login name is registered in the user registry with a random password,
     * and the old login name, if any, is unregistered.
     * 
     * @param loginName
     * 
     * @param caller
     *            usually the current caller of the content container
     */
    public void setLoginName(String loginName, Caller caller) 
        throws CMException, PermissionDeniedException, 
               InvalidLoginNameException, NotUniqueException     
    {
        String methodName = "setLoginName";
        logger.entering(CLASS, methodName, loginName);
        
        try {
            CachingUserServer userServer = getCachingUserServer();
    
            String oldLoginName = getLoginName();
            
            // Re-setting the same name is a no-op, with no registry calls and no commit. When both
            // the old and the new name are null, the method still runs through and commits a null
            // login name.
            if (oldLoginName != null && oldLoginName.equals(loginName)) {
                return;
            }
    
            // TODO Don't call createUserId() on the User Server directly. The
            //      Caller shouldn't know about the implementation of the 
            //      registry.
            if (loginName != null) {
                // The generated password is not kept or returned, so setPassword is needed before
                // anyone can use a known password.
                String randomPassword = 
                    userServer.createUserId().getPrincipalIdString();
                
                // TODO Don't get the machine from the User Server directly.
                //      The Caller shouldn't know about the implementation of
                //      the registry.
                userServer.getUserService().register(loginName, randomPassword);
            }
            
            // TODO Don't get the machine from the User Server directly. The
            //      Caller shouldn't know about the implementation of the
            //      registry.
            if (oldLoginName != null) {
                // The new name is registered before the old one is removed. If the new name is
                // taken, the old registration and the stored name stay unchanged. A null new name
                // only unregisters the old one.
                userServer.getUserService().unregister(oldLoginName, caller);
            }
    
            if (!hasUserId()) {
                setUserId(userServer.createUserId());
            }

            setLoginNameInternal(loginName);
        } catch (FinderException e) {
            throw new ServerRuntimeException(e);
        } catch (InvalidPasswordException e) {
            // should not happen since we use a randompassword in this method
            throw new ServerRuntimeException(e);
        } catch (RemoteException e) {
            throw new ServerRuntimeException("Error contacting server", e);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }
    
    public void setLoginNameInternal(String loginName)
            throws CMException {
        // This writes through super.setComponent because this class's setComponent would route
        // "user"/"loginName" back into setLoginName. The commit makes the change persistent at
        // once.
        super.setComponent("user", "loginName", loginName);
        
        commit();
        
        // force a full refresh of this object
        
        // flush this so that any queued changes are applied
        clearCache();
        
        // clear the content from the cache, so it will be fetched from the server to be refreshed
        cacheControl.clearContentVersionIfInCache(getContentId());
    }

    public void setPassword(String password)
        throws CMException, InvalidPasswordException
    {
        final String methodName = "setPassword";
        logger.entering(CLASS, methodName);

        try {
            CachingUserServer userServer = getCachingUserServer();

            String loginName = getLoginName();
            
            // The registry is keyed by login name, so an unregistered user has no password to set.
            if (loginName == null) {
                throw new CMException("Not a registered user");
            }

            userServer.getUserService().setPassword(loginName, password, 
                                                    cmServer.getCurrentCaller());
        } catch (FinderException e) {
            // Registry failures become unchecked, so only CMException and InvalidPasswordException
            // reach the caller as checked exceptions.
            throw new ServerRuntimeException(e);
        } catch (AuthenticationFailureException e) {
            throw new ServerRuntimeException(e);
        } catch (PermissionDeniedException e) {
            throw new ServerRuntimeException(e);
        } catch (RemoteException e) {
            throw new ServerRuntimeException("Error contacting server", e);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    public boolean isLdapUser()
        throws CMException
    {
        final String methodName = "isLdapUser";

        logger.entering(CLASS, methodName);

        try {
            // Only the exact string "true" counts. null, "TRUE" or "yes" give false.
            return "true".equals(getComponent("user", "isLdapUser"));
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    /**
     * Gets the user server in a cast to look up methods from CachingUserServer.
     * 
     * @return the user server.
     */
    protected CachingUserServer getCachingUserServer() {
        // This assumes the container's user server is a CachingUserServer. Any other
        // implementation fails here with a ClassCastException.
        return (CachingUserServer) container.getUserServer();
    }

}
