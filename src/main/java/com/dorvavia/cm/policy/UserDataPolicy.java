/*
 * UserDataPolicy serves user data (user id, first name, surname, email address, login name) by
 * asking the policy's data components in turn. Each getter walks getContents() from index 0,
 * stopping before the last element, and returns the first non-null value from a component
 * implementing UserData. If none gives one, it falls back to the unwrapped content. Setters and
 * isLdapUser go straight to the unwrapped content. initSelf picks the working sites provider that
 * getWorkingSites delegates to, so initSelf must run before getWorkingSites.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.InvalidLoginNameException;
import com.dorvavia.user.server.InvalidPasswordException;
import com.dorvavia.user.server.NotUniqueException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.UserId;

/**
 * Implementation of the UserData policy. Many of the methods in this policy will forward
 * the call to the next data component in the policy. (It will always skip its own
 * data component and the last data component in the policy.)
 * <p>
 * Note: This call is not tread safe.
 *  
 */
@PublicApi
public class UserDataPolicy extends ContentPolicy implements UserData, WorkingSitesProvider
{
    /**
     * Null until initSelf assigns it, then either the resolved child policy or the empty fallback.
     */
    private WorkingSitesProvider workingSitesProvider;
    /**
     * Built with this policy; initSelf asks it for the child named "workingSitesProvider".
     */
    ChildPolicyResolver childPolicyResolver = new ChildPolicyResolverImpl(this);
    /**
     * Fallback whose getWorkingSites returns an empty array.
     */
    WorkingSitesProvider workingSitesProviderNoSites = new WorkingSiteProviderNoSites();
    
    protected void initSelf() {
        // If a child exists under that name but does not implement WorkingSitesProvider, this cast
        // throws ClassCastException.
        workingSitesProvider = (WorkingSitesProvider) childPolicyResolver.getChildPolicy("workingSitesProvider");
        if (workingSitesProvider == null) {
            workingSitesProvider = workingSitesProviderNoSites;
        }
    }
    
    public void setPassword(String newPassword)
        throws CMException, InvalidPasswordException
    {
        // The new password is written only to the unwrapped content, not to the other components.
        getContentInternal().setPassword(newPassword);
    }

    public UserId getUserId() throws CMException {
        // Example: with contents [A, B, C], where A returns null and B returns a user id, B's id
        // is returned and C is never asked. The unwrapped content is queried only when A and B
        // both give null or do not implement UserData.
        Content[] contents = getContents();
        
        // Skip own content.
        for (int i=0; i<contents.length-1; i++)
        {
            // Components that do not implement UserData are passed over without a call.
            if (contents[i] instanceof UserData)
            {
                UserData content = (UserData) contents[i];
                UserId result = content.getUserId();
                
                // Dont return nulls.
                if (result != null)
                    return result;
            }
        }
        
        // Fallback result, which may itself be null.
        return getContentInternal().getUserId();
    }

    public String getFirstname() throws CMException {
        // Same first-non-null lookup as getUserId, applied to the first name.
        Content[] contents = getContents();
        
        // Skip own content.
        for (int i=0; i<contents.length-1; i++)
        {
            if (contents[i] instanceof UserData)
            {
                UserData content = (UserData) contents[i];
                String result = content.getFirstname();
                
                // Dont return nulls.
                if (result != null)
                    return result;
            }
        }
        
        return getContentInternal().getFirstname();
    }

    public String getSurname() throws CMException {
        // Same first-non-null lookup as getUserId, applied to the surname.
        Content[] contents = getContents();
        
        // Skip own content.
        for (int i=0; i<contents.length-1; i++)
        {
            if (contents[i] instanceof UserData)
            {
                UserData content = (UserData) contents[i];
                String result = content.getSurname();
                
                // Dont return nulls.
                if (result != null)
                    return result;
            }
        }
        
        return getContentInternal().getSurname();
    }

    public String getEmailAddress() throws CMException {
        // Same first-non-null lookup as getUserId, applied to the email address.
        Content[] contents = getContents();
        
        // Skip own content.
        for (int i=0; i<contents.length-1; i++)
        {
            if (contents[i] instanceof UserData)
            {
                UserData content = (UserData) contents[i];
                String result = content.getEmailAddress();
                
                // Dont return nulls.
                if (result != null)
                    return result;
            }
        }
        
        return getContentInternal().getEmailAddress();
    }

    public String getLoginName() throws CMException {
        // Same first-non-null lookup as getUserId, applied to the login name.
        Content[] contents = getContents();
        
        // Skip own content.
        for (int i=0; i<contents.length-1; i++)
        {
            if (contents[i] instanceof UserData)
            {
                UserData content = (UserData) contents[i];
                String result = content.getLoginName();
                
                // Dont return nulls.
                if (result != null)
                    return result;
            }
        }
        
        return getContentInternal().getLoginName();
    }

    public void setLoginName(String loginName)
        throws CMException,
        PermissionDeniedException,
        InvalidLoginNameException,
        NotUniqueException
    {
        // Uniqueness and permission failures come from the unwrapped content as the declared
        // exceptions.
        getContentInternal().setLoginName(loginName);
    }

    public boolean isLdapUser() throws CMException
    {
        return getContentInternal().isLdapUser();
    }
    
    protected UserData getContentInternal()
    {
        // Throws ClassCastException if the unwrapped content does not implement UserData.
        return (UserData) getContentUnwrapped();
    }

    public ContentId[] getWorkingSites() {
        return workingSitesProvider.getWorkingSites();
    }
}
