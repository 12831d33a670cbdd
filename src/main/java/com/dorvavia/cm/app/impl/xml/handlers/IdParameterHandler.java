/*
 * Builds an IdParameterModel from an idparam element, using its required name attribute and a
 * content id that the template parser reads from the same element without validation. The parser
 * comes from the validator given to the constructor.
 */
package com.dorvavia.cm.app.impl.xml.handlers;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.xml.TemplateXMLParser;
import com.dorvavia.cm.app.impl.xml.TemplateXMLValidator;
import com.dorvavia.cm.templatemodel.impl.IdParameterModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

import java.util.logging.Logger;

import org.w3c.dom.Element;

public class IdParameterHandler
{
	protected final static String CLASS = IdParameterHandler.class.getName();
	protected final static Logger logger = Logger.getLogger(CLASS);
	
	private TemplateXMLParser parser;
	
	public IdParameterHandler(TemplateXMLValidator validator)
	{
		// Only the validator's parser is kept; the validator itself is not used after
		// construction.
		parser = validator.parser();
	}
	
	public IdParameterModel handle(Element element) throws Exception
	{
		logger.entering(CLASS, "handle", new Object[] { element });
		
		try
		{
			String contentRefName = element.getAttribute("name");
			// The name is checked before any content id is read, so a nameless element fails
			// before the parser is called.
			if (contentRefName == null || contentRefName.length() == 0)
				throw new SyntaxErrorException("Id parameters must have name attribute");
				
			// The content id comes from the element's own data, read through the parser's
			// no-validation path.
			ContentId contentRefTarget = parser.getContentIdNoValidation(element);
			
			IdParameterModel idParameter = new IdParameterModel();
			idParameter.setContentId(contentRefTarget);
			idParameter.setName(contentRefName);
			return idParameter;
		}
		finally
		{
			logger.exiting(CLASS, "handle");
		}	
	}
}
