package com.dorvavia.cm.xml.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.MajorInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.client.impl.server2client.CacheControl;
import com.dorvavia.common.lang.ExceptionUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.UserServer;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds xmlio content, metadata and acl elements in the generator's document, reading content
 * through the CM server and ACLs through the user server.
 */
@PublicApi
public class ContentXMLGenerator extends XMLGenerator {
    protected final static String CLASS = ContentXMLGenerator.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    ReadOnlyCMServer server;

    UserServer userServer;

    FileExporter fileExporter;

    /**
     * Constructs a ContentXMLGenerator object without document. A new document is created.
     * @param server The CM server to read content from
     * @param userServer The user server to read ACLs from
     */
    public ContentXMLGenerator(ReadOnlyCMServer server,
            UserServer userServer)
            throws ParserConfigurationException {
        this(server, userServer, null);
    }

    /**
     * Constructs a ContentXMLGenerator based on an existing Document object.
     * @param server The CM server to read content from
     * @param userServer The user server to read ACLs from
     * @param doc The XML Document object to use
     */
    public ContentXMLGenerator(ReadOnlyCMServer server, UserServer userServer,
            Document doc) throws ParserConfigurationException {
        // Files are embedded inline as base64 text unless another exporter is supplied.
        this(server, userServer, doc, new Base64FileExporter());
    }

    public ContentXMLGenerator(ReadOnlyCMServer server, UserServer userServer,
            Document doc, FileExporter fileExporter)
            throws ParserConfigurationException {
        super(doc);
        this.server = server;
        this.userServer = userServer;
        this.fileExporter = fileExporter;
    }

    /**
     * Replaces the exporter for every later addContentContents call on this generator.
     */
    public void setFileExporter(FileExporter exporter) {
        this.fileExporter = exporter;
    }

    /**
     * Creates a remove element for a version of a content object
     * 
     * @param contentId
     *            The id of the content to remove, the id should contain
     *            the version of the content that should be removed, or -1
     *            to remove all versions of the content with the major and
     *            minor specified. Moreover if the content has an external
     *            id set, the external id will be used.
     * 
     * @return The content element created
     */
    public Element createRemoveContentElement(ContentId contentId)
            throws CMException {
        Element top = document.createElementNS(
                "http://www.dorvavia.com/dorvavia/cm/xmlio", "content");
        top.setAttribute("remove", "true");

        Element metadata = document.createElementNS(
                "http://www.dorvavia.com/dorvavia/cm/xmlio", "metadata");

        // Evicts the id from the cache when the server supports it, so the existence check and
        // external id lookup below are not answered from a cached copy.
        if (server instanceof CacheControl) {
            ((CacheControl) server).removeFromCache(contentId);
        }

        // try to get externalId
        if (server.contentExists(contentId)) {
            ContentRead c = server.getContent(contentId);
            ExternalContentId exid = c.getExternalId();

            if (exid != null) {
                contentId = exid;
            }
        }

        // Version is always requested here, but addIdElement omits a negative one, e.g. -1 for all
        // versions.
        addContentIdToElement(metadata, contentId, true);
        top.appendChild(metadata);
        return top;
    }

    /**
     * Creates a remove element for a version of a content object
     * 
     * @param content
     *            The content to remove
     * 
     * @return The content element created
     */
    public Element createRemoveContentElement(ContentRead content)
            throws CMException {
        ContentId contentId = content.getContentId();

        return createRemoveContentElement(contentId);
    }

    /**
     * Creates an XML element containing the supplied content object
     * @param content The content to create XML element from
     * @return A load content element
     */
    public Element createContentElement(ContentRead content)
            throws CMException, FinderException, RemoteException, IOException {
        return createContentElement(content, false, false);
    }

    public Element createContentElement(ContentId contentId, boolean clear,
            boolean includeVersion) throws CMException, FinderException,
            RemoteException, IOException {
        String methodName = "createContentElement";

        Element element = null;

        // Only CMException and CMRuntimeException become a placeholder element. The other declared
        // exceptions propagate to the caller.
        try {
            // Try to get the content
            ContentRead content = server.getContent(contentId);

            // We managed to get the content, create normal content element.
            return createContentElement(content, clear, includeVersion);
        } catch (CMException e) {
            logger.logp(Level.INFO, CLASS, methodName, "Content " + contentId
                    + " is not found, create empty placeholder", e);
            // Couldn't get the content so create empty place holder.
            element = createEmptyContentElement(contentId, clear, includeVersion,
                    e);
        } catch (CMRuntimeException e) {
            logger.logp(Level.INFO, CLASS, methodName, "Content " + contentId
                    + " is not found, create empty placeholder", e);
            // Couldn't get the content so create empty place holder.
            element = createEmptyContentElement(contentId, clear, includeVersion,
                    e);
        }

        return element;
    }

