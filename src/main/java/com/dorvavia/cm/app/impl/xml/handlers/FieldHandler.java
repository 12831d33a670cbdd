/*
 * Parses a field element into a FieldModel in two passes. First it checks the required name and
 * input-template attributes and reads the optional label, localization, required and externalid
 * values. Then it sends each child element to a helper handler chosen by tag. Nested fields and
 * layouts go into one child list in document order, and nested fields recurse through a new
 * FieldHandler. Any unknown tag or duplicate definition stops the parse.
 */
package com.dorvavia.cm.app.impl.xml.handlers;

import com.dorvavia.cm.app.impl.xml.TemplateXMLParser;
import com.dorvavia.cm.app.impl.xml.TemplateXMLValidator;
import com.dorvavia.cm.templatemodel.impl.EditorModel;
import com.dorvavia.cm.templatemodel.impl.FieldModel;
import com.dorvavia.cm.templatemodel.impl.IdParameterListModel;
import com.dorvavia.cm.templatemodel.impl.IdParameterModel;
import com.dorvavia.cm.templatemodel.impl.LayoutModel;
import com.dorvavia.cm.templatemodel.impl.ParameterModel;
import com.dorvavia.cm.templatemodel.impl.PolicyModel;
import com.dorvavia.cm.templatemodel.impl.ViewerModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.ElementLambda;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class FieldHandler
{
	protected final static String CLASS = FieldHandler.class.getName();
	protected final static Logger logger = Logger.getLogger(CLASS);
	
	private TemplateXMLValidator validator;
	
	public FieldHandler(TemplateXMLValidator validator)
	{
		this.validator = validator;
	}
	
	public FieldModel handle(final Element fieldElement) throws Exception
	{
		logger.entering(CLASS, "handle", new Object[] { fieldElement });
		
		try
		{
			// Helpers are built on every call and captured by the anonymous lambda below, so they
			// must be final locals. Each one that needs validation shares this handler's
			// validator.
			final PolicyClassHandler policyClassHandler = new PolicyClassHandler();
			final PolicyWidgetHandler policyWidgetHandler = new PolicyWidgetHandler();
			final ParameterHandler parameterHandler = new ParameterHandler();
			final IdParameterHandler idParameterHandler = new IdParameterHandler(validator);
			final IdParameterListHandler idParameterListHandler = new IdParameterListHandler(validator.parser());
			final ContentXMLHandler contentXMLHandler = new ContentXMLHandler(validator);
			// A fresh FieldHandler handles nested field elements, so the nesting depth follows the
			// depth of the XML.
			final FieldHandler fieldHandler = new FieldHandler(validator);
			final LayoutHandler layoutHandler = new LayoutHandler(validator);
	
			final FieldModel fm = new FieldModel();
			
			String fieldName = fieldElement.getAttribute("name");
			// DOM getAttribute returns an empty string for an absent attribute, so the length
			// check is what catches a missing name.
			if (fieldName == null || fieldName.length() == 0)
			{
				throw new SyntaxErrorException("Field name missing");
			}
			fm.setName(fieldName);
			
			String inputTemplateName = fieldElement.getAttribute("input-template");
			if (inputTemplateName == null || inputTemplateName.length() == 0)
			{
				// The message includes the field name, which has already been checked, so a
				// failure can be traced to its field.
				throw new SyntaxErrorException("Input template missing in field " + fieldName);
			}
			fm.setInputTemplate(inputTemplateName);
			
			String label = fieldElement.getAttribute("label");
			// The label is optional, and an empty value leaves the model's label unset.
			if (label != null && label.length() > 0)
			{
				fm.setLabel(label);
			}
			
			getLocalizationDimensions(fieldElement, fm);
			
			try
			{
				fm.setRequired(TemplateXMLParser.getBooleanAttribute(fieldElement, "required"));
			}
			catch (XMLDOMUtil.XMLException see)
			{
				throw new SyntaxErrorException ("Error in field " + fieldName  + ": " + see.getMessage());
			}

			try
			{
				fm.setExternalId(TemplateXMLParser.getAttribute("externalid", fieldElement));
			}
			catch (XMLDOMUtil.XMLException see)
			{
				throw new SyntaxErrorException ("Error in field " + fieldName + ": " + see.getMessage());
			}
			
			XMLDOMUtil.iterateOverChildren(fieldElement, new ElementLambda()
			{
				@Override
				public void performOnElement(Element child) throws Exception
				{
	
					if (TemplateXMLParser.checkElement("policy", child))
					{
						// Only one policy child is allowed; a second one fails rather than
						// replacing the first.
						if (fm.getPolicy() != null)
						{
							throw new SyntaxErrorException("Policy already defined for field " + fm.getName());
						}
						
						PolicyModel pe = policyClassHandler.handle(child);
						
						fm.setPolicy(pe);
					}
					else if (TemplateXMLParser.checkElement("editor", child))
					{
						EditorModel ee = policyWidgetHandler.handleEditor(child);
						
						// A null editor from the widget handler counts as a syntax error here,
						// although null results for param, idparam and the other children are
						// skipped without error.
						if (ee == null)
						{
							throw new SyntaxErrorException("Incorrect editor for field " + fm.getName());
						}
	
						// Editors are keyed by context name, so two editors with the same context
						// name fail. Editors for different contexts can live side by side.
						if (fm.getEditors().containsKey(ee.getContextName()))
						{
							throw new SyntaxErrorException("Editor already specified for field " + fm.getName() + " in context name " +ee.getContextName());
						}
	
						fm.getEditors().put(ee.getContextName(), ee);
					}
					else if (TemplateXMLParser.checkElement("viewer", child))
					{
						ViewerModel ve = policyWidgetHandler.handleViewer(child);
						
						if (ve == null)
						{
							throw new SyntaxErrorException("Incorrect viewer for field " + fm.getName());
						}
	
						// Viewers follow the same rule as editors: at most one per context name.
						if (fm.getViewers().containsKey(ve.getContextName()))
						{
							throw new SyntaxErrorException("Viewer already specified for field " + fm.getName() + 
							" in context name " + ve.getContextName());
						}
	
						fm.getViewers().put(ve.getContextName(), ve);
					}
					else if (TemplateXMLParser.checkElement("param", child))
					{
						ParameterModel pe = parameterHandler.handle(child);
						
						if (pe != null)
						{
							fm.getParameters().add(pe);
						}
					}
					else if (TemplateXMLParser.checkElement("idparam", child))
					{
						IdParameterModel ipe = idParameterHandler.handle(child);
														
						if (ipe != null)
						{
							fm.getIdParameters().add(ipe);
						}
					}
					else if (TemplateXMLParser.checkElement("idparam-list", child))
					{
						IdParameterListModel iple = idParameterListHandler.handle(child);
														
						if (iple != null)
						{
							fm.getIdParameterLists().add(iple);
						}
					}
					else if (TemplateXMLParser.checkElement("help", child))
					{
						String help = XMLDOMUtil.getTrimmedCharacterContent(child);
						
						// Blank help text is ignored, but a later non-empty help element
						// overwrites an earlier one.
						if (help != null && help.length() > 0)
						{
							fm.setHelp(help);
						}
					}
					else if (TemplateXMLParser.checkElement("field", child))
					{
						FieldModel childFe = fieldHandler.handle(child);
						
						if (childFe != null)
						{
							// Nested fields and layouts go into the same child list, which keeps
							// their relative order from the XML.
							fm.getChildElements().add(childFe);
						}
					}
					else if (TemplateXMLParser.checkElement("layout", child))
					{
						LayoutModel childLe = layoutHandler.handle(child);
						
						if (childLe != null)
						{
							fm.getChildElements().add(childLe);
						}
					}
					else if (TemplateXMLParser.checkElement("content-xml", child))
					{
						List<Element> contentXMLStrings = contentXMLHandler.handle(child);
						
						if (contentXMLStrings != null)
						{
							// The translated elements from each content-xml child are added to the
							// end, so several content-xml blocks build up in order.
							fm.getContentXMLElements().addAll(contentXMLStrings);
						}
					}
					else
					{
						// Any child tag not matched above is passed to invalidNode.
						TemplateXMLParser.invalidNode(CLASS, child);
					}
				}
			});
			
			return fm;
		}
		finally
		{
			logger.exiting(CLASS, "handle");
		}
	}

	/**
	 * Splits the comma-separated localized attribute and adds each trimmed token to the model's
	 * localization dimensions. StringTokenizer skips empty tokens between commas, so "a, b,,c"
	 * gives "a", " b" and "c", which are stored as "a", "b" and "c". An absent or empty attribute
	 * adds nothing.
	 */
	void getLocalizationDimensions(final Element fieldElement, final FieldModel fm)
	{
		String localizationDimensionString = fieldElement.getAttribute("localized");
		
		if (localizationDimensionString != null && localizationDimensionString.length() > 0)
		{
			StringTokenizer st = new StringTokenizer(localizationDimensionString, ",");
			
			while (st.hasMoreTokens())
			{
				String localization = st.nextToken();
				
				if (localization != null && localization.length() > 0)
				{
					fm.getLocalizationDimensions().add(localization.trim());
				}
			}
		}
	}
}
