/*
 * Builds a namespaced XML batch document for a content-management import and serializes it with a
 * JAXP Transformer. The constructor creates the root batch element and an authentication child.
 * Each addData call then dispatches on the item's runtime type: articles and departments go into
 * one shared import element, each publish item gets its own publish element, and unpublish items
 * share one unpublish element. Every branch builds content, toclist, entry, component and file
 * elements from attribute maps. All createX methods build nodes in the shared document field, so
 * the constructor must set up that document before any other call.
 */
package com.dorvavia.cm.xml.util.version8;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.virtual.FileInfo;
import com.dorvavia.virtual.UrlFileInfo;
import com.dorvavia.virtual.version8.Id;
import com.dorvavia.virtual.version8.Minor;
import com.dorvavia.virtual.version8.V8Article;
import com.dorvavia.virtual.version8.V8Component;
import com.dorvavia.virtual.version8.V8Content;
import com.dorvavia.virtual.version8.V8Department;
import com.dorvavia.virtual.version8.V8ImportBase;
import com.dorvavia.virtual.version8.V8PublishData;
import com.dorvavia.virtual.version8.V8UnpublishData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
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

public class V8XMLGenerator {
    /**
     * Passed as the source class to every entering, exiting and logp call below.
     */
    protected final static String CLASS = V8XMLGenerator.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Owner of every element the createX methods build; newDocument replaces it.
     */
    Document document;
    /**
     * Set only when the constructor builds its own document; stays null when a document is passed
     * in.
     */
    DocumentBuilder documentBuilder;

    /**
     * Root of the generated tree. importElement and unpublishElement are created lazily on first
     * use and appended under it, so there is at most one of each.
     */
    protected Element batch;
    protected Element importElement;
    protected Element unpublishElement;

    public V8XMLGenerator(String username, String password)
    throws ParserConfigurationException, CMException {
        // Passing null makes the main constructor build a fresh empty document.
        this(null, username, password);
    }

    // Warning: all createX functions should return nodes that are
    // part of the document returned by getDocument(), so we must
    // initialize our document before entering any createX functions.
    public V8XMLGenerator(Document doc, String username, String password)
    throws ParserConfigurationException, CMException {
        // With no supplied document, a namespace-aware builder creates an empty one and is kept
        // for newDocument.
        if (doc == null) {
            DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();

            factory.setNamespaceAware(true);
            documentBuilder = factory.newDocumentBuilder();
            document = documentBuilder.newDocument();
        } else {
            document = doc;
        }

        // The batch element becomes the document element. A DOM document allows only one element
        // child, so a supplied document must not already have a root. Appending batch before
        // authentication makes authentication its first child.
        batch = createBatchElement();
        document.appendChild(batch);

        Element authentication =
            createAuthenticationElement(username, password);
        batch.appendChild(authentication);
    }

