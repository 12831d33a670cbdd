/*
 * Imports a content list element into a list of the content. handle picks the default or grouped
 * list from the policy or the content, and empties it first when the mode is reset. handleChildren
 * then gives each entry or tocentry child to ContentListEntryHandler together with its running
 * entry number, and every other child to ContentHandler. init must run first, because it supplies
 * the importer and fetches the entry handler.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers;

import com.dorvavia.cm.MajorInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.ElementLambda;
import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.cm.xml.parsing.impl.XMLParser;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class ContentListHandler implements RegisteredHandler {
	protected static final String CLASS = ContentListHandler.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);
	
	protected XMLImporter importer;
	
	/**
	 * Processes entry and tocentry children; obtained from the importer's handler registry in
	 * init.
	 */
	protected ContentListEntryHandler tocEntryHandler;
		
	public void init(XMLImporter importer) throws NoSuchMethodException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException
	{
		this.importer = importer;
		tocEntryHandler = (ContentListEntryHandler) importer.getHandler(ContentListEntryHandler.class);
	}

	/**
	 * Builds the exception for content with several lists and no group, without throwing it. When
	 * the major cannot be looked up, the message shows "unknown major" and the number.
	 */
	protected SyntaxErrorException groupMissingException(String group, Content content) {
		int major = content.getContentId().getMajor();
		String majorName;
		try {
			MajorInfo majorInfo = importer.getServer().getMajorInfo(major);
			majorName = majorInfo.getName();
		} catch (CMException e) {
			majorName = "unknown major " + major;
		}
		return new SyntaxErrorException("Must specify group of toc for content " +
				"with multiple tocs: group='" + group + "', content='" + content +
				"', major='" + majorName + "'");
	}

	public void handle(final Element element, Policy policy, Content content) 
	throws Exception
	{
		logger.entering(CLASS, "handle", new Object[] { element, content });

		try {
			String group = XMLParser.getAttribute("group", element);
			String name = XMLParser.getAttribute("name", element);
		
			// Any non-empty name attribute is rejected.
			if (name != null && name.length() > 0) {
				throw new SyntaxErrorException("Names for content lists " +
						"are no longer supported", element);
			}
		
			ContentList target;
			String mode = element.getAttribute("mode");

			if (group == null) {
				// Uses the policy's own list when the policy is itself a Content, and otherwise
				// the list of the passed content; a null group selects the default list.
				if (policy instanceof Content) {
					target = ((Content) policy).getContentList();
				} else {
					target = content.getContentList();
				}
			} else {
				if (policy instanceof Content) {
					target = ((Content) policy).getContentList(group);
				} else {
					target = content.getContentList(group);
				}
			}
		
			// reset empties the list before the children are applied, so every entry is inserted
			// into an empty list.
			if (mode != null && mode.equals("reset")) {
				XMLImporter.clearContentList(target);
			} 
			
			handleChildren(element, policy, target);
		} finally {
			logger.exiting(CLASS, "handle");
		}
	}
	
    protected void handleChildren(final Element element, 
            final Policy targetPolicy,
            final ContentList target) 
    throws Exception
    {
        XMLDOMUtil.iterateOverChildren(element, new ElementLambda() {
            // Counts only entry and tocentry children, so other children placed between entries do
            // not shift the implicit positions.
            int entryIndex = 0;

            @Override
            public void performOnElement(Element child) throws Exception {
                if (XMLParser.checkElement("entry", child) ||
                    XMLParser.checkElement("tocentry", child)) {
                    tocEntryHandler.handle(child, targetPolicy.getContent(), target,
                            entryIndex++);
                } else {
                    ContentHandler contentHandler = (ContentHandler) importer.getHandler(ContentHandler.class);
                    contentHandler.handleChild(child, targetPolicy, targetPolicy.getContent());    
                }
            }
        });
	}
	
}