    /**
     * Creates an XML element containing the content object supplied.
     * 
     * @param content The content to create XML element from.
     * @param clear True to create a clear content element.
     * @return A created XML content element
     */
    public Element createContentElement(ContentRead content, boolean clear,
            boolean includeVersion) throws CMException, FinderException,
            RemoteException, IOException {
        ContentId contentId = content.getContentId();
        Element top = document.createElementNS(
                "http://www.dorvavia.com/dorvavia/cm/xmlio", "content");

        if (clear) {
            top.setAttribute("clear", "true");
        }
        
        if (content.isUnversionedContent()) {
            top.setAttribute("unversioned", "true");
        }

        Element metadata = document.createElementNS(
                "http://www.dorvavia.com/dorvavia/cm/xmlio", "metadata");

        // An external id takes precedence, so the exported element refers to the content by
        // external id rather than by the numeric one.
        ExternalContentId exid = content.getExternalId();

        if (exid != null) {
            contentId = exid;
        }

        addContentIdToElement(metadata, contentId, includeVersion);
        // A missing input template or security parent is only logged. The element is still
        // produced without that metadata.
        if (content.getInputTemplateId() == null) {
            logger.logp(Level.WARNING, CLASS, "createContentElement",
                    "Input template is null for content "
                            + content.getContentId());
        } else {
            addInputTemplateIdToElement(metadata, content.getInputTemplateId());
        }
        if (content.getSecurityParentId() == null) {
            logger.logp(Level.WARNING, CLASS, "createContentElement",
                    "Security parent is null for content "
                            + content.getContentId());
        } else {
            addSecurityParentIdToElement(metadata, content
                    .getSecurityParentId());
        }
        top.appendChild(metadata);

        // Order in the element: metadata, then components, content references and files, and the
        // acl last.
        addContentContents(top, content);

        Element acl = createACLElement(content);
        if (acl != null) {
            top.appendChild(acl);
        }

        return top;
    }
    
    /**
     * Creates an empty content element.
     */
    public Element createEmptyContentElement(ContentId contentId, boolean clear,
            boolean includeVersion, Exception e) throws CMException,
            FinderException, RemoteException, IOException {
        Element top = document.createElementNS(
                "http://www.dorvavia.com/dorvavia/cm/xmlio", "content");

        if (clear) {
            top.setAttribute("clear", "true");
        }

        Element metadata = document.createElementNS(
                "http://www.dorvavia.com/dorvavia/cm/xmlio", "metadata");

        addContentIdToElement(metadata, contentId, includeVersion);
        top.appendChild(metadata);

        // With an exception, the placeholder records its class name and stack trace as the
        // components name and exception in the dorvavia.Content group. With null it holds only the
        // content id.
        if (e != null) {
            String name = e.getClass().getName();
            String stackTrace = ExceptionUtil.getStackTrace(e);

            addContentComponent(top, "dorvavia.Content", "name", name);
            addContentComponent(top, "dorvavia.Content", "exception",
                    stackTrace);
        }

        return top;
    }

    /**
     * Creates an acl element out of the content present in the UserServer.
     * @param content Content to find the ACL for.
     * @return A complete acl element or null if there is no such ACL
     */
    public Element createACLElement(ContentRead content)
            throws FinderException, RemoteException {
        AclId aclId = content.getAclId();

        // Null is returned both when the content has no ACL and when the ACL has no entries, so
        // callers must check before appending.
        if (aclId == null) {
            return null;
        }

        Element aclElement = document.createElementNS(
                "http://www.dorvavia.com/dorvavia/cm/xmlio", "acl");
        // A FinderException from the lookup propagates to the caller.
        Acl acl = userServer.findAcl(aclId);

        Iterator entries = acl.entries();

        if (!entries.hasNext()) {
            // ACL is empty.
            return null;
        }

        while (entries.hasNext()) {
            AclEntry entry = (AclEntry) entries.next();
            PrincipalId principal = entry.getPrincipalId();
            Element entryElement = document.createElementNS(
                    "http://www.dorvavia.com/dorvavia/cm/xmlio", "entry");
            // Every entry is written in reset mode, with each permission as its own addpermission
            // child.
            entryElement.setAttribute("mode", "reset");
            Element principalElement = document.createElementNS(
                    "http://www.dorvavia.com/dorvavia/cm/xmlio", "principal");
            principalElement.setAttribute("principalid", principal
                    .getPrincipalIdString());
            entryElement.appendChild(principalElement);

            Iterator permissions = entry.permissions();

            while (permissions.hasNext()) {
                String permission = (String) permissions.next();
                Element permissionElement = document.createElementNS(
                        "http://www.dorvavia.com/dorvavia/cm/xmlio",
                        "addpermission");
                permissionElement.appendChild(document
                        .createTextNode(permission));
                entryElement.appendChild(permissionElement);
            }

            aclElement.appendChild(entryElement);
        }

        return aclElement;
    }

    /**
     * Adds a content id element for the supplied content id to the parent element.
     */
    public void addContentIdToElement(Element parent, ContentId contentId,
            boolean includeVersion) throws CMException {
        // A null id adds nothing and is only logged. The input template and security parent
        // variants below behave the same way.
        if (contentId == null) {
            logger.logp(Level.WARNING, CLASS, "addContentIdToElement",
                    "Trying to add null content id");
            return;
        }

        parent.appendChild(createContentIdElement(contentId, includeVersion));
    }