    protected Element createBatchElement() {
        // Sets the namespace through createElementNS and also writes an explicit xmlns attribute
        // with the same URI, declaring it as the default namespace on the root.
        logger.entering(CLASS, "createBatchElement");

        try {
            Element elt =
                document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
                "batch");
            elt.setAttribute("xmlns", "http://www.dorvavia.com/dorvavia/cm/xmlio");

            return elt;
        } finally {
            logger.exiting(CLASS, "createBatchElement");
        }
    }

    protected Element createAuthenticationElement(String username,
            String password) {
        // Always returns an authentication element, even when it carries no credentials.
        logger.entering(CLASS, "createAuthenticationElement");

        try {
            Element elt = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
                    "authentication");

            // Credentials are written only when both are non-null and non-blank after trimming.
            // For example, username "admin" with password "  " yields an empty authentication
            // element.
            if ((username != null) &&
                (password != null) &&
                !username.trim().equals("") &&
                !password.trim().equals("")) {

                elt.setAttribute("username", username);
                elt.setAttribute("password", password);
            }
            return elt;
        } finally {
            logger.exiting(CLASS, "createAuthenticationElement");
        }
    }

    protected Element createPublishElement(Map attributes) {
        // Copies every map entry onto the element as an attribute; keys and values must be
        // Strings, or the casts throw ClassCastException.
        logger.entering(CLASS, "createPublishElement");

        try {
            Element elt = getDocument().createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
            "publish");

            if (attributes != null) {
                Iterator attributeKeys = attributes.keySet().iterator();
                while (attributeKeys.hasNext()) {
                    String key = (String) attributeKeys.next();
                    elt.setAttribute(key, (String)attributes.get(key));
                }
            }
            return elt;
        } finally {
            logger.exiting(CLASS, "createPublishElement");
        }
    }

    protected Element getPublishElement(boolean ignoreWorkflow) {
        // Unlike the import and unpublish getters, this builds a new publish element on every call
        // and appends it to batch. Each publish item therefore lands in its own publish element,
        // with ignoreWorkflow written as "true" or "false".
        Map attributes = new HashMap();
        attributes.put("ignoreWorkflow", "" + ignoreWorkflow);

        Element publishElement = createPublishElement(attributes);
        batch.appendChild(publishElement);

        return publishElement;
    }

    public Element createImportElement() {
        // Returns a detached element; getImportElement is what attaches it to batch.
        logger.entering(CLASS, "createImportElement");

        try {
            Element elt = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
            "import");
            return elt;
        } finally {
            logger.exiting(CLASS, "createImportElement");
        }
    }

    protected Element getImportElement() {
        // The first call creates and appends the import element, and all later content items reuse
        // it. Its position among batch's children depends on when the first content item is added.
        if (importElement == null) {
            importElement = createImportElement();
            batch.appendChild(importElement);
        }

        return importElement;
    }

    protected Element createUnpublishElement() {
        logger.entering(CLASS, "createUnpublishElement");

        try {
            Element elt = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
                    "unpublish");
            return elt;
        } finally {
            logger.exiting(CLASS, "createUnpublishElement");
        }
    }

    protected Element getUnpublishElement() {
        // Same lazy rule as getImportElement: all unpublish items share a single unpublish element
        // under batch.
        if (unpublishElement == null) {
            unpublishElement = createUnpublishElement();
            batch.appendChild(unpublishElement);
        }

        return unpublishElement;
    }

    /** Add data to import.
     * @param data instance of V8PublishData, V8UnpublishData, V8Article, or
     * V8Department.
     */
    public void addData(V8ImportBase data)
    throws IllegalArgumentException {
        // Items of any other type, and null (which fails every instanceof test), add nothing and
        // raise no error.
        logger.entering(CLASS, "addData");

        if (data instanceof V8Article) {
            addContent((V8Article) data);
        } else if (data instanceof V8Department) {
            addContent((V8Department) data);
        } else if (data instanceof V8PublishData) {
            addPublishData((V8PublishData) data);
        } else if (data instanceof V8UnpublishData) {
            addUnpublishData((V8UnpublishData) data);
        }

        logger.exiting(CLASS, "addData");
    }

    protected void addContent(V8Content content)
        throws IllegalArgumentException {

        // The content is appended to the import element before its children are built. Because it
        // is already in the tree, each child appended afterward appears immediately.
        logger.entering(CLASS, "addContent");

        // A missing or unserializable id is logged and skipped rather than thrown. A null major
        // still throws IllegalArgumentException from generateContentAttributes.
        if (content.getId() == null ||
            (content.getId().serialize() == null)) {

            logger.logp(Level.WARNING, CLASS, "addContent",
                        "Could not add content:\n" +
                        "id=" + content.getId() + "\n" +
                        "parent=" + content.getParentId());
        } else {
            Map contentAttributes = generateContentAttributes(content);
            Element contentElement = createContentElement(contentAttributes);
            getImportElement().appendChild(contentElement);
            // A componentlist is always added, even when no component qualifies, so every content
            // element has one.
            Element componentListElement = createComponentListElement();
            contentElement.appendChild(componentListElement);
            addComponentElements(componentListElement, content);

            // A filelist appears only when the files map is non-empty; a null or empty map leaves
            // it out.
            if (content.getFiles() != null &&
                !content.getFiles().isEmpty()) {

                Element fileListElement = createFileListElement();
                contentElement.appendChild(fileListElement);
                addFileElements(fileListElement, content.getFiles());
            }
        }

        logger.exiting(CLASS, "addContent");
    }

    protected void addPublishData(V8PublishData publishData)
        throws IllegalArgumentException {

        // Builds the tree publish > content (department) > toclist > entry > component.
        logger.entering(CLASS, "addPublishData");

        // Both the parent id and the item's own id must serialize to non-null. The content element
        // uses the parent, and the entry element uses the item itself.
        if (((publishData.getParentId() == null) || 
             (publishData.getParentId().serialize() == null)) ||
            ((publishData.getId() == null) || 
             (publishData.getId().serialize() == null))) {

            logger.logp(Level.WARNING, CLASS, "addPublishData",
                        "Could not add publish data:\n" +
                        "id=" + publishData.getId() + "\n" +
                        "parent=" + publishData.getParentId());
        } else {
            // For publish data, generateContentAttributes takes the parent id with the fixed major
            // "department".
            Map departmentAttributes = generateContentAttributes(publishData);
            Element departmentElement = createContentElement(departmentAttributes);

            if (departmentElement != null) {
                Element publishElement =
                    getPublishElement(publishData.getIgnoreWorkflow());
                publishElement.appendChild(departmentElement);

                Element tocListElement = createTocListElement();

                if (tocListElement != null) {
                    departmentElement.appendChild(tocListElement);
                    Map entryAttributes = generateEntryAttributes(publishData);
                    Element entryElement = createEntryElement(entryAttributes);
                    tocListElement.appendChild(entryElement);
                    // Components are appended directly to the entry, with no componentlist wrapper
                    // as in addContent.
                    addComponentElements(entryElement, publishData);
                } else {
                    logger.logp(Level.WARNING,
                                CLASS, "addPublishData",
                                "Could not create and add entry elements " +
                                "since tocListElement is null.");
                }
            } else {
                logger.logp(Level.WARNING,
                            CLASS, "addPublishData",
                            "Could not create and add toc list elements " +
                            "since departmentElement is null.");
            }
        }

        logger.exiting(CLASS, "addPublishData");
    }

    protected void addUnpublishData(V8UnpublishData unpublishData)
        throws IllegalArgumentException {

        // Mirrors addPublishData but adds no components, and every item goes under the one shared
        // unpublish element rather than a fresh one.
        logger.entering(CLASS, "addUnpublishData");
        
        if (((unpublishData.getParentId() == null) || 
             (unpublishData.getParentId().serialize() == null)) ||
            ((unpublishData.getId() == null) || 
             (unpublishData.getId().serialize() == null))) {

            logger.logp(Level.WARNING, CLASS, "addUnpublishData",
                        "Could not add unpublish data:\n" +
                        "id=" + unpublishData.getId() + "\n" +
                        "parent=" + unpublishData.getParentId());
        } else {
            // The parent becomes a department content element, and the item becomes the toclist
            // entry below.
            Map departmentAttributes =
                generateContentAttributes(unpublishData);
            Element departmentElement =
                createContentElement(departmentAttributes);

            if (departmentElement != null) {
                getUnpublishElement().appendChild(departmentElement);
                Element tocListElement = createTocListElement();

                if (tocListElement != null) {
                    departmentElement.appendChild(tocListElement);
                    Map entryAttributes = generateEntryAttributes(unpublishData);
                    Element entryElement = createEntryElement(entryAttributes);
                    tocListElement.appendChild(entryElement);
                } else {
                    logger.logp(Level.WARNING,
                                CLASS, "addUnpublishData",
                                "Could not create and add entry elements " +
                                "since tocListElement is null.");
                }
            } else {
                logger.logp(Level.WARNING,
                            CLASS, "addUnpublishData",
                            "Could not create and add toc list elements " +
                            "since departmentElement is null.");
            }
        }

        logger.exiting(CLASS, "addUnpublishData");
    }

    protected Element createContentElement(Map attributes) {
        // Uses the same attribute-copying rule as createPublishElement, so String keys and values
        // are required.
        logger.entering(CLASS, "createContentElement");

        try {
            Element elt = getDocument().createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
            "content");

            if (attributes != null) {
                Iterator attributeKeys = attributes.keySet().iterator();

                while (attributeKeys.hasNext()) {
                    String key = (String) attributeKeys.next();
                    elt.setAttribute(key, (String)attributes.get(key));
                }
            }
            return elt;
        } finally {
            logger.exiting(CLASS, "createContentElement");
        }
    }

    protected Map generateContentAttributes(V8ImportBase data)
        throws IllegalArgumentException {

        logger.entering(CLASS, "generateContentAttributes");
        // Created before the try block so that exiting can log it even when an exception is
        // thrown.
        Map attributes = new HashMap();

        try {
            Id id = null;
            String major = null;
            boolean useExistingVersion = false;

            // Publish and unpublish items describe their parent department, so major is fixed and
            // the parent id is used. Every other type uses its own major and id.
            if ((data instanceof V8PublishData) ||
                (data instanceof V8UnpublishData)) {

                major = "department";
                id = data.getParentId();
            } else {
                major = data.getMajor();
                id = data.getId();
            }

            // Both checks run before any entry is put, so a failed call leaves the logged map
            // empty.
            if (major == null) {
                throw new IllegalArgumentException("Major can't be null.");
            }

            if (id == null || (id.serialize() == null)) {
                throw new IllegalArgumentException("Id can't be null.");
            }

            // Only articles can set use-existing-version; for every other type the flag stays
            // false and the attribute is omitted.
            if (data instanceof V8Article) {
                useExistingVersion = ((V8Article)data).getUseExistingVersion();
            }

            attributes.put("major", major);

            // A Minor id goes out as a "minor" attribute, and any other Id as "uid". For example,
            // an article with major "article", a Minor id serializing to "42" and
            // useExistingVersion true yields major=article, minor=42, use-existing-version=true.
            if (id instanceof Minor) {
                attributes.put("minor", id.serialize());
            } else {
                attributes.put("uid", id.serialize());
            }

            if (useExistingVersion) {
                attributes.put("use-existing-version", "true");
            }

            return attributes;
        } finally {
            logger.exiting(CLASS, "generateContentAttributes", attributes);
        }
    }

    protected Element createComponentListElement() {
        logger.entering(CLASS, "createComponentListElement");

        try {
            Element elt =
                getDocument().createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
                "componentlist");

            return elt;
        } finally {
            logger.exiting(CLASS, "createComponentListElement");
        }
    }

    protected void addComponentElements(Element parent, V8ImportBase data) {
        logger.entering(CLASS, "addComponentElements");

        // Components are written in the map's iteration order. An entry is skipped when its name
        // or value is null or blank after trimming, but a kept value is written untrimmed.
        Map components = data.getComponents();

        if (components != null && !components.isEmpty()) {
            Iterator componentKeys = components.keySet().iterator();

            while (componentKeys.hasNext()) {
                String name = (String) componentKeys.next();

                if (name != null && !name.trim().equals("")) {
                    V8Component component = (V8Component)components.get(name);
                    String value = component.getValue();

                    if (value != null && !value.trim().equals("")) {
                        String groupName = component.getGroupName();
                        String parsing = component.getParsingId();
                        Element componentElement =
                            createComponent(groupName, name, value, parsing);
                        parent.appendChild(componentElement);
                    }
                }
            }
        }
        logger.exiting(CLASS, "addComponentElements");
    }

    protected Element createComponent(String componentGroup, 
                                      String componentName, 
                                      String componentValue, 
                                      String parsing) {

        // The value goes in as a text node, so markup characters in it are escaped on
        // serialization rather than parsed.
        Element elt =
            document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
                    "component");
        elt.setAttribute("componentname", componentName);
        elt.setAttribute("componentgroup", componentGroup);

        // The parse attribute is written only when a parsing id is set; group and name are always
        // set.
        if (parsing != null) {
            elt.setAttribute("parse", parsing);
        }
        elt.appendChild(document.createTextNode(componentValue));
        return elt;
    }

    protected Element createFileListElement() {
        logger.entering(CLASS, "createFileListElement");
        try {
            Element elt =
                document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
                        "filelist");
            return elt;
        } finally {
            logger.exiting(CLASS, "createFileListElement");
        }
    }

    protected void addFileElements(Element parent, Map files) {
        // Map keys serve only for lookup; each value must be a FileInfo or the cast throws.
        logger.entering(CLASS, "addFileElements");
        try {
            if (files != null) {
                Iterator fileKeys = files.keySet().iterator();

                while (fileKeys.hasNext()) {
                    String key = (String) fileKeys.next();
                    FileInfo fileInfo = (FileInfo)files.get(key);
                    addFile(parent, fileInfo);
                }
            }
        } finally {
            logger.exiting(CLASS, "addFileElements");
        }
    }

    protected void addFile(Element parent, FileInfo fileInfo) {
        logger.entering(CLASS, "addFile");

        // Only UrlFileInfo entries are written; other FileInfo types are ignored silently.
        if (fileInfo instanceof UrlFileInfo) {
            String name = fileInfo.getName();
            String info = fileInfo.getInfo();
            // Both name and info are required. The name becomes the name attribute, and info
            // becomes the file element's text.
            if (name != null && info != null) {
                Element fileElt = createFileElement(name);
                fileElt.appendChild(document.createTextNode(info));

                parent.appendChild(fileElt);
            }
        }

        logger.exiting(CLASS, "addFile");
    }

    protected Element createFileElement(String name) {
        // The element is created before the try block, so exiting is logged only once the
        // attribute has been set.
        logger.entering(CLASS, "createFileElement");
        Element fileNode =
            document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
                    "file");

        try {
            fileNode.setAttribute("name", name);
            return fileNode;
        } finally {
            logger.exiting(CLASS, "createFileElement");
        }
    }

    protected Element createTocListElement() {
        logger.entering(CLASS, "createTocListElement");

        try {
            Element elt =
                getDocument().createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
                "toclist");

            return elt;
        } finally {
            logger.exiting(CLASS, "createTocListElement");
        }
    }

    protected Map generateEntryAttributes(V8ImportBase data)
        throws IllegalArgumentException {

        logger.entering(CLASS, "generateEntryAttributes");
        Map attributes = new HashMap();

        try {
            String major = data.getMajor();
            Id id = data.getId();
            // Defaults to true. It is read from the item only for V8PublishData, so unpublish
            // entries always carry only-if-necessary="true".
            boolean onlyIfNecessary = true;

            if (id == null || (id.serialize() == null)) {
                throw new IllegalArgumentException("Id can't be null.");
            }

            if (data instanceof V8PublishData) {
                onlyIfNecessary = ((V8PublishData) data).getOnlyIfNecessary();
            }

            // Major is required only for a Minor id. For a non-Minor id, major is not checked and
            // not written.
            if (id instanceof Minor) {
                if (major == null) {
                    throw new IllegalArgumentException("Major can't be null.");
                }

                attributes.put("major", major);
                attributes.put("minor", id.serialize());
            } else {
                attributes.put("uid", id.serialize());
            }

            // The attribute is written only when true. For example, publish data with a non-Minor
            // id "7" and onlyIfNecessary false yields just uid=7.
            if (onlyIfNecessary) {
                attributes.put("only-if-necessary", "" + onlyIfNecessary);
            }
        } finally {
            logger.exiting(CLASS, "generateEntryAttributes", attributes);
        }

        return attributes;
    }

    protected Element createEntryElement(Map attributes) {
        // Copies attributes the same way as createContentElement.
        logger.entering(CLASS, "createEntryElement");

        try {
            Element elt =
                document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
                "entry");

            if (attributes != null) {
                Iterator attributeKeys = attributes.keySet().iterator();

                while (attributeKeys.hasNext()) {
                    String key = (String) attributeKeys.next();
                    elt.setAttribute(key, (String)attributes.get(key));
                }
            }
            return elt;
        } finally {
            logger.exiting(CLASS, "createEntryElement");
        }
    }

    public Document newDocument() {
        // Replaces only the document field. Batch, importElement and unpublishElement keep their
        // current values, and later createX calls build nodes in the new document.
        document = documentBuilder.newDocument();
        
        return document;
    }

    /** Write document data as XML to the specified
     * output stream.
     */
    public static void writeDocument(String charset, Document doc, 
                                     OutputStream out) 
        throws IOException, TransformerConfigurationException, 
               TransformerException {

        // Indented output. The charset is named in the XML declaration and used to encode the
        // bytes written to the stream.
        Transformer trafo = TransformerFactory.newInstance().newTransformer();
        trafo.setOutputProperty(OutputKeys.INDENT, "yes");
        trafo.setOutputProperty(OutputKeys.ENCODING, charset);
        trafo.transform(new DOMSource(doc), new StreamResult(out));
    }

    public Document getDocument() {
        // Returns the live document, so changes made by the caller appear in later output.
        return document;
    }

    /** Get the generated xml data as a string.
     */
    public String getDocumentAsString(String encoding) 
        throws TransformerConfigurationException, TransformerException, 
               UnsupportedEncodingException {

        logger.entering(CLASS, "getDocumentAsString");
        try {
            // The document is encoded to bytes in the given encoding and then decoded with that
            // same encoding, so the returned string matches the declared charset. An unknown
            // encoding name makes toString throw UnsupportedEncodingException.
            Transformer trafo =
                TransformerFactory.newInstance().newTransformer();
            trafo.setOutputProperty(OutputKeys.INDENT, "yes");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            trafo.setOutputProperty(OutputKeys.ENCODING, encoding);
            trafo.transform(new DOMSource(getDocument()),
                            new StreamResult(baos));

            return baos.toString(encoding);
        } finally {
            logger.exiting(CLASS, "getDocumentAsString");
        }
    }

    /**
     * Appends a element to given parent Element with given tagname and text
     * content.
     */
    public static void appendTextElement(Element parent, String tagName,
            int value) {
        // Converts the number with String.valueOf, e.g. 5 becomes "5", so an int body is never
        // skipped the way a null String is.
        appendTextElement(parent, tagName, String.valueOf(value));
    }

    /**
     * Appends a element to given parent Element with given tagname and text
     * content.
     */
    public static void appendTextElement(Element parent, String tagName,
            String body) {
        // A null body appends nothing. The child is created in the parent's own owner document, so
        // this works on any DOM tree, not only one built by this generator.
        if (body != null) {
            Document doc = parent.getOwnerDocument();
            Element child = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", tagName);
            child.appendChild(doc.createTextNode(body));
            parent.appendChild(child);
        }
    }    
}
