/*
 * Parses an idparam-list element into an IdParameterListModel that holds its required name and one
 * content id per contentid child. Each contentid child is read by the template parser without
 * validation and added in document order. Any other child tag is passed to invalidNode. Unlike
 * IdParameterHandler, this handler takes the parser directly rather than a validator.
 */
package com.dorvavia.cm.app.impl.xml.handlers;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.xml.TemplateXMLParser;
import com.dorvavia.cm.templatemodel.impl.IdParameterListModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.ElementLambda;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class IdParameterListHandler
{
	protected final static String CLASS = IdParameterListHandler.class.getName();
	protected final static Logger logger = Logger.getLogger(CLASS);
	
	private TemplateXMLParser parser;
	
	public IdParameterListHandler(TemplateXMLParser parser)
	{
		this.parser = parser;
	}
	
	public IdParameterListModel handle(final Element listElement) throws Exception
	{
		logger.entering(CLASS, "handle", new Object[] { listElement });
		
		try
		{
			String contentListName = listElement.getAttribute("name");
			// Missing names are detected by the empty string that getAttribute returns, and they
			// fail before any child is read.
			if (contentListName == null || contentListName.length() == 0)
				throw new SyntaxErrorException("Id parameter lists must have name attribute");
			
			IdParameterListModel idParameterList = new IdParameterListModel();
			idParameterList.setName(contentListName);
			
			// Content ids are appended to the list that the model returns, and the model itself is
			// returned at the end, so the result depends on that list belonging to the model.
			final List<ContentId> contentRefs = idParameterList.getIdParameterList();
			
			XMLDOMUtil.iterateOverChildren(listElement, new ElementLambda()
			{
				@Override
				public void performOnElement(Element child) throws Exception
				{
					// An exact, case-sensitive match on the tag name decides whether a child is a
					// content id entry.
					if (child.getTagName().equals("contentid")) {
						ContentId contentRefTarget = parser.getContentIdNoValidation(child);
						contentRefs.add(contentRefTarget);
					} else {
						// Any child that is not contentid is passed to invalidNode, with this
						// class's name as the reporting class.
						TemplateXMLParser.invalidNode(CLASS, child);
					}
				}
			});
			
			return idParameterList;
		}
		finally
		{
			logger.exiting(CLASS, "handle");
		}	
	}
}
