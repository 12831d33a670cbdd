/*
 * Turns the trimmed text content of a wrapper element into a ContentListWrapperClassModel that
 * holds that text as the wrapper class name. Blank content is rejected with a SyntaxErrorException
 * instead of producing a model.
 */
package com.dorvavia.cm.app.impl.xml.handlers;

import com.dorvavia.cm.templatemodel.impl.ContentListWrapperClassModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.logging.Logger;

import org.w3c.dom.Element;

public class ContentListWrapperClassHandler
{
	protected final static String CLASS = ContentListWrapperClassHandler.class.getName();
	protected final static Logger logger = Logger.getLogger(CLASS);


	public ContentListWrapperClassHandler()
	{
	}

	public ContentListWrapperClassModel handle(Element wrapperElement) throws Exception
	{
		logger.entering(CLASS, "handle", new Object[] { wrapperElement });
		
		try
		{
			String className = XMLDOMUtil.getTrimmedCharacterContent(wrapperElement);
			
			// A null or zero-length result fails the parse, so the returned model always carries a
			// non-empty class name.
			if (className == null || className.length() == 0)
			{
				throw new SyntaxErrorException("No class name for content list wrapper");
			}
			
			ContentListWrapperClassModel pe = new ContentListWrapperClassModel();
			pe.setContentListWrapperClass(className);
			
			return pe;
		}
		finally
		{
			// Runs on both normal return and thrown exception, so every logged entry gets a
			// matching exit.
			logger.exiting(CLASS, "handle");
		}
	}
	
	
	
}
