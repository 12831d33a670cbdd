/*
 * Applies an acl element nested in a content element to that content's ACL, creating the ACL first
 * when the content has none. init must run before handle, because it caches the importer, its user
 * server and the PermissionsHandler used for entries. handle may first remove all existing
 * entries, then passes each entry child to the PermissionsHandler. Any other child element aborts
 * with a syntax error.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers;

import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.ElementLambda;
import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.cm.xml.parsing.impl.XMLParser;
import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * A class for parsing the acl elements inside content element
 */
public class ContentAclHandler implements RegisteredHandler
{
    protected static final String CLASS = ContentAclHandler.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    /** The importer */
    XMLImporter importer;

    /** The user server */
    UserServer userServer;

    PermissionsHandler permissionsHandler;

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dorvavia.cm.xml.parsing.impl.handlers.RegisteredHandler#init(com.dorvavia.cm
     * .xml.parsing.impl.XMLImporter)
     */
    public void init(XMLImporter importer) throws NoSuchMethodException,
            InstantiationException, IllegalAccessException,
            InvocationTargetException
    {
        this.importer = importer;
        this.userServer = importer.getUserServer();
        // The permissions handler is taken from the importer's registry, so each entry child is
        // handled the same way as elsewhere in the import.
        this.permissionsHandler = (PermissionsHandler) importer.getHandler(PermissionsHandler.class);
    }

    /**
     * Handle an acl for the specified content element.
     * 
     * @param aclElement
     *            the XML acl element from the import file
     * @param content
     *            the content
     */
    public void handle(Element aclElement, Content content) throws Exception
    {
        String clearStr = aclElement.getAttribute("clear");
        
        AclId aclId = content.getAclId();
        // A content without an ACL gets one here, so the lookup below always has an id to resolve.
        if(aclId == null) aclId = content.createAcl();
            
        final Acl acl = this.userServer.findAcl(aclId);

        // An absent attribute reads as "" and leaves the ACL unchanged; "true" in any case clears
        // it, "false" in any case does nothing, and any other value is rejected.
        if (clearStr != null && clearStr.length() > 0) {
            if (clearStr.equalsIgnoreCase("true")) {
                clearAcl(acl);
            } else if (!clearStr.equalsIgnoreCase("false")) {
                throw new SyntaxErrorException(
                        "Invalid value on 'clear' attribute: " + clearStr +
                         ". Only 'true' or 'false' are valid values", aclElement);
            }
        }
        
        // Entries are applied after the optional clear, so clear="true" followed by entry children
        // replaces the ACL's previous contents.
        XMLDOMUtil.iterateOverChildren(aclElement, new ElementLambda() {
            public void performOnElement(Element element) throws Exception
            {
                if (XMLParser.checkElement("entry", element)) {
                    permissionsHandler.handle(element, acl);
                } else {
                    throw new SyntaxErrorException(
                            "Invalid element in acl", element);
                }
            }
        });
    }

    /**
     * Clear the ACL.
     * 
     * @param acl
     *            the ACL
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
    protected void clearAcl(Acl acl) throws Exception
    {
        // Removes entries one by one by principal id, acting as the importer's caller.
        Iterator<AclEntry> entries = acl.entries();

        while (entries.hasNext()) {
            AclEntry entry = entries.next();
            acl.removeEntry(entry.getPrincipalId(), importer.getCaller());
        }
    }
}
