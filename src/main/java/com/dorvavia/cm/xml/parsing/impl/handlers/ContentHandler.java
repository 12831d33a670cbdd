/*
 * Imports one content element. It reads the remove, clear and updateIfExists attributes, asks the
 * importer for a new content version and sends each child element to a specialised handler. init
 * fetches the policy, content list, ACL and metadata handlers from the importer and must run
 * before handle. An element with remove="true" only queues its content id, read from its metadata
 * child, for removal and processes nothing else. Otherwise the workflow and security parent are
 * set before the children are handled. metadata, contentlist/toc and acl children go to their own
 * handlers, and every other child falls to the policy handler.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.ElementLambda;
import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.cm.xml.parsing.impl.XMLParser;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * A class for parsing the content element in an import file.
 */
public class ContentHandler implements ElementHandler, RegisteredHandler
{
    protected static final String CLASS = ContentHandler.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    /** Reference to the importer */
    XMLImporter importer;

    /** Handlers */
    PolicyHandler policyHandler;

    ContentListHandler contentListHandler;

    ContentAclHandler aclHandler;
    MetadataElementHandler metadataElementHandler;

    @Override
    public void init(XMLImporter importer) throws NoSuchMethodException,
            InstantiationException, IllegalAccessException,
            InvocationTargetException
    {
        // All four handlers come from the importer's registry, so they are shared with the rest of
        // the import rather than created here.
        this.importer = importer;
        this.contentListHandler = (ContentListHandler) importer.getHandler(ContentListHandler.class);
        this.policyHandler = (PolicyHandler) importer.getHandler(PolicyHandler.class);
        logger.logp(Level.FINER, CLASS, "init", "Policy handler", policyHandler);
        this.aclHandler = (ContentAclHandler) importer.getHandler(ContentAclHandler.class);
        this.metadataElementHandler = (MetadataElementHandler) importer.getHandler(MetadataElementHandler.class);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void handle(Element element) throws Exception
    {
        logger.entering(CLASS, "handle", new Object[] { element });

        try
        {
            //
            // Check remove attribute
            //

            String remove = element.getAttribute("remove");

            // Each flag accepts only "true" or "false", ignoring case, and an absent attribute
            // (read as "") keeps its default: remove false, clear false, updateIfExists true.
            if (ifDefined(remove)) {
                if (remove.equalsIgnoreCase("true")) {
                    // The id to remove is resolved from the metadata child, so a removal element
                    // needs metadata that identifies the content.
                    Element metadata = XMLParser.getMetadataElement(element);
                    ContentId id = importer.parser().getContentId(metadata);
                    // The return skips the finally-logged body only; the exit is still logged, and
                    // no version is created for a removed content.
                    importer.addContentToRemove(id);
                    return;
                } else if (!remove.equalsIgnoreCase("false")) {
                    throw new SyntaxErrorException(
                        "Invalid value on 'remove' attribute: " + remove +
                        ". Only 'true' or 'false' are valid values", element);
                }
            }

            //
            // Check clear attribute
            //
            boolean clear = false;

            String clearStr = element.getAttribute("clear");
            if (ifDefined(clearStr)) {
                if (clearStr.equalsIgnoreCase("true")) {
                    clear = true;
                } else if (!clearStr.equalsIgnoreCase("false")) {
                    throw new SyntaxErrorException(
                            "Invalid value on 'clear' attribute: " + clearStr +
                            ". Only 'true' or 'false' are valid values",
                            element);
                }
            }
            
            //
            // Check updateIfExists attribute
            //
            boolean updateIfExists = true;

            String updateIfExistsString = element.getAttribute("updateIfExists");
            // Only an explicit "false" turns the default off; for example updateIfExists="FALSE"
            // gives false, while "yes" raises a syntax error.
            if (ifDefined(updateIfExistsString)) {
                if (updateIfExistsString.equalsIgnoreCase("false")) {
                    updateIfExists = false;
                } else if (!updateIfExistsString.equalsIgnoreCase("true")) {
                    throw new SyntaxErrorException(
                            "Invalid value on 'updateIfExists' attribute: " + updateIfExistsString +
                            ". Only 'true' or 'false' are valid values",
                            element);
                }
            }

            //
            // Create object
            //

            XMLImporter.ImportFlags importFlags = new XMLImporter.ImportFlags();
            // The parsed flags reach the importer only through ImportFlags, which
            // getNewContentVersion receives together with the element.
            importFlags.setClear(clear);
            importFlags.setUpdateIfExists(updateIfExists);
            
            Policy policy = importer.getNewContentVersion(element, importFlags);
            
            // When the importer returns no policy, the workflow, the security parent and all child
            // elements of this content are skipped.
            if (policy != null)
            {
                Content content = policy.getContent();

                // Workflow and security parent are set before the children are handled, so child
                // handlers see a content that already has them.
                handleWorkflow(element, content);
                
                // Check security parent attribute and apply it if present
                ContentId securityParent = importer.parser().getSecurityParent(element);
                if (securityParent != null) {
                    // An element without a security parent attribute leaves the content's existing
                    // security parent as it is.
                    content.setSecurityParentId(securityParent);
                }

                handle(element, policy, content);
            }
        }
        finally
        {
            logger.exiting(CLASS, "handle");
        }
    }

    private void handleWorkflow(Element element, Content content)
        throws CMException
    {
        // Workflow settings are applied to the raw content read from the server.
        ContentRead rawContent = importer.getServer().getContent(content.getContentId());
        
        // The workflow id is set before the workflow actions are run, and both use the same raw
        // ContentRead object.
        WorkflowHandler.setWorkflowId(importer.parser(), element, rawContent);
        WorkflowHandler.handleWorkflowActions(element, rawContent, importer);
    }

    /**
     * Treats null and "" alike, and since DOM getAttribute returns "" for a missing attribute,
     * this is the test for "attribute present".
     */
    private boolean ifDefined(String string) {
        return string != null && string.length() > 0;
    }
    
    /**
     * Handle a content element of the same kind.
     * 
     * @param element
     *            the content element
     * @param policy
     *            the policy argument
     * @param content 
     *            the content where policy resides in, possibly null
     */
    public void handle(Element element, final Policy policy, final Content content) throws Exception
    {
        // The parameters are final so the anonymous ElementLambda can capture them; each child
        // element goes through handleChild with the same policy and content.
        XMLDOMUtil.iterateOverChildren(element, new ElementLambda() {
            public void performOnElement(Element child) throws Exception
            {
                handleChild(child, policy, content);
            }
        });
    }

    /**
     * Dispatches by element name; metadata and acl children need only the content, contentlist and
     * toc need both, and the policy handler gets only the policy.
     */
    public void handleChild(Element child, Policy policy, Content content) throws Exception
    {
        logger.entering(CLASS, "handleChild", new Object[] { child, policy, content });
        
        try {
            if (XMLParser.checkElement("metadata", child)) {
                metadataElementHandler.handle(child, content);
            } else if (XMLParser.checkElement("contentlist", child) ||
                       XMLParser.checkElement("toc", child)) {
                contentListHandler.handle(child, policy, content);
            } else if (XMLParser.checkElement("acl", child)) {
                aclHandler.handle(child, content);
            } else {
                // Any unrecognised element is not rejected here; the policy handler decides
                // whether it is valid for this policy.
                policyHandler.handleChild(child, policy);
            }
        } finally {
            logger.exiting(CLASS, "handleChild");
        }

    }
}
