/*
 * Sets or clears a named content reference from an XML element. The name attribute is required,
 * and the referred content is identified by a contentid child in the xmlio namespace; a non-empty
 * clear attribute stores null instead. Without a group attribute the reference is set on the
 * policy itself. With a group it is set on the content, which is taken from the policy when one is
 * given. The two-argument handle passes a null content, and init must supply the importer first.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.cm.xml.parsing.impl.XMLParser;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class ContentRefHandler implements PolicyElementHandler, RegisteredHandler {
	protected static final String CLASS = ContentRefHandler.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	XMLImporter importer;
	
	public void init(XMLImporter importer) {
		this.importer = importer;
	}
	
	public void handle(Element element, Policy policy) 
	throws SyntaxErrorException, CMException
	{
		handle(element, policy, null);
	}
	
	public void handle(Element element, Policy policy, Content content) 
	throws SyntaxErrorException, CMException
	{
		logger.entering(CLASS, "handle", new Object [] {element, policy, content});
		try {
			String policyName = "";
			Content c = content; 
			// A given policy's content replaces the content argument.
			if (policy != null) {
				c = policy.getContent(); 
			}
			if (policy != null && policy.getPolicyName() != null) {
				policyName = " '" + policy.getPolicyName() + "'"; 
			}
			
			if (!element.hasAttribute("name")) {
				if (policy != null) {
					throw new SyntaxErrorException("Must supply a name attribute " +
							"for the content reference for policy " +
							policyName, element);
				} else {
					throw new SyntaxErrorException("Must supply a name attribute " +
							"for the content reference", element);
				}
			}
			String name = element.getAttribute("name");
			
			boolean hasComponentGroup = element.hasAttribute("group");
			// group is allowed only for policies that are Content, and is required when no policy
			// is given, because only the grouped setter on the content is then available.
			if (hasComponentGroup && policy != null && 
					!(
					(policy instanceof Content) )) {
				throw new SyntaxErrorException(
						"Policy " + policyName + 
						"does not support group attribute for content " +
						"reference '" + name + "'", element);
			} else if (!hasComponentGroup && policy == null) {
				throw new SyntaxErrorException("Must supply a group attribute for" +
						"content reference " + name, element);
			}

		    String group = element.getAttribute("group");
		    
		    // Any non-empty clear value, even "false", clears the reference.
		    boolean clear = element.getAttribute("clear").length() > 0;

		    ContentId referent = null;
		    if (!clear) {
		    	referent = getContentId(element);
		    }
		    
		    // A resolved id with a negative major or minor means the content was not found.
		    if (!clear && 
		    		(referent.getMajor() < 0 || referent.getMinor() < 0)) {
		        throw new IllegalArgumentException("Couldn't find content: " + 
		                referent + " from: " + element);
		    }

		    
			// Without a group the policy stores the reference by name alone.
			if (!hasComponentGroup && policy != null) {
				logger.logp(Level.FINER, CLASS, "handle", "Setting component value", new Object[] { policy, name, referent });
				policy.setContentReference(name, referent);
			} else {
				logger.logp(Level.FINER, CLASS, "handle", 
						"Setting component value", new Object[] { policy, group, name, referent });
				c.setContentReference(group, name, referent);
			}
		} finally {
			logger.exiting(CLASS, "handle");
		}
	}

	public ContentId getContentId(Element element) throws CMException,
			SyntaxErrorException {
		Element contentId = XMLParser.findSingleChild(element,
				"http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid"); 
		// The importer's parser turns the contentid element into a ContentId.
		ContentId referent = importer.parser().identifyContent(contentId);
		return referent;
	}
}
