package com.dorvavia.cm.xml.util;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.virtual.FileInfo;
import com.dorvavia.virtual.UrlFileInfo;
import com.dorvavia.virtual.VBase;
import com.dorvavia.virtual.VComponent;
import com.dorvavia.virtual.VContent;
import com.dorvavia.virtual.VContentId;
import com.dorvavia.virtual.VContentRef;
import com.dorvavia.virtual.VExternalContentId;
import com.dorvavia.virtual.VToc;
import com.dorvavia.virtual.VTocEntry;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

/**
 * This creates an XML tree that imports one or more virtual content objects.
 */
@PublicApi
public class StandAloneXMLGenerator extends XMLGenerator {
    /**
     * Also hides the CLASS and logger fields of XMLGenerator.
     */
    protected static final String CLASS = StandAloneXMLGenerator.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /** The batch to which the virtual contents should be added */
    protected Element batch;

    /**
     * Creates a new batch document which has a batch element and sets the
     * username and password in the batch element.
     * 
     * @param username The username for the client that should import the
     *            content.
     * @param password The password for the client that should import the
     *            content.
     * @throws ParserConfigurationException Cannot create the document builder.
     */
    public StandAloneXMLGenerator(String username, String password) throws ParserConfigurationException, CMException {
        // A null document makes XMLGenerator build its own namespace-aware document.
        super(null);
        // The batch becomes the document root. Every later addVirtualContent call appends to it.
        batch = createBatchElement(username, password);
        document.appendChild(batch);
    }

