package com.dorvavia.cm.xml.parsing.impl.handlers;

import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.cm.xml.parsing.impl.XMLParser;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.PrincipalIdFactory;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserServer;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;

import org.w3c.dom.Element;

/**
 * Handles elements defining security principals. 
 *
 */
public class PrincipalHandler implements RegisteredHandler
{
    protected static final String CLASS = PrincipalHandler.class.getName(); 
    protected static final Logger logger = Logger.getLogger(CLASS);

    public void init(XMLImporter importer)
    {}
    
    /**
     * Get a principal ID using an element from an XMLIO document.
     * 
     * @param principalElement
     *                a principal element. Attributes
     *                of the element are prioritised from first to last in the 
     *                following order: principalid, loginname, group. If there 
     *                is no attribute then an exception is thrown.
     * @return a PrincipalId, or null if the name/group did not exist.
     * @throws SyntaxErrorException if the element specifies no principal.  
     */
    public static PrincipalId getPrincipalId(Element principalElement, UserServer userServer)
        throws RemoteException, FinderException, SyntaxErrorException
    {
        // Only the first attribute present is used, even when several are given. Principalid is
        // turned into an id without a lookup on the user server.
        PrincipalId result = null;
    
        String principalIdString = XMLParser.getAttribute("principalid", principalElement);
        
        String loginName = XMLParser.getAttribute("loginname", principalElement);
        
        String groupName = XMLParser.getAttribute("group", principalElement);
        
        if (principalIdString != null) {
            logger.logp(Level.FINE, CLASS, "getPrincipalId", "Looking up user by principalId", new Object[] { principalIdString });
            
            result = PrincipalIdFactory.createPrincipalId(principalIdString);
            
        } else if (loginName != null) {
            logger.logp(Level.FINE, CLASS, "getPrincipalId", "Looking up user by name", new Object[] { loginName });
            
            User user  = userServer.getUserByLoginName(loginName);
            
            // An unknown login name leaves the result null rather than throwing.
            if (user != null) {
                result = user.getUserId();
            }
            
        } else if (groupName != null) {
            logger.logp(Level.FINE, CLASS, "getPrincipalId", "Looking up group by name", new Object[] { groupName });
            
            GroupId[] groups = userServer.findGroupsByName(groupName);
        
            // When several groups share the name, the first returned is used. No match leaves the
            // result null.
            if (groups != null && groups.length > 0) {
                result = groups[0];
            }
        } else {
            // An element with none of the three attributes is a document error, unlike a name that
            // exists but finds nothing.
            throw new SyntaxErrorException("No principal specified", principalElement);
        } 
        
		return result;
    }
}