    public Element createContentIdElement(ContentId contentId, boolean includeVersion)
            throws CMException {
        Element contentIdElement = document.createElementNS(
                "http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");
        addIdElement(contentId, contentIdElement, includeVersion);
        return contentIdElement;
    }

    public void addInputTemplateIdToElement(Element parent,
            ContentId inputTemplateId) throws CMException {
        if (inputTemplateId == null) {
            logger.logp(Level.WARNING, CLASS, "addInputTemplateIdElement",
                    "Trying to add null input template");
            return;
        }
        parent.appendChild(createInputTemplateIdElement(inputTemplateId));
    }

    public Element createInputTemplateIdElement(ContentId inputTemplateId)
            throws CMException {
        Element inputTemplateIdElement = document.createElementNS(
                "http://www.dorvavia.com/dorvavia/cm/xmlio", "input-template");
        addIdElement(inputTemplateId, inputTemplateIdElement, true);
        return inputTemplateIdElement;
    }

    public void addSecurityParentIdToElement(Element parent,
            ContentId securityParentId) throws CMException {
        if (securityParentId == null) {
            logger.logp(Level.WARNING, CLASS, "addSecurityParentIdElement",
                    "Trying to add null security parent");
            return;
        }
        parent.appendChild(createSecurityParentIdElement(securityParentId));
    }

    public Element createSecurityParentIdElement(ContentId securityParentId)
            throws CMException {
        Element securityParentIdElement = document.createElementNS(
                "http://www.dorvavia.com/dorvavia/cm/xmlio", "security-parent");
        addIdElement(securityParentId, securityParentIdElement, true);
        return securityParentIdElement;
    }

    public void addIdElement(ContentId id, Element element, boolean includeVersion)
            throws CMException {
        String majorName = null;

        try {
            // Falls back to the numeric major when the lookup throws CMException or yields no
            // name, so the id is still written, e.g. major 1 becomes "1".
            int major = id.getMajor();
            MajorInfo majorInfo = server.getMajorInfo(major);
            majorName = majorInfo.getName();
        } catch (CMException e) {
        }

        if (majorName == null) {
            majorName = String.valueOf(id.getMajor());
        }

        appendTextElement(element, "major", majorName);
        appendTextElement(element, "minor", id.getMinor());

        // Negative versions are never written, even when includeVersion is true.
        if (includeVersion && id.getVersion() >= 0) {
            appendTextElement(element, "version", id.getVersion());
        }

        // The external id is added alongside major and minor, not instead of them.
        if (id instanceof ExternalContentId) {
            appendTextElement(element, "externalid",
                    ((ExternalContentId) id).getExternalId());
        }
    }

    public void addComponents(Element componentList, ContentRead content)
            throws CMException {
        // Components are taken in the order the content returns them. Those with null values are
        // skipped.
        String[] groups = content.getComponentGroupNames();

        for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
            String group = groups[groupIndex];
            String[] componentNames = content.getComponentNames(group);

            for (int componentIndex = 0; componentIndex < componentNames.length; componentIndex++) {
                String name = componentNames[componentIndex];
                String value = content.getComponent(group, name);

                logger.logp(Level.FINE, CLASS, "addComponents",
                        "Adding component", new Object[] { group, name, value });

                if (value != null) {
                    addContentComponent(componentList, group, name, value);
                }
            }
        }
    }

    public Element createContentReference(String group, String name,
            ContentId value) throws CMException {
        Element elt = document.createElementNS(
                "http://www.dorvavia.com/dorvavia/cm/xmlio", "contentref");

        elt.setAttribute("name", name);
        elt.setAttribute("group", group);

        addContentIdToElement(elt, value, true);

        return elt;
    }

    public void addContentReference(Element refList, String group, String name,
            ContentId reference) throws CMException {
        Element elt = createContentReference(group, name, reference);

        refList.appendChild(elt);
    }

    public void addContentReferences(Element refList, ContentRead content)
            throws CMException {
        String[] groups = content.getContentReferenceGroupNames();

        for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
            String group = groups[groupIndex];
            String[] names = content.getContentReferenceNames(group);

            for (int index = 0; index < names.length; index++) {
                String name = names[index];
                ContentId value = content.getContentReference(group, name);

                // The input template is already written as metadata by createContentElement, so it
                // is not repeated as a reference. workflowIdToInherit is dropped from every group.
                // Null references are skipped.
                if ((group.equals("dorvavia.Content") && name
                        .equals("inputTemplateId"))
                        || name.equals("workflowIdToInherit")) {
                    continue;
                } else if (value != null) {
                    addContentReference(refList, group, name, value);
                }
            }
        }
    }

    
    public void addContentContents(Element parent, ContentRead content) throws CMException, IOException {
        addComponents(parent, content);
        addContentReferences(parent, content);
        // Files go last and need a non-null fileExporter. The default exporter takes its document
        // from parent.
        fileExporter.addFiles(parent, content);
    }
}
