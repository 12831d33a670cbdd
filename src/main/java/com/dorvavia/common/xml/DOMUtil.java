package com.dorvavia.common.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM Document and Element utilities.
 */
public class DOMUtil
{
	/**
	 * Create and append an element as a child of the supplied node.
	 * @param node The parent node.
	 * @param tagName The name of the element to create.
	 * @throws IllegalArgumentException if node or tagName is null.
	 * @throws DOMException if the element could not be appended to node.
	 * @return The newly created element.
	 */
	public static Element append(Node node, String tagName) 
		throws IllegalArgumentException, DOMException {
		if ((node == null) || (tagName == null))
			throw new IllegalArgumentException(node == null ? "Node can't be null" : "Tag name can't be null");
		// The new element must come from the parent's own document, or appendChild rejects it as
		// belonging to another document.
		Document document = getDocument(node);
		return (Element)node.appendChild(document.createElement(tagName));
	}
	
	/**
	 * Create and append a Text node as a child of the supplied node.
	 * @param node The parent node.
	 * @param string The String value of the Text node to append.
	 * @throws IllegalArgumentException if node or string is null.
	 * @throws DOMException if the Text node could not be appended to node.
	 * @return The newly created Text node.
	 */
	public static Text appendText(Node node, String string) 
		throws IllegalArgumentException, DOMException {
		if ((node == null) || (string == null))
			throw new IllegalArgumentException(node == null ? "Node can't be null" : "String can't be null");
		// The text node must come from the parent's own document for appendChild to accept it.
		Document document = getDocument(node);
		return (Text)node.appendChild(document.createTextNode(string));
	}

	/**
	 * Append the the Element from a Document as a child of another node.
	 * The document element is imported to the node owner document.
	 * @param node The parent node.
	 * @param document The Document containing the element to be appended.
	 * @throws IllegalArgumentException if node or document is null.
	 * @throws DOMException if the node could not be appended to node.
	 * @return The newly appended element.
	 */
	public static Element appendDocument(Node node, Document document)
		throws IllegalArgumentException, DOMException
	{
		if ((node == null) || (document == null))
			throw new IllegalArgumentException(node == null ? "Node can't be null" : "Document can't be null");
		final Element element = document.getDocumentElement();
		// A document without a root element returns null instead of appending anything.
		if (element == null)
			return null; // empty document - nothing to do
		// The element belongs to another document, so it is deep-imported first; the source
		// document is left untouched and the imported copy is what gets appended and returned.
		final Document domNodeDocument = getDocument(node);
		final Element importedElement = 
			(Element)domNodeDocument.importNode(element, true);
		node.appendChild(importedElement);
		return importedElement;
	}
	
	/**
	 * Create a new DocumentBuilder. 
	 * @return The newly created instance.
	 * @throws ParserConfigurationException If a suitable parser configuration can't be found
	 */
	public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getNamespaceURI and getLocalName to return values;
		// checkElementNS compares against them.
		builderFactory.setNamespaceAware(true);
		builderFactory.setIgnoringElementContentWhitespace(true);
		builderFactory.setValidating(false);
		DocumentBuilder parser = builderFactory.newDocumentBuilder();
		parser.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
			{
				// Every external entity or DTD reference is answered with an in-memory stream
				// instead of being fetched, so parsing never reads external resources.
				return new InputSource(new ByteArrayInputStream("".getBytes()));
			}
		});    	
		return parser;
	}

	/**
	 * Get the text content of an element (equivalent to Node.getTextContent in DOM level 3.0).
	 * @param element The element for which to return the textContents.
	 * @return The text contents.
	 */
	public static String getTextContent(Element element) {
		StringBuffer buffer = new StringBuffer();
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			// Only direct text and CDATA children are joined; text inside nested elements is
			// skipped, so <a>x<b>y</b>z</a> gives "xz".
			switch (node.getNodeType()) {		
			case Node.CDATA_SECTION_NODE:
			case Node.TEXT_NODE:
				buffer.append(node.getNodeValue());
				break;
			}
		}
		return buffer.toString();
	}

	private static Document getDocument(final Node node) {
		// A Document has no owner document, so the node itself is used in that case.
		return node instanceof Document ? (Document)node : node.getOwnerDocument();
	}
	
	/**
	 * Get the child elements, if any, of a node that match a given namespace and local name.
	 * @param namespaceURI The namespace URI.
	 * @param localName The local name.
	 * @param node The node to retrieve child elements from.
	 * @return The child elements that match, possibly an empty list.
	 */
	public static List<Node> getChildElementsByTagNameNS(String namespaceURI, 
			String localName, Node node) {
		List<Node> nodeList = new ArrayList<Node>();
		NodeList childNodes = node.getChildNodes();
		// Only direct children are examined, not deeper descendants.
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			if (child instanceof Element && 
				checkElementNS(namespaceURI, localName, (Element)child)) {
				nodeList.add(child);
			}
		}
		return nodeList;
	}
	
	/**
	 * Find the first element child by namespace and local name.
	 * @param namespaceURI The namespace URI.
	 * @param localName The local name.
	 * @param node The node to return the first child from.
	 * @return The first child that matches, or null if none is found.
	 */
	public static Element getFirstElementByTagNameNS(
			String namespaceURI, String localName, Node node) {
		// Stays null when no direct child matches.
		Element element = null;
		List<?> list = getChildElementsByTagNameNS(namespaceURI, localName, node);		
		if (list.size() > 0) {
			element = (Element)list.get(0);
		}
		return element;
	}
	
	/**
	 * Check if the namespace URI and the local name of an element match an 
	 * expected value.
	 * @param namespaceURI The namespace URI.
	 * @param localName The local name.
	 * @param element The Element to check.
	 * @return true if the element namespace URI and local name parts match the supplied values.
	 */
	public static boolean checkElementNS(String namespaceURI, 
			String localName, Element element) {
		boolean ok = false;
		String elementNSURI = element.getNamespaceURI();
		String elementName = element.getLocalName();
		// A null namespaceURI matches only elements without a namespace; the reference comparison
		// covers the null-to-null case.
		ok = (namespaceURI != null && namespaceURI.equals(elementNSURI)) || 
			  namespaceURI == elementNSURI;
		// localName must not be null, and it is matched literally, with no wildcard.
		ok = ok && (localName.equals(elementName));
		return ok;
	}
}
