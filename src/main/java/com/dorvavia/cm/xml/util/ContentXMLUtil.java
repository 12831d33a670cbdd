/*
 * Helpers that build xmlio-namespace DOM elements under an existing parent: content elements whose
 * metadata is given by external ids, content lists, and list entries that refer to other content.
 * Each append method takes the owner document from the element it is given, attaches the new
 * element and returns it so callers can add further children.
 */
package com.dorvavia.cm.xml.util;

import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContentXMLUtil {

	protected static Logger LOG = LogUtil.getLog();

	public Element appendNewElement(Element parentElement, String elementName) {
		// Null text makes the overload below skip the text node, so the element is left empty.
		return appendNewElement(parentElement, elementName, null);
	}

	public Element appendNewElement(Element parentElement, String elementName, String text) {
		Document doc = parentElement.getOwnerDocument();
		Element element = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", elementName);
		if (text != null) {
			element.appendChild(doc.createTextNode(text));
		}
		parentElement.appendChild(element);
		return element;
	}

	/**
	 * Builds content, then metadata, then contentid; contentid holds major only when given and
	 * always an externalid.
	 */
	public Element appendNewContentElement(Element parentElement, String major, String externalId, String inputTemplate, String securityParent) {
		Document doc = parentElement.getOwnerDocument();

		// Create element for content
		Element contentElement = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "content");

		// Create element for metadata
		Element metadataElement = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "metadata");

		// Create element for contentid
		Element contentIdElement = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");

		// Create element for major
		if (major != null)
			appendNewElement(contentIdElement, "major", major);

		// Create element for externalid
		Element externalIdElement = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "externalid");
		externalIdElement.appendChild(doc.createTextNode(externalId));
		contentIdElement.appendChild(externalIdElement);

		// Create element for input-template
		if (inputTemplate != null) {
			// Added to metadata before contentid is attached, so in the output input-template and
			// security-parent come first and contentid last.
			Element inputTemplateElement = appendNewElement(metadataElement, "input-template", null);
			appendNewElement(inputTemplateElement, "externalid", inputTemplate);
		}

		// Create element for security-parent
		if (securityParent != null) {
			Element inputTemplateElement = appendNewElement(metadataElement, "security-parent", null);
			appendNewElement(inputTemplateElement, "externalid", securityParent);
		}

		// Put contentid in content metadata
		metadataElement.appendChild(contentIdElement);

		// Put metadata in content
		contentElement.appendChild(metadataElement);

		// Put content in parent
		parentElement.appendChild(contentElement);

		// Returns the content element rather than metadata, so callers add components or lists
		// directly to it.
		return contentElement;
	}

	/**
	 * A null name or mode leaves the group or mode attribute off rather than setting an empty
	 * value.
	 */
	public Element appendNewContentListElement(Element parentElement, String contentListName, String mode) {
		Document doc = parentElement.getOwnerDocument();
		Element contentListElement = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentlist");
		if (contentListName != null)
			contentListElement.setAttribute("group", contentListName);
		if (mode != null)
			contentListElement.setAttribute("mode", mode);
		parentElement.appendChild(contentListElement);
		return contentListElement;
	}

	/**
	 * Any negative position omits the position attribute, so -1 gives no explicit position while 0
	 * gives position="0"; a false withMetadata leaves that attribute off.
	 */
	public Element appendNewContentListEntryElement(Element contentListElement, String referredContent, int position, boolean withMetadata, String mode) {
		Document doc = contentListElement.getOwnerDocument();

		// Create element for entry
		Element entryElement = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "entry");

		// Create element for metadata
		Element entryMetadataElement = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "metadata");

		// Create element for referred content
		Element referredContentElement = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "referredContent");

		// Create element for contentid
		Element contentIdElement = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");

		// Create element for externalid
		Element externalIdElement = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "externalid");
		// The referred content is named only by external id; no major or minor is written.
		externalIdElement.appendChild(doc.createTextNode(referredContent));
		contentIdElement.appendChild(externalIdElement);

		// Put contentid in content
		referredContentElement.appendChild(contentIdElement);

		// Put content in metadata
		entryMetadataElement.appendChild(referredContentElement);

		// Set position
		if (position >= 0)
			entryMetadataElement.setAttribute("position", String.valueOf(position));

		// Put metadata in entry
		entryElement.appendChild(entryMetadataElement);

		// Set mode
		if (mode != null)
			entryElement.setAttribute("mode", mode);

		// Set with-meta-data
		if (withMetadata)
			entryElement.setAttribute("withMetadata", "true");

		// Put content in parent
		contentListElement.appendChild(entryElement);

		return entryElement;
	}

	/**
	 * Negated class of the characters XML 1.0 allows: tab, newline, carriage return, space to
	 * U+D7FF, U+E000 to U+FFFD and U+10000 to U+10FFFF; matching is by code point, so valid
	 * surrogate pairs survive while lone surrogates, U+FFFE and U+FFFF are matched.
	 */
	private static final Pattern illegalXMLChars = Pattern.compile("[^\t\n\r -\ud7ff\ue000-\ufffd\\x{10000}-\\x{10ffff}]");

	public static String stripIllegalCharacters(String str) {
		return illegalXMLChars.matcher(str).replaceAll("");
	}
	
}
