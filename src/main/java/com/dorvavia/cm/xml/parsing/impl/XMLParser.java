package com.dorvavia.cm.xml.parsing.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.handlers.ElementHandler;
import com.dorvavia.common.logging.LogUtil;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Parses import XML (namespace http://www.dorvavia.com/dorvavia/cm/xmlio) into DOM and hands it to
 * element handlers; reads content ids and keeps the external ids of the current batch.
 */
public class XMLParser
{
    protected static final String CLASS = XMLParser.class.getName();
    protected static final Logger LOG = LogUtil.getLog();

    public static final String NAMESPACE = "http://www.dorvavia.com/dorvavia/cm/xmlio";

    protected PolicyCMServer server;

    private DocumentBuilder documentBuilder;

    /**
     * One set of external ids for each batch being parsed, innermost first.
     */
    private LinkedList<Set<String>> batchExternalIds = new LinkedList<Set<String>>();

    public XMLParser(PolicyCMServer server) throws ParserConfigurationException, CMException
    {
        this.server = server;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // No external entities or DTDs are fetched while parsing.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setExpandEntityReferences(false);
        documentBuilder = factory.newDocumentBuilder();
        documentBuilder.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e)
            {
                LOG.logp(Level.WARNING, CLASS, "parse", lineMessage(e));
            }

            public void error(SAXParseException e) throws SAXParseException
            {
                throw e;
            }

            public void fatalError(SAXParseException e) throws SAXParseException
            {
                throw e;
            }
        });
    }

    public DocumentBuilder getDocumentBuilder()
    {
        return documentBuilder;
    }

    /**
     * Accepts a Document, Element, InputStream or String (the XML itself) and passes the root or
     * given element to the handler. Malformed XML gives a SyntaxErrorException naming its line.
     */
    public void parse(Object toParse, ElementHandler handler) throws Exception
    {
        Element element;
        try {
            if (toParse instanceof Document) {
                element = ((Document) toParse).getDocumentElement();
            } else if (toParse instanceof Element) {
                element = (Element) toParse;
            } else if (toParse instanceof InputStream) {
                element = documentBuilder.parse((InputStream) toParse).getDocumentElement();
            } else if (toParse instanceof String) {
                element = documentBuilder.parse(new InputSource(new StringReader((String) toParse))).getDocumentElement();
            } else {
                throw new IllegalArgumentException("Can't parse objects of class "
                        + (toParse == null ? null : toParse.getClass().getName()));
            }
        } catch (SAXParseException e) {
            throw new SyntaxErrorException(lineMessage(e), e);
        }
        handle(handler, element);
    }

    static String lineMessage(SAXParseException e)
    {
        return "Line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage();
    }

    public static void handle(ElementHandler handler, Element element) throws Exception
    {
        handler.handle(element);
    }

    /**
     * Passes each child element, in document order, to the handler.
     */
    public static void handleChildren(ElementHandler handler, Element element) throws Exception
    {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                handler.handle((Element) children.item(i));
            }
        }
    }

    public static boolean checkElement(String tagName, Element element)
    {
        return element != null && NAMESPACE.equals(element.getNamespaceURI())
            && tagName.equals(element.getLocalName());
    }

    public static void invalidNode(String className, Element element) throws SyntaxErrorException
    {
        throw new SyntaxErrorException("Invalid element " + element.getNodeName() + " for " + className, element);
    }

    /**
     * Unknown elements are skipped with a warning.
     */
    public static void unknownNode(String className, Element element)
    {
        LOG.logp(Level.WARNING, className, "handle", "Ignoring unknown element " + element.getNodeName()
                + " (namespace " + element.getNamespaceURI() + ")");
    }

    public static int countChildElements(Element element)
    {
        int count = 0;
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns null when the attribute is absent.
     */
    public static String getAttribute(String name, Element element)
    {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * Returns the one child element in the xmlio namespace with the given name, null if there is
     * none; more than one is a syntax error.
     */
    public static Element findSingleChild(Element element, String childName) throws SyntaxErrorException
    {
        return findSingleChild(element, NAMESPACE, childName);
    }

    public static Element findSingleChild(Element element, String namespace, String childName)
        throws SyntaxErrorException
    {
        if (element == null) {
            throw new SyntaxErrorException("Element missing!");
        }
        Element child = null;
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node instanceof Element && childName.equals(node.getLocalName())
                    && (namespace == null ? node.getNamespaceURI() == null : namespace.equals(node.getNamespaceURI()))) {
                if (child != null) {
                    throw new SyntaxErrorException("Multiple " + childName + " children aren't allowed", element);
                }
                child = (Element) node;
            }
        }
        return child;
    }

    /**
     * Trimmed text of the single child, null when the child is absent.
     */
    public static String getTextFromSingleChild(Element parent, String namespace, String childName)
        throws SyntaxErrorException
    {
        Element child = findSingleChild(parent, namespace, childName);
        return child == null ? null : child.getTextContent().trim();
    }

    /**
     * The metadata child of a content element, or null.
     */
    public static Element getMetadataElement(Element contentElement) throws SyntaxErrorException
    {
        return findSingleChild(contentElement, NAMESPACE, "metadata");
    }

    /**
     * The external id in the content element's metadata/contentid, or null when none is given.
     */
    public static String getExternalIdFromContentElement(Element contentElement) throws SyntaxErrorException
    {
        Element metadata = getMetadataElement(contentElement);
        if (metadata == null) {
            return null;
        }
        Element contentId = findSingleChild(metadata, NAMESPACE, "contentid");
        return contentId == null ? null : getExternalId(contentId, NAMESPACE);
    }

    /**
     * The major child, given by name or number. Null when absent.
     */
    public Integer getMajor(Element idElement, String namespace) throws CMException
    {
        String major = getTextFromSingleChild(idElement, namespace, "major");
        if (major == null || major.length() == 0) {
            return null;
        }
        if (major.matches("-?\\d+")) {
            return Integer.valueOf(major);
        }
        return Integer.valueOf(server.getMajorByName(major));
    }

    public static Integer getMinor(Element idElement, String namespace)
    {
        return getInteger(idElement, namespace, "minor");
    }

    public static Integer getVersion(Element idElement, String namespace)
    {
        return getInteger(idElement, namespace, "version");
    }

    public static String getExternalId(Element idElement, String namespace)
    {
        String externalId = getTextFromSingleChild(idElement, namespace, "externalid");
        return externalId == null || externalId.length() == 0 ? null : externalId;
    }

    static Integer getInteger(Element idElement, String namespace, String childName)
    {
        String value = getTextFromSingleChild(idElement, namespace, childName);
        if (value == null || value.length() == 0) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            throw new SyntaxErrorException("Value of " + childName + " is not an integer: " + value, idElement);
        }
    }

    public static int majorOrUndefined(Integer major)
    {
        return major == null ? ContentId.UNDEFINED_MAJOR : major.intValue();
    }

    /**
     * Builds the id the element gives, without asking the server whether it exists. An external id
     * gives an ExternalContentId; otherwise a major is required.
     */
    public ContentId getContentIdNoValidation(Element element) throws Exception
    {
        return readContentId(element);
    }

    ContentId readContentId(Element element) throws CMException
    {
        Integer major = getMajor(element, NAMESPACE);
        Integer minor = getMinor(element, NAMESPACE);
        Integer version = getVersion(element, NAMESPACE);
        String externalId = getExternalId(element, NAMESPACE);

        if (externalId != null) {
            return new ExternalContentId(majorOrUndefined(major),
                    minor == null ? ContentId.UNDEFINED_MINOR : minor.intValue(),
                    version == null ? VersionedContentId.UNDEFINED_VERSION : version.intValue(), externalId);
        }
        if (major == null) {
            throw new SyntaxErrorException("No major or external id specified for content id element", element);
        }
        // Without a minor the id names content still to be created.
        int minorId = minor == null ? ContentId.UNDEFINED_MINOR : minor.intValue();
        if (version == null) {
            return new ContentId(major.intValue(), minorId);
        }
        return new VersionedContentId(major.intValue(), minorId, version.intValue());
    }

    /**
     * The id an id element (contentid, input-template, ...) denotes. An external id that the server
     * knows is returned with its major and minor filled in; an unknown one keeps minor undefined.
     */
    public ContentId identifyContent(Element idElement) throws CMException
    {
        if (idElement == null) {
            throw new SyntaxErrorException("Content id element missing");
        }
        ContentId id = readContentId(idElement);
        if (id instanceof ExternalContentId && id.getMinor() == ContentId.UNDEFINED_MINOR) {
            ExternalContentId externalId = (ExternalContentId) id;
            VersionedContentId found = server.findContentIdByExternalId(new ExternalContentId(externalId.getExternalId()));
            if (found != null) {
                id = new ExternalContentId(found.getMajor(), found.getMinor(), externalId.getVersion(),
                        externalId.getExternalId());
            }
        }
        return id;
    }

    /**
     * Turns an external id into the content's real id. An external id of content created in the
     * current batch is returned as it is; one that is unknown is a syntax error.
     */
    public ContentId resolveContentId(ContentId id) throws CMException
    {
        if (!(id instanceof ExternalContentId)) {
            return id;
        }
        ExternalContentId externalId = (ExternalContentId) id;
        VersionedContentId found = server.findContentIdByExternalId(new ExternalContentId(externalId.getExternalId()));
        if (found != null) {
            return externalId.getVersion() == VersionedContentId.UNDEFINED_VERSION
                ? found.getContentId() : new VersionedContentId(found, externalId.getVersion());
        }
        if (batchContainsExternalId(externalId)) {
            return id;
        }
        throw new SyntaxErrorException("External id " + externalId.getExternalId() + " does not exist");
    }

    /**
     * The id in the metadata element's contentid child.
     */
    public ContentId getContentId(Element metadata) throws CMException
    {
        if (metadata == null) {
            throw new SyntaxErrorException("Content without metadata");
        }
        Element contentId = findSingleChild(metadata, NAMESPACE, "contentid");
        if (contentId == null) {
            throw new SyntaxErrorException("No contentid in metadata", metadata);
        }
        return identifyContent(contentId);
    }

    /**
     * The input template in the metadata element, null when none is given.
     */
    public ContentId getInputTemplateId(Element metadata) throws CMException
    {
        Element inputTemplate = metadata == null ? null : findSingleChild(metadata, NAMESPACE, "input-template");
        return inputTemplate == null || countChildElements(inputTemplate) == 0 ? null : identifyContent(inputTemplate);
    }

    /**
     * The security parent in the content element's metadata, null when none is given.
     */
    public ContentId getSecurityParent(Element contentElement) throws CMException
    {
        Element metadata = getMetadataElement(contentElement);
        Element securityParent = metadata == null ? null : findSingleChild(metadata, NAMESPACE, "security-parent");
        return securityParent == null || countChildElements(securityParent) == 0 ? null : identifyContent(securityParent);
    }

    public void pushBatchExternalIds()
    {
        batchExternalIds.addFirst(new HashSet<String>());
    }

    public void popBatchExternalIds()
    {
        batchExternalIds.removeFirst();
    }

    /**
     * Records an external id as imported by the current batch; outside a batch it is not kept.
     */
    public void addBatchExternalId(ExternalContentId externalId)
    {
        if (!batchExternalIds.isEmpty()) {
            batchExternalIds.getFirst().add(externalId.getExternalId());
        }
    }

    /**
     * True if this or an enclosing batch imports content with the external id.
     */
    public boolean batchContainsExternalId(ExternalContentId externalId)
    {
        for (Set<String> ids : batchExternalIds) {
            if (ids.contains(externalId.getExternalId())) {
                return true;
            }
        }
        return false;
    }
}
