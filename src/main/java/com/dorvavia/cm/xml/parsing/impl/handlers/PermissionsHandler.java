/*
 * Applies one ACL entry element to an Acl. getEntry resolves the principal child through
 * PrincipalHandler and picks either the entry already in the Acl or a fresh one. handle then walks
 * the children, adding or removing the permissions they name, and finally stores the entry in the
 * Acl on behalf of the importer's caller. parsePermission reads a permission either as plain text
 * or from a contentpermission child built from a major name and a permission name.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.ElementLambda;
import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.cm.xml.parsing.impl.XMLParser;
import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;

import org.w3c.dom.Element;

public class PermissionsHandler implements AclElementHandler, RegisteredHandler
{
    protected static final String CLASS = PermissionsHandler.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Set by init; supplies the user server, the content server and the caller, so init must
     * precede handle.
     */
    XMLImporter importer;
    
    public void init(XMLImporter importer) {
        this.importer = importer;
    }
    
    /**
     * Fails with SyntaxErrorException both when the principal child is missing and when it
     * resolves to null, for example an unknown login name.
     */
    public AclEntry getEntry(Element element, Acl acl) throws SyntaxErrorException, RemoteException, FinderException
    {
        // Get principal
        Element principalElt =  XMLParser.findSingleChild(element, "http://www.dorvavia.com/dorvavia/cm/xmlio", "principal");
        if (principalElt == null) {
            throw new SyntaxErrorException(
                "No principal in element",
                element
            );
        }
    
        PrincipalId principal = PrincipalHandler.getPrincipalId(principalElt, importer.getUserServer());
    
        if (principal == null) {
            throw new SyntaxErrorException( "No principal in", element);
        }
    
        // An absent mode reads as "", so by default an existing entry is reused and new
        // permissions merge into it. mode="reset" starts from a fresh entry instead.
        boolean resetEntry = element.getAttribute("mode").equals("reset");
        
        AclEntry tentativeEntry = acl.getEntry(principal);
        
        if (resetEntry || (tentativeEntry==null))
            tentativeEntry = new AclEntry(principal);
    
        return tentativeEntry;
    }
    
    public void handle(final Element element, final Acl acl) throws Exception
    {
        logger.entering(CLASS, "handle", new Object[] {element, acl});
    
        try {
            // Declared final so the anonymous child visitor can capture and modify it.
            final AclEntry entry = getEntry(element, acl);
    
            XMLDOMUtil.iterateOverChildren(element, new ElementLambda() {
                
                protected String CLASS = PermissionsHandler.CLASS;
                protected Logger logger = Logger.getLogger(CLASS); 
    
                public void performOnElement(Element child) throws SyntaxErrorException, CMException
                {
                    logger.entering(CLASS, "handle", new Object[] { child });
                    try {
                        // The principal child was already consumed by getEntry, so it is skipped
                        // here.
                        if (XMLParser.checkElement("principal", child))
                            return;
                        
                        // Child elements other than add/remove permission are ignored silently.
                        if ((!XMLParser.checkElement("addpermission", child)) && 
                                (!XMLParser.checkElement("removepermission", child)))
                            return;
                            
                        String name = parsePermission(child);
        
                        if (name == null) {
                            throw new SyntaxErrorException("Permission name missing");
                        }
                        
                        // Trims whitespace around text-form names, e.g. a name spread over
                        // indented XML lines.
                        name = name.trim();
                        
                        // Children are applied in document order: an addpermission followed by a
                        // removepermission of the same name leaves it removed.
                        if (XMLParser.checkElement("addpermission", child)) {
                            logger.logp(Level.FINEST, CLASS, "handle", "Adding permission to ACL entry", new Object[] { name, entry });
                            entry.addPermission(name);
                        } else {
                            logger.logp(Level.FINEST, CLASS, "handle", "Removing permission from ACL entry", new Object[] { name, entry });
                            entry.removePermission(name);
                        }
                            
                        
                        
                    } finally {
                        logger.exiting(CLASS, "handle");
                    }
                }            
            });
    
            logger.logp(Level.FINEST, CLASS, "handle", "Adding entry to acl", new Object[] { entry, acl });
            // The entry is stored only after every child has been processed, so a
            // SyntaxErrorException in any child leaves the Acl without the addEntry call.
            acl.addEntry(entry, importer.getCaller());
    
        } finally {
            logger.exiting(CLASS, "handle");
        }    
    }
    
    /**
     * Retrieves a permission string from a leaf element of a parent container 
     * element. The value may be in the form of a permission string in the text 
     * of the container element or a number of sub elements in the 
     * xmlio namespace.
     *
     * @param permission XML element that contains the permission string
     * @return mapped permission in its string form
     * @throws SyntaxErrorException if the document is malformed
     * @throws CMException if error occurs during permission mapping
     */
    String parsePermission(Element permission) throws SyntaxErrorException,
              CMException
    {
        String result = null;
        // A contentpermission child in the xmlio namespace takes precedence; only without it is
        // the element's own text used as the permission.
        Element child = XMLParser.findSingleChild(permission, "http://www.dorvavia.com/dorvavia/cm/xmlio", "contentpermission");
    
        if (child == null) {
            result = XMLDOMUtil.getCharacterContent(permission);
        } else {
            String majorName = XMLParser.getTextFromSingleChild(
                    child, "http://www.dorvavia.com/dorvavia/cm/xmlio", "major");
            String permissionName = XMLParser.getTextFromSingleChild(
                    child, "http://www.dorvavia.com/dorvavia/cm/xmlio", "permission");
    
            // The major name is turned into a number by the content server, and PermissionFactory
            // combines that number with the permission name into the string form.
            int major = importer .getServer().getMajorByName(majorName);
            result = PermissionFactory.create(permissionName, major);
        }
        return result;
    }
}