    /**
     * Creates a batch element with the name, password and xmlns namespace
     * attribute. This is the needed minimum your document.
     * 
     * @param username Username attribute.
     * @param password Password attribute.
     * @return Created element.
     */
    protected Element createBatchElement(String username, String password) {
        logger.entering(CLASS, "createBatchElement");
        try {
            Element elt = getDocument().createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "batch");

            // Declares the default namespace as a plain attribute as well, so the declaration is
            // written on the root.
            elt.setAttribute("xmlns", "http://www.dorvavia.com/dorvavia/cm/xmlio");
            // Credentials are written only when both are non-null and not blank after trimming,
            // and then untrimmed. A password of "  " omits both attributes.
            if (username != null && password != null && !username.trim().equals("") && !password.trim().equals("")) {
                elt.setAttribute("username", username);
                elt.setAttribute("password", password);
            }

            return elt;
        } finally {
            logger.exiting(CLASS, "createBatchElement");
        }
    }

    /**
     * Adds the content elements to a parent element.
     * 
     * @param parent Parent element of content elements.
     * @param baseContent The content to convert.
     */
    protected void addBaseContents(Element parent, VBase baseContent) throws CMException, IOException {
        logger.entering(CLASS, "addBaseContents");

        // Children always come in this order: components, then content references, then files.
        addComponents(parent, baseContent);
        addContentReferences(parent, baseContent);
        addFiles(parent, baseContent);

        logger.exiting(CLASS, "addBaseContents");
    }

    /**
     * Adds a content element for a <code>VContent</code> object. The VContent
     * is converted to an element and added to the batch element.
     * 
     * @param content Virtual content to convert.
     */
    public void addVirtualContent(VContent content) throws CMException, IOException {
        logger.entering(CLASS, "addVirtualContent");
        Element elt = createContentElement(content);
        batch.appendChild(elt);
        logger.exiting(CLASS, "addVirtualContent");
    }

    /**
     * Creates a content element for the VContent content.
     * 
     * @param content VirtContent to convert.
     * @return Created element.
     */
    protected Element createContentElement(VContent content) throws CMException, IOException {
        logger.entering(CLASS, "createContentElement");
        // The element order is metadata first, then the optional toc, then components, references
        // and files.
        Element top = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "content");

        try {
            VContentId contentId = content.getContentId();

            Element metadata = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "metadata");
            addContentIdToElement(metadata, contentId);
            // Without an input template the metadata holds only the contentid.
            if (content.getInputTemplateId() != null) {
                Element template = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
                        "input-template");
                VContentId inputTemplateId = content.getInputTemplateId();
                // An external template id is written as externalid alone. Otherwise it is written
                // as major and minor.
                if (inputTemplateId instanceof VExternalContentId) {
                    appendTextElement(template, "externalid", ((VExternalContentId) inputTemplateId).getExternalId());
                } else {
                    appendTextElement(template, "major", inputTemplateId.getMajorName());
                    appendTextElement(template, "minor", inputTemplateId.getMinor());
                }

                metadata.appendChild(template);
            }

            top.appendChild(metadata);

            addTocElement(top, content);
            addBaseContents(top, content);

            return top;
        } finally {
            logger.exiting(CLASS, "createContentElement");
        }
    }

    /**
     * Convert a content Id to a content id element and appends this element to
     * a parent element.
     * 
     * @param parent Parent element for content id element.
     * @param contentId Content id to convert.
     */
    protected void addContentIdToElement(Element parent, VContentId contentId) throws CMException {
        logger.entering(CLASS, "addContentIdToElement");
        parent.appendChild(createContentIdElement(contentId));
        logger.exiting(CLASS, "addContentIdToElement");
    }

    /**
     * Converts a content id to an element.
     * 
     * @param contentId content id to convert
     * @return Created element
     */
    protected Element createContentIdElement(VContentId contentId) throws CMException {
        logger.entering(CLASS, "createContentIdElement");
        // Major is always attempted, even for external ids, and appendTextElement skips it when
        // null.
        Element contentIdElement = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");

        try {
            appendTextElement(contentIdElement, "major", contentId.getMajorName());
            // An external id replaces the minor element rather than adding to it.
            if (contentId instanceof VExternalContentId) {
                appendTextElement(contentIdElement, "externalid", ((VExternalContentId) contentId).getExternalId());
            } else {
                appendTextElement(contentIdElement, "minor", contentId.getMinor());
            }

            return contentIdElement;
        } finally {
            logger.exiting(CLASS, "createContentIdElement");
        }
    }

    /**
     * Adds the components for a content to its element.
     * 
     * @param parent Parent element for components.
     * @param baseContent Base content which components are added.
     */
    protected void addComponents(Element parent, VBase baseContent) throws CMException {
        logger.entering(CLASS, "addComponents");
        // Output order follows the map's key set iteration order.
        Map components = baseContent.getComponents();
        Iterator keys = components.keySet().iterator();
        while (keys.hasNext()) {
            VComponent component = (VComponent) components.get(keys.next());
            String group = component.getGroup();
            String name = component.getName();
            String value = component.getValue();

            // Logged at FINE before the null check, so skipped components are logged too.
            logger.logp(Level.FINE, CLASS, "addComponents", "Adding component", new Object[] { group, name, value });
            // Components with a null value produce no element.
            if (value != null) {
                addContentComponent(parent, group, name, value);
            }

        }

        logger.exiting(CLASS, "addComponents");
    }

    /**
     * Builds a contentref with name and group attributes around a contentid child. It is not
     * attached to any parent.
     */
    protected Element createContentReference(String group, String name, VContentId reference) throws CMException {
        logger.entering(CLASS, "createContentReference");
        Element elt = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentref");

        try {
            elt.setAttribute("name", name);
            elt.setAttribute("group", group);
            addContentIdToElement(elt, reference);

            return elt;
        } finally {
            logger.exiting(CLASS, "createContentReference");
        }
    }

    /**
     * Appends a contentref element for reference to parent.
     */
    public void addContentReference(Element parent, String group, String name, VContentId reference)
            throws CMException {
        logger.entering(CLASS, "addContentReference");
        Element elt = createContentReference(group, name, reference);
        parent.appendChild(elt);
        logger.exiting(CLASS, "addContentReference");
    }

    protected void addContentReferences(Element refList, VBase baseContent) throws CMException, IOException {
        logger.entering(CLASS, "addContentReferences");
        Map references = baseContent.getContentRefs();
        Iterator keys = references.keySet().iterator();
        while (keys.hasNext()) {
            VContentRef ref = (VContentRef) references.get(keys.next());
            String group = ref.getGroup();
            String name = ref.getName();
            VContentId value = ref.getContentId();

            // References without a content id are left out.
            if (value != null) {
                addContentReference(refList, group, name, value);
            }
        }

        logger.exiting(CLASS, "addContentReferences");
    }

    /**
     * Add metadata element to a Table of Contents entry.
     * 
     * @param tocEntryElement TOC element to which the metadata element will be
     *            added as a child.
     * @param reference Referred content id
     * @param position Position.
     * @throws CMException Cannot create metadata.
     */
    protected void addMetaDataToElement(Element tocEntryElement, VContentId reference, int position)
            throws CMException {
        // Position is boxed only for the log parameters.
        logger.entering(CLASS, "addMetaDataToElement", new Object[] { tocEntryElement, reference, new Integer(position) });
        try {
            Element metadata = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "metadata");
            Element referenceElement = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
                    "referredContent");
            // The result is metadata holding referredContent (with a contentid), then position.
            // Position 3 gives the text "3".
            Element positionElement = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "position");

            addContentIdToElement(referenceElement, reference);
            positionElement.appendChild(document.createTextNode(String.valueOf(position)));

            metadata.appendChild(referenceElement);
            metadata.appendChild(positionElement);

            tocEntryElement.appendChild(metadata);
        } finally {
            logger.exiting(CLASS, "addMetaDataToElement");
        }

    }

    /**
     * Convert a table of contents entry to an element.
     * 
     * @param entry Table of contents entry to convert.
     * @return Created element
     * @throws CMException Cannot create content id
     * @throws IOException Cannot export file
     */
    protected Element createTocEntry(VTocEntry entry) throws CMException, IOException {
        logger.entering(CLASS, "createTocEntry");
        Element tocEntryNode = null;
        try {
            tocEntryNode = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "tocentry");
            // The metadata is added before the mode attribute and the entry's own components,
            // references and files, so it is always the first child.
            addMetaDataToElement(tocEntryNode, entry.getReferredContentId(), entry.getPosition());

            String mode = entry.getMode();
            // A null mode leaves the attribute out.
            if (mode != null) {
                tocEntryNode.setAttribute("mode", entry.getMode());
            }

            addBaseContents(tocEntryNode, entry);

            return tocEntryNode;
        } finally {
            logger.exiting(CLASS, "createTocEntry", tocEntryNode);
        }
    }

    /**
     * Converts table of contents to elements.
     * 
     * @param toc Table of contents to convert.
     * @return Created element.
     */
    protected Element createTocElement(VToc toc) throws CMException, IOException {
        // A toc element holds its own components, references and files first, then one tocentry
        // per entry.
        logger.entering(CLASS, "createTocElement");

        String group = toc.getGroup();
        String name = toc.getName();
        // Null group or name leaves that attribute off.
        Element tocElement = createTocElement(group, name);

        try {
            addBaseContents(tocElement, toc);

            Map entries = toc.getTocEntries();
            Iterator keys = entries.keySet().iterator();
            // Entry elements follow the map's iteration order, not position. Position is only
            // recorded in each entry's metadata.
            while (keys.hasNext()) {
                VTocEntry entry = (VTocEntry) entries.get(keys.next());
                Element entryElement = createTocEntry(entry);
                tocElement.appendChild(entryElement);
            }

            return tocElement;
        } finally {
            logger.exiting(CLASS, "createTocElement");
        }
    }

    /**
     * Appends the converted toc to parent.
     */
    protected void addTocElement(Element parent, VToc toc) throws CMException, IOException {
        logger.entering(CLASS, "addTocElement");
        parent.appendChild(createTocElement(toc));
        logger.exiting(CLASS, "addTocElement");
    }

    /**
     * Adds a toc element if the virtual content has a virtual table of
     * contents.
     * 
     * @param parent Parent element to which the toc element is added.
     * @param content Virtual content child.
     */
    protected void addTocElement(Element parent, VContent content) throws CMException, IOException {
        logger.entering(CLASS, "addTocElement");

        VToc toc = content.getToc();
        // Content without a toc adds no toc element.
        if (toc != null) {
            addTocElement(parent, toc);
        }

        logger.exiting(CLASS, "addTocElement");
    }

    /**
     * Adds file elements to its parent element.
     * 
     * @param parent Parent element in which the files are located.
     * @param baseContent Content which contains the files.
     */
    protected void addFiles(Element parent, VBase baseContent) throws CMException {
        logger.entering(CLASS, "addFiles");

        Map files = baseContent.getFiles();
        Iterator keys = files.keySet().iterator();
        while (keys.hasNext()) {
            FileInfo fileInfo = (FileInfo) files.get(keys.next());
            addFile(parent, fileInfo);
        }

        logger.exiting(CLASS, "addFiles");
    }

    /**
     * Writes a file element whose text is the file's info, whose encoding is "URL" for UrlFileInfo
     * and "base64" for any other FileInfo.
     */
    protected void addFile(Element parent, FileInfo fileInfo) throws CMException {
        logger.entering(CLASS, "addFile");

        String name = fileInfo.getName();
        String info = fileInfo.getInfo();
        // A file missing its name or its info is skipped silently.
        if (name != null && info != null) {
            Element fileElt = createFileElement(name);
            if (fileInfo instanceof UrlFileInfo) {
                fileElt.setAttribute("encoding", "URL");
            } else {
                fileElt.setAttribute("encoding", "base64");
            }

            fileElt.appendChild(document.createTextNode(info));

            parent.appendChild(fileElt);
        }

        logger.exiting(CLASS, "addFile");
    }

    /**
     * Only the name is set. addFile adds the encoding attribute afterwards.
     */
    protected Element createFileElement(String name) {
        logger.entering(CLASS, "createFileElement");
        Element fileNode = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "file");
        try {
            fileNode.setAttribute("name", name);

            return fileNode;
        } finally {
            logger.exiting(CLASS, "createFileElement");
        }
    }
}
