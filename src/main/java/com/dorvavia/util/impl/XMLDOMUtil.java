package com.dorvavia.util.impl;

import com.dorvavia.cm.xml.parsing.impl.ElementLambda;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helpers for reading DOM trees. Child elements are matched by local name (or node name when
 * parsed without namespaces); the NS variants also match the namespace.
 */
public class XMLDOMUtil {

    /**
     * Parses the stream (namespace aware, not validating). A DOCTYPE's DTD is not fetched.
     */
    public static Document createDOMDocument(InputStream in) throws ParseException {
        return createDOMDocument(in, Collections.EMPTY_MAP);
    }

    /**
     * Parses the stream; a DTD whose public or system id is a key of dtds is read from the class
     * path resource named by its value, any other DTD is taken as empty.
     */
    public static Document createDOMDocument(InputStream in, final Map dtds) throws ParseException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(false);

            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    Object resource = dtds != null ? dtds.get(publicId) : null;

                    if (resource == null && dtds != null) {
                        resource = dtds.get(systemId);
                    }

                    InputStream dtd = resource != null
                        ? XMLDOMUtil.class.getClassLoader().getResourceAsStream(resource.toString())
                        : null;

                    return dtd != null ? new InputSource(dtd) : new InputSource(new StringReader(""));
                }
            });

            return builder.parse(in);
        } catch (ParserConfigurationException e) {
            throw new ParseException("Could not create XML parser", e);
        } catch (SAXException e) {
            throw new ParseException("Could not parse XML: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new ParseException("Could not read XML: " + e.getMessage(), e);
        }
    }

    /**
     * Whether the element has the given namespace and local name.
     */
    public static boolean checkElement(String namespaceURI, String localName, Element element) {
        return element != null && namespaceURI.equals(element.getNamespaceURI())
            && localName.equals(localName(element));
    }

    public static List getAllChildElements(Element parent) {
        List result = new ArrayList();

        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                result.add(child);
            }
        }

        return result;
    }

    public static List getChildElementsByTagName(String name, Element parent) {
        return getChildElementsByTagNameNS(null, name, parent);
    }

    /**
     * A null namespace matches any namespace.
     */
    public static List getChildElementsByTagNameNS(String namespaceURI, String name, Element parent) {
        List result = new ArrayList();

        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(localName(child))
                && (namespaceURI == null || namespaceURI.equals(child.getNamespaceURI()))) {
                result.add(child);
            }
        }

        return result;
    }

    /**
     * The only child element of that name, or null if there is none.
     * @throws XMLException if there is more than one
     */
    public static Element extractSingleChild(String name, Element parent) {
        return single(getChildElementsByTagName(name, parent), name, parent);
    }

    public static Element extractSingleChildNS(String namespaceURI, String name, Element parent) {
        return single(getChildElementsByTagNameNS(namespaceURI, name, parent), name, parent);
    }

    /**
     * The text of the only child element of that name (see getText), or null if there is none.
     */
    public static String extractSingleChildText(String name, Element parent) {
        Element child = extractSingleChild(name, parent);

        return child != null ? getText(child) : null;
    }

    /**
     * The text and CDATA of the element's own children, joined as they are; "" if it has none.
     */
    public static String getCharacterContent(Element element) {
        StringBuffer text = new StringBuffer();

        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }

        return text.toString();
    }

    public static String getTrimmedCharacterContent(Element element) {
        return getCharacterContent(element).trim();
    }

    /**
     * The trimmed character content, or null if it is empty.
     */
    public static String getText(Element element) {
        String text = getTrimmedCharacterContent(element);

        return text.length() > 0 ? text : null;
    }

    /**
     * The attribute's value (namespaceURI may be null). A missing attribute gives defaultValue,
     * or an XMLException if it is required.
     */
    public static String getAttribute(Element element, String name, String namespaceURI,
                                      boolean required, String defaultValue) {
        boolean present = namespaceURI != null
            ? element.hasAttributeNS(namespaceURI, name) : element.hasAttribute(name);

        if (!present) {
            if (required) {
                throw new XMLException("Required attribute '" + name + "' missing in element '"
                                       + element.getNodeName() + "'");
            }

            return defaultValue;
        }

        return namespaceURI != null ? element.getAttributeNS(namespaceURI, name) : element.getAttribute(name);
    }

    /**
     * Performs the lambda on each child element in document order.
     */
    public static void iterateOverChildren(Element parent, ElementLambda lambda) throws Exception {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                lambda.performOnElement((Element) child);
            }
        }
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private static Element single(List elements, String name, Element parent) {
        if (elements.size() > 1) {
            throw new XMLException("More than one '" + name + "' in element '" + parent.getNodeName() + "'");
        }

        return elements.isEmpty() ? null : (Element) elements.get(0);
    }

    /**
     * XML that does not have the expected form.
     */
    public static class XMLException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public XMLException(String message) {
            super(message);
        }

        public XMLException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * XML that could not be parsed.
     */
    public static class ParseException extends Exception {
        private static final long serialVersionUID = 1L;

        public ParseException(String message) {
            super(message);
        }

        public ParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
