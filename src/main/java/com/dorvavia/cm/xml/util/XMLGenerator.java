package com.dorvavia.cm.xml.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Minimalistic support class for creating an XML document that describes one or
 * more Dorvavia Content objects.
 */
@PublicApi
public abstract class XMLGenerator {
    protected static final String CLASS = XMLGenerator.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Package-private so subclasses in this package use the field directly.
     */
    Document document;
    /**
     * Null when a document was passed in.
     */
    DocumentBuilder documentBuilder;

    /**
     * Create a new empty document.
     */
    public XMLGenerator() throws ParserConfigurationException {
        this(null);
    }

    /**
     * @param document W3C DOM document, if null, a new document will be
     *            created.
     * @throws ParserConfigurationException Cannot create the document builder.
     */
    public XMLGenerator(Document document) throws ParserConfigurationException {
        // Namespace awareness is set so the builder and its documents belong to a namespace-aware
        // setup, matching the createElementNS calls.
        if (document == null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            documentBuilder = factory.newDocumentBuilder();
            this.document = documentBuilder.newDocument();
        } else {
            this.document = document;
        }
    }

    /**
     * Replaces the working document. This needs documentBuilder, which exists only when the
     * generator created its own document. Elements made earlier stay with the old document.
     */
    public Document newDocument() {
        document = documentBuilder.newDocument();

        return document;
    }

    /**
     * Identity transform of the whole document, indented, with bytes written in the given
     * encoding.
     */
    public static void writeDocument(String encoding, Document doc, OutputStream out)
            throws TransformerConfigurationException, TransformerException {
        Transformer trafo = TransformerFactory.newInstance().newTransformer();
        trafo.setOutputProperty(OutputKeys.INDENT, "yes");
        trafo.setOutputProperty(OutputKeys.ENCODING, encoding);
        trafo.transform(new DOMSource(doc), new StreamResult(out));
    }

    /**
     * Characters go to the writer, so the encoding only names the charset in the XML declaration.
     */
    public static void writeDocument(String encoding, Document doc, StringWriter out)
            throws TransformerConfigurationException, TransformerException {
        Transformer trafo = TransformerFactory.newInstance().newTransformer();
        trafo.setOutputProperty(OutputKeys.INDENT, "yes");
        trafo.setOutputProperty(OutputKeys.ENCODING, encoding);
        trafo.transform(new DOMSource(doc), new StreamResult(out));
    }

    /**
     * Get the document as constructed.
     * 
     * @return Document as constructed.
     */
    public Document getDocument() {
        return document;
    }

    /**
     * Prints out a document to a string
     */
    public String getDocumentAsString(String encoding)
            throws TransformerConfigurationException, TransformerException, UnsupportedEncodingException {
        logger.entering(CLASS, "getDocumentAsString");
        try {
            Transformer trafo = TransformerFactory.newInstance().newTransformer();
            trafo.setOutputProperty(OutputKeys.INDENT, "yes");
            // The bytes are decoded with the same charset that produced them. An unknown name
            // fails at toString with UnsupportedEncodingException.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            trafo.setOutputProperty(OutputKeys.ENCODING, encoding);
            trafo.transform(new DOMSource(getDocument()), new StreamResult(baos));
            return baos.toString(encoding);
        } finally {
            logger.exiting(CLASS, "getDocumentAsString");
        }
    }

    /**
     * Creates a batch element in the owner document of the first child and
     * then adds all the children elements to the batch element. The children
     * elements are expected to be valid complete XML fragments and have the
     * same namespace. Returns null if there are no children.
     * 
     * @param children child nodes to add.
     * @param username Batch element username attribute..
     * @param password Batch element password attribute.
     */
    public static Element createBatchElement(List children, String username, String password) {

        // An empty list gives null, not an empty batch. A null list throws.
        if (children.size() == 0) {
            return null;
        }

        // All children must belong to this document, or the DOM rejects appendChild.
        Document document = ((Node) children.get(0)).getOwnerDocument();

        Element batch = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "batch");
        batch.setAttribute("xmlns", "http://www.dorvavia.com/dorvavia/cm/xmlio");
        // Credentials are checked only for emptiness, so whitespace-only values are written here,
        // unlike StandAloneXMLGenerator.
        if (username != null && username.length() > 0 && password != null && password.length() > 0) {
            batch.setAttribute("username", username);
            batch.setAttribute("password", password);
        }

        // Each element must be a Node. Appending moves it from any former parent into the batch.
        for (int i = 0; i < children.size(); i++) {
            batch.appendChild((Node) children.get(i));
        }

        return batch;
    }

    /*
     * helper method; append text element to parent.
     */
    public static void appendTextElement(Element parent, String elementName, int value) {
        // Writes value as decimal text. -1 becomes "-1".
        appendTextElement(parent, elementName, String.valueOf(value));
    }

    /**
     * Creates a new element with a tag name and a text as value. The text is
     * not parsed at all and special characters in it will be made safe in
     * writing. Nothing is added if the body is null.
     * 
     * @see org.w3c.dom.Document#createTextNode(String)
     * @param parent Parent element.
     * @param elementName New element's tag name.
     * @param body New element's element value (inner text).
     */
    public static void appendTextElement(Element parent, String elementName, String body) {
        if (body != null) {
            Document doc = parent.getOwnerDocument();
            // Created in the parent's own document and namespace, so this works for any parent,
            // not just this generator's document.
            Element child = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", elementName);

            child.appendChild(doc.createTextNode(body));
            parent.appendChild(child);
        }
    }

    /**
     * Creates a new component element with the given group, name and value.
     * 
     * @param componentGroup Group of the new component.
     * @param componentName Name of the new component.
     * @param componentValue Value, text, of the content of the new component.
     * @return Created component element stand alone, not attached to any parent
     *         element.
     */
    public Element createComponent(String componentGroup, String componentName, String componentValue) {
        logger.entering(CLASS, "createComponent", new Object[] { componentGroup, componentName, componentValue });
        Element elt = null;

        try {
            elt = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "component");

            elt.setAttribute("name", componentName);
            elt.setAttribute("group", componentGroup);

            // Only the value is filtered. Name and group are set exactly as given.
            elt.appendChild(document.createTextNode(ContentXMLUtil.stripIllegalCharacters(componentValue)));
        } finally {
            logger.exiting(CLASS, "createComponent", elt);
        }
        return elt;
    }

    /**
     * Creates a new component element and appends it to the component list.
     * 
     * @param componentList Parent element of the new component.
     * @param componentGroup Group of the new component.
     * @param componentName Name of the new component.
     * @param componentValue Value, text, of the content of the new component.
     */
    public void addContentComponent(Element componentList, String componentGroup, String componentName,
                                    String componentValue) {
        logger.entering(CLASS, "createComponent",
                new Object[] { componentList, componentGroup, componentName, componentValue });
        try {
            Element elt = createComponent(componentGroup, componentName, componentValue);
            componentList.appendChild(elt);
        } finally {
            logger.exiting(CLASS, "createComponent");
        }
    }

    /**
     * Returns a toc element that is not yet attached to any parent.
     */
    public Element createTocElement(String group, String name) {
        Element element = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "toc");

        // Null group or name leaves that attribute off.
        if (group != null) {
            element.setAttribute("group", group);
        }

        if (name != null) {
            element.setAttribute("name", name);
        }

        return element;
    }
}
