/*
 * Turns template definition XML into a TemplateDefinitionModel and offers static DOM helpers for
 * reading it. parse accepts a Document, Element, InputStream or String. Streams and text are
 * parsed with the document builder inherited from XMLParser, and every path ends with the given
 * TemplateDefinitionHandler handling an element. The helpers return null for an absent child and
 * throw SyntaxErrorException for a repeated child or a malformed value.
 */
package com.dorvavia.cm.app.impl.xml;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.xml.handlers.TemplateDefinitionHandler;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.templatemodel.impl.TemplateDefinitionModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.XMLParser;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TemplateXMLParser extends XMLParser {
	public TemplateXMLParser(PolicyCMServer server) throws ParserConfigurationException, CMException {
		super(server);
	}
	
	/**
	 * Only direct element children are scanned, with exact tag-name matching; the result is null
	 * when none match, and a second match throws, so at most one such child is allowed.
	 */
	public static Element findSingleChild(Element element, String childName) throws SyntaxErrorException {
		if (element == null) {
			throw new SyntaxErrorException("Element missing!");
		}
		
		if (childName == null) {
			throw new SyntaxErrorException("Null child name");
		}
		
		NodeList children = element.getChildNodes();
		Element child = null;
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				Element childElem = (Element) children.item(i);
				
				if (childElem.getTagName().equals(childName)) {
					if (child != null) {
						throw new SyntaxErrorException("Multiple " + childName + " children aren't allowed in " +
								element.getNodeName() + "(" + element + ")");
					} else {
						child = childElem;
					}
				}
			}
		}

		return child;
	}	

	/**
	 * Accepts 'true' or 'false' in any letter case. A missing or empty attribute yields false, and
	 * any other text throws.
	 */
	public static boolean getBooleanAttribute(Element element, String attributeName) throws SyntaxErrorException {
		String attributeString = element.getAttribute(attributeName); 
		boolean attribute = false;
		
		if (attributeString != null && attributeString.length() > 0) {
			if (attributeString.equalsIgnoreCase("true")) {
				attribute = true;
			} else if (attributeString.equalsIgnoreCase("false")) {
				attribute = false;
			} else {
				throw new SyntaxErrorException("Illegal boolean value of attribute " + attributeName + ": " + attributeString);			
			}
		}
		
		return attribute;
	}
	
	public static String getTextFromSingleChild(Element parent, String childName) throws SyntaxErrorException {
		String result = null;
		
		Element text = findSingleChild(parent, childName);
		
		if (text != null) {
			result = XMLDOMUtil.getTrimmedCharacterContent(text);
		}
		
		return result;		
	}
	
	/**
	 * Returns null when the child is absent. Otherwise its text must parse as a decimal int, so
	 * '12' gives 12, while '1.5' or a value out of int range throws SyntaxErrorException.
	 */
	public static Integer getIntegerFromSingleChild(Element parent, String childName) throws SyntaxErrorException {
		Integer result = null;
		
		String string = getTextFromSingleChild(parent, childName);
		
		if (string != null) {
			try {
				result = new Integer(Integer.parseInt(string));
			} catch (NumberFormatException e) {
				throw new SyntaxErrorException("Value of integer element " + childName + "(" + parent + 
						") was not an integer: " + string);
			}
		}

		return result;		
	}
	
	public static boolean checkElement(String tagName, Element element) {
	    return XMLDOMUtil.checkElement("http://www.dorvavia.com/dorvavia/cm/app/xml", tagName, element);
	}

	/**
	 * Returns a contentid. Does not check that the contentid exists in 
	 * Dorvavia CMS. 
	 */
	public ContentId getContentIdNoValidation(Element element) throws Exception {
		String namespace = "http://www.dorvavia.com/dorvavia/cm/app/xml";

		Integer major = getMajor(element, namespace);
		Integer minor = getMinor(element, namespace);
		Integer version = getVersion(element, namespace);
		String externalId = getExternalId(element, namespace);
		ContentId id = null;
		
		// A non-empty external id takes precedence, and minor and version are then ignored.
		// Otherwise a minor is required, and -1 counts as missing. A version turns the id into a
		// versioned one; for example, minor 5 with version 2 gives a VersionedContentId.
		if (externalId != null && externalId.length() > 0) {
			id = new ExternalContentId(majorOrUndefined(major), externalId);
		}

		if (id == null) {
			if (minor == null || minor.intValue() == -1) {
				throw new SyntaxErrorException("No minor specified for content id element " + element);
			}

			if (version == null) {
				id = new ContentId(majorOrUndefined(major), minor.intValue());
			} else {
				id = new VersionedContentId(majorOrUndefined(major), minor.intValue(), version.intValue());
			}
		}

		return id;
	}

	TemplateDefinitionModel reallyParse(InputStream input, TemplateDefinitionHandler handler)
			throws Exception {
		Document doc = getDocumentBuilder().parse(input);

		return reallyParse(doc, handler);
	}

	TemplateDefinitionModel reallyParse(String input, TemplateDefinitionHandler handler)
			throws Exception {
		// The text is wrapped in a reader so DocumentBuilder parses it as XML content instead of
		// treating the String as a URI.
		Document doc = getDocumentBuilder().parse(new InputSource(new StringReader(input)));

		return reallyParse(doc, handler);
	}

	TemplateDefinitionModel reallyParse(Element element, TemplateDefinitionHandler handler)
			throws Exception {
		return handler.handle(element);
	}

	TemplateDefinitionModel reallyParse(Document doc, TemplateDefinitionHandler handler)
			throws Exception {
		// Only the document element is handed to the handler; a nested element can be passed
		// directly through the Element overload.
		return handler.handle(doc.getDocumentElement());
	}

	public TemplateDefinitionModel parse(Object toParse, TemplateDefinitionHandler handler)
			throws Exception {
		// Dispatch follows the runtime type; a null argument matches no branch and fails with a
		// NullPointerException when the error message calls getClass.
		if (toParse instanceof Document) {
			return reallyParse((Document) toParse, handler);
		} else if (toParse instanceof Element) {
			return reallyParse((Element) toParse, handler);
		} else if (toParse instanceof InputStream) {
			return reallyParse((InputStream) toParse, handler);
		} else if (toParse instanceof String) {
			return reallyParse((String) toParse, handler);
		} else {
			throw new IllegalArgumentException("Can't parse objects of class "
					+ toParse.getClass().getName());
		}
	}
}
