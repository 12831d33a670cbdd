package com.dorvavia.mail;

import com.dorvavia.mail.impl.AddressProviderFileURL;
import com.dorvavia.mail.impl.UserServerAddressProvider;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.net.URL;
import java.util.logging.Logger;

/**
 * Creates implementations of the AddressProvider interface. 
 */

@PublicApi
public class AddressProviderFactory
{
    /**
     * Fully qualified class name, used below as the logger name.
     */
    protected static final String CLASS = AddressProviderFactory.class.getName();
    
    /**
     * Logger named after this class; it is static but not final, so a subclass can replace it.
     */
    protected static Logger logger = Logger.getLogger(AddressProviderFactory.CLASS);
    
    /**
     * Makes an AddressProvider that takes its data from a UserServer.
     * 
     * @param userGroup the name of the group to search
     * @param expires the name of the attribute with expiration time (should be of type Date)
     * @param email the name of the attribute containing the email address (should be of type String)
     */
    public static UserServerAddressProvider createUserServerAddressProvider(String userGroup, String expires, String email)
    {
        // Returns the concrete UserServerAddressProvider type rather than AddressProvider, so
        // callers can reach its own methods. Arguments are passed through unchecked, and null
        // handling is left to its constructor.
        return new UserServerAddressProvider(userGroup, expires, email);
    }
    

    /**
     * Makes an AddressProvider that takes its data from a UserServer.
     * 
     * @param userGroup the name of the group to search
     * @param expires the name of the attribute with expiration time (should be of type Date)
     * @param email the name of the attribute containing the email address (should be of type String)
     * @param emailInGroup a group to find the email address in. Set to null if email is on the user object itself.
     * @param emailInAttribute attribute name of attribute in group to find email address in.
     */
    public static UserServerAddressProvider createUserServerAddressProvider(String userGroup,
                                                                            String expires,
                                                                            String email,
                                                                            String emailInGroup,
                                                                            String emailInAttribute)
    {
       // Same as the three-argument form, plus the group and attribute that hold the email
       // address. Nothing is validated here.
       return new UserServerAddressProvider(userGroup, expires, email, emailInGroup, emailInAttribute);
    }
    
    /**
     * Makes an AddressProvider that takes its data from a UserServer.
     * 
     * @param userGroup the name of the group to search
     * @param expires the name of the attribute with expiration time (should be of type Date)
     * @param email the name of the attribute containing the email address (should be of type String)
     * @param emailInGroup a group to find the email address in. Set to null if email is on the user object itself.
     * @param emailInAttribute attribute name of attribute in group to find email address in.
     * @param searchAttributeMode whether the parameter value identifies a user id
     */
    public static UserServerAddressProvider createUserServerAddressProvider(String userGroup,
                                                                            String expires,
                                                                            String email,
                                                                            String emailInGroup,
                                                                            String emailInAttribute,
                                                                            boolean searchAttributeMode)
    {
       // This overload and the seven-argument one below differ only in their last parameters: a
       // boolean here, two Strings there. The argument types alone decide which constructor runs.
       return new UserServerAddressProvider(userGroup,
                                            expires,
                                            email,
                                            emailInGroup,
                                            emailInAttribute,
                                            searchAttributeMode);
    }

    /**
     * Makes an AddressProvider that takes its data from a UserServer.
     * 
     * @param userGroup the name of the group to search
     * @param expires the name of the attribute with expiration time (should be of type Date)
     * @param email the name of the attribute containing the email address (should be of type String)
     * @param emailInGroup a group to find the email address in. Set to null if email is on the user object itself.
     * @param emailInAttribute attribute name of attribute in group to find email address in.
     * @param paramGroup the group of the parameter attribute
     * @param paramAttribute the name of the parameter attribute
     */
    public static UserServerAddressProvider createUserServerAddressProvider(String userGroup,
                                                                            String expires,
                                                                            String email,
                                                                            String emailInGroup,
                                                                            String emailInAttribute,
                                                                            String paramGroup,
                                                                            String paramAttribute)
    {
       // paramGroup and paramAttribute say where the parameter attribute lives, in place of the
       // searchAttributeMode flag of the previous overload.
       return new UserServerAddressProvider(userGroup,
                                            expires,
                                            email,
                                            emailInGroup,
                                            emailInAttribute,
                                            paramGroup,
                                            paramAttribute);
    }

    /**
     * Makes an AddressProvider that takes its data from a URL. The URL should contain
     * one e-mail address per line.
     */
    public static FlatFileAddressProvider createFlatFileAddressProvider(URL listURL)
    {
        // The declared return type is the FlatFileAddressProvider interface, so callers never
        // depend on AddressProviderFileURL. The URL is handed on as is.
        return new AddressProviderFileURL(listURL);
    }
}
