/*
 * Builds a mailing's recipient list by asking the user server for every user whose attribute in a
 * given group equals a given value, and reading each user's e-mail attribute. The constructors fix
 * that query and choose what goes with each address as a parameter: nothing, the user's principal
 * id string, or the value of a second attribute. getAddresses runs one of two user server queries
 * depending on that choice and skips users without an address, and getParameterType reports the
 * same choice as a PARAMETER constant.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.mail.Recipient;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.user.server.UserServerFactory;
import com.dorvavia.util.NotAvailableException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;

/**
 * This class simply looks for all user objects having a
 * specified attribute with a specified value, to extract
 * their e-mail addresses, optionally together with a
 * parameter per recipient.
 */
public class UserServerAddressProvider
    implements com.dorvavia.mail.UserServerAddressProvider
{
    static String CLASSNAME  = ContentProviderImpl.class.getName();
    /**
     * Not serialized; getAddresses fetches it again at the start of every call before using it.
     */
    transient Logger logger;

    /**
     * Values returned by getParameterType.
     */
    public static final int PARAMETER_NONE = 0;
    public static final int PARAMETER_USERID = 1;
    public static final int PARAMETER_ATTRIBUTE = 2;

	private static final long serialVersionUID = -2222483596614823159L;

	private String attributeName;

    private String attributeGroup;

    private String attributeValue;

    private String emailGroup;

    private String emailAttribute;

    /**
     * When true, the user id is the parameter, and this flag takes precedence over
     * parameterAttribute in both getAddresses and getParameterType.
     */
    private boolean useUserIdForParameter = false;
    
    private String parameterAttribute;
    
    private String parameterGroup;
    

    /**
     * Reads addresses from group userInfo, attribute email, with no parameter.
     */
    public UserServerAddressProvider(String group, String attribute, String value)
    {
        this.attributeGroup = group;
        this.attributeName = attribute;
        this.attributeValue = value;
        this.emailGroup = "userInfo";
        this.emailAttribute = "email";
    }

    public UserServerAddressProvider(String group, String attribute, String value,
                                     String emailGroup, String emailAttribute)
    {
        this.attributeGroup = group;
        this.attributeName = attribute;
        this.attributeValue = value;
        this.emailGroup = emailGroup;
        this.emailAttribute = emailAttribute;
    }

    public UserServerAddressProvider(String group, String attribute, String value,
                                     String emailGroup, String emailAttribute, boolean userIdParameter)
    {
        this.attributeGroup = group;
        this.attributeName = attribute;
        this.attributeValue = value;
        this.emailGroup = emailGroup;
        this.emailAttribute = emailAttribute;
        this.useUserIdForParameter = userIdParameter;
    }

    /**
     * A null paramAttribute makes getAddresses fall back to plain addresses, even though a group
     * was given.
     */
    public UserServerAddressProvider(String group, String attribute, String value,
            String emailGroup, String emailAttribute, String paramGroup, String paramAttribute)
    {
        this.attributeGroup = group;
        this.attributeName = attribute;
        this.attributeValue = value;
        this.emailGroup = emailGroup;
        this.emailAttribute = emailAttribute;
        this.parameterAttribute = paramAttribute;
        this.parameterGroup = paramGroup;
    }

    /*
     * @return Collection of Recipient.
     */
    @Override
    public Collection getAddresses(Caller caller)
        throws NotAvailableException, PermissionDeniedException, InvalidSessionKeyException
    {
        try {
            logger = Logger.getLogger(CLASSNAME);
            logger.entering(CLASSNAME, "getAddresses");

            // A failure to create the user server, or a remote failure, becomes
            // NotAvailableException; permission and session exceptions are not caught here and
            // reach the caller unchanged.
            UserServer userServer = UserServerFactory.getUserServer();
            LinkedList addresses = new LinkedList();
            if(parameterAttribute != null && !useUserIdForParameter){
            	logger.log(Level.FINEST, "Searching for users", new Object[] {
            			attributeGroup, attributeName, attributeValue, emailGroup, 
            			emailAttribute, parameterGroup, parameterAttribute});
            	
            	// Requests the e-mail and parameter attributes together, filtered on one group,
            	// attribute and value, so each user yields one row.
            	Iterator userAddresses = userServer.getPersistentFromUsersWithAttributeValues(
                        new String[] {emailGroup, parameterGroup},
                        new String[] {emailAttribute, parameterAttribute},
                        new String[] {attributeGroup},
                        new String[] {attributeName},
                        new String[] {attributeValue},
                        caller).iterator();

                while (userAddresses.hasNext()) {
                	Object[] values = (Object[]) userAddresses.next();
                    // The address is read from index 1 and the parameter from index 2; a null
                    // parameter is passed to Recipient as it is.
                    String address = (String) values[1];
                    String param = (String) values[2];
                    
                    // Users with a null or empty address are skipped, so the list can be shorter
                    // than the number of matching users, or empty.
                    if (address != null && address.length() > 0) {
                        addresses.add(new Recipient(address, param));
                    }
                }
            }
            else{
            	logger.log(Level.FINEST, "Searching for users", new Object[] {
            			attributeGroup, attributeName, attributeValue, emailGroup, 
            			emailAttribute});
            	
            	Iterator userAddresses = userServer.getPersistentFromUsersWithAttributeValue(
                        emailGroup,
                        emailAttribute,
                        attributeGroup,
                        attributeName,
                        attributeValue,
                        caller).iterator();

                while (userAddresses.hasNext()) {
                    Object[] userData = (Object[]) userAddresses.next();
                    String address = (String) userData[1];

                    if (address != null && address.length() > 0) {
                        // Index 0 of each row is read as the UserId, and its principal id string
                        // becomes the parameter.
                        if(useUserIdForParameter){
                            UserId userId = (UserId) userData[0];
                        	addresses.add(new Recipient(address, userId.getPrincipalIdString()));
                        }
                        else
                        	addresses.add(new Recipient(address));
                    }
                }
            }
            
            // Returns a LinkedList of Recipient objects in the order the user server delivered the
            // rows.
            logger.exiting(CLASSNAME, "getAddresses", addresses);
            return addresses;
        }
        catch (CreateException e) {
            throw new NotAvailableException("Couldn't access user server: " + e.getMessage(), e);
        }
        catch (RemoteException e){
            throw new NotAvailableException("Couldn't access user server: " + e.getMessage(), e);
        }
    }

	@Override
	public String getAttributeName() {
		return attributeName;
	}

	@Override
	public String getAttributeGroup() {
		return attributeGroup;
	}

	@Override
	public String getAttributeValue() {
		return attributeValue;
	}

	@Override
	public String getEmailGroup() {
		return emailGroup;
	}

	@Override
	public String getEmailAttribute() {
		return emailAttribute;
	}
	
    @Override
    public String getParameterGroup() {
        return parameterGroup;
    }

    @Override
    public String getParameterAttribute() {
        return parameterAttribute;
    }

    /**
     * Follows the same precedence as getAddresses: the user id flag first, then a non-null
     * parameterAttribute, otherwise PARAMETER_NONE.
     */
    @Override
    public int getParameterType() {
        int type = PARAMETER_NONE;

        if(this.useUserIdForParameter) {
            type = PARAMETER_USERID;

        }
        else if(this.parameterAttribute != null) {
            type = PARAMETER_ATTRIBUTE;
        }

        return type;
    }
}
