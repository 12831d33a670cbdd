/*
 * Translates each child element of a content-xml element through the shared TemplateXMLValidator
 * and returns the results in iteration order. The validator is supplied by the caller, and the
 * handler does no filtering of its own.
 */
package com.dorvavia.cm.app.impl.xml.handlers;

import com.dorvavia.cm.app.impl.xml.TemplateXMLValidator;
import com.dorvavia.cm.xml.parsing.impl.ElementLambda;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

public class ContentXMLHandler
{
	protected final static String CLASS = ContentXMLHandler.class.getName();
	protected final static Logger logger = Logger.getLogger(CLASS);
	
	protected TemplateXMLValidator validator;
	
	public ContentXMLHandler(TemplateXMLValidator validator)
	{
		this.validator = validator;
	}

	public List<Element> handle(final Element element) throws Exception
	{
		logger.entering(CLASS, "handle", new Object[] { element });
		// Final so the anonymous ElementLambda can append to it; the caller gets this list, empty
		// if the callback never runs.
		final List<Element> elements = new ArrayList<Element>();
		
		try
		{
			XMLDOMUtil.iterateOverChildren(element, new ElementLambda()
			{
				@Override
				public void performOnElement(Element child)
						throws TransformerException
				{
					// The translated node is stored, not the raw child. An exception from
					// translateNode ends the whole call, so no partial list is returned.
					elements.add(validator.translateNode(child));
				}
			});
		}
		finally
		{
			logger.exiting(CLASS, "handle");
		}
		
		return elements;
	}
}
