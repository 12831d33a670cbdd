/*
 * Walks a "policy" element and applies it to the matching child of a given Policy. handle looks up
 * the named child policy and then dispatches each child element by name to the value, component,
 * file or contentref handler. Nested "policy" elements recurse through handle with the found
 * policy as the new parent, so the XML nesting mirrors the policy tree. The file handler is
 * created and initialised in init, and the contentref handler comes from the importer's registry,
 * so init must run before handle.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.ElementLambda;
import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.cm.xml.parsing.impl.XMLParser;
import com.dorvavia.ejb.cm.LockException;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;

import org.w3c.dom.Element;

public class PolicyHandler implements PolicyElementHandler, RegisteredHandler
{
    protected static final String CLASS = PolicyHandler.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Both are built with the object and need no importer.
     */
    private ValueHandler valueHandler = new ValueHandler();
    private ComponentHandler componentHandler = new ComponentHandler();
    private ContentListHandler contentListHandler;
    private FileElementHandler fileHandler;
    private ContentRefHandler contentRefHandler;
    
    public void init(XMLImporter importer) 
    	throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
    	// A private FileElementHandler instance is created and given the importer here, rather
    	// than fetched from the registry.
    	this.fileHandler = new FileElementHandler();
        fileHandler.init(importer);
    	
    	contentRefHandler = (ContentRefHandler) importer.getHandler(ContentRefHandler.class);    	
    }
    
    public void handle(Element element, Policy policy) throws PermissionDeniedException, CMException, SyntaxErrorException, InvalidSessionKeyException, LockException, FinderException, IOException, Exception
    {
        logger.entering(CLASS, "handle", new Object[] { element, policy } );
        
        try {
            String policyName = element.getAttribute("name");
            
            if (policyName == null) {
                throw new SyntaxErrorException("Policy without name encountered");
            }
            
            // All children of this element act on the found child policy, not on the one passed
            // in. For <policy name="a"><policy name="b"/></policy> applied to the root, "a" is
            // looked up in the root and "b" in "a".
            Policy newPolicy = XMLImporter.findChildPolicy(policy, policyName);
            
            logger.logp(Level.FINE, CLASS, "startElement", "Start handling policy", 
                new Object[] { newPolicy.getPolicyName(), newPolicy, policy } );
            
            handleChildren(element, newPolicy);
            
        } catch (Exception e) {
            logger.throwing(CLASS, "handle", e);
            throw e;
        } finally {
            logger.exiting(CLASS, "handle");
        }
    }

    /**
     * Every child element is handled against the same policy, in document order.
     */
    public void handleChildren(Element element, final Policy policy) throws PermissionDeniedException, CMException, SyntaxErrorException, InvalidSessionKeyException, LockException, FinderException, IOException, Exception 
    {
        XMLDOMUtil.iterateOverChildren(element, new ElementLambda()
        {
            public void performOnElement( Element param ) throws PermissionDeniedException, CMException, SyntaxErrorException, InvalidSessionKeyException, LockException, FinderException, IOException, Exception 
            {
                handleChild(param, policy);
            } 
        });        
    }

    public void handleChild(Element element, Policy policy) throws PermissionDeniedException, CMException, SyntaxErrorException, InvalidSessionKeyException, LockException, FinderException, IOException, Exception
    {
        logger.entering(CLASS, "handleChild", new Object[] { element, policy });
        
        try {
            // A nested policy is handled with the current policy as its parent.
            if (XMLParser.checkElement("policy", element)) {
                handle(element, policy);
            
            } else if (XMLParser.checkElement("value", element)) {
                valueHandler.handle(element, policy);
                
            } else if (XMLParser.checkElement("component", element)) {
                componentHandler.handle(element, policy);
                
            } else if (XMLParser.checkElement("file", element)) {
                fileHandler.handle(element, policy);
                
            } else if (XMLParser.checkElement("contentref", element)) {
                contentRefHandler.handle(element, policy);
                
            } else {
                // Any element name not matched above goes to XMLParser.unknownNode, tagged with
                // this class name.
                XMLParser.unknownNode(CLASS, element);				
            }
        } finally {
            logger.exiting(CLASS, "handleChild");
        }
    }
}
