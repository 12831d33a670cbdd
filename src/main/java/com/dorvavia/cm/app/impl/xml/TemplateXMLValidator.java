/*
 * Turns a template-definition XML input into a batch document in the xmlio namespace and hands
 * that batch to XMLImporter, running as a user who logs in through the user server. Each import
 * call ends in importXMLInternal. It builds a fresh document with a batch root, parses the input
 * into a TemplateDefinitionModel, splits localized templates, collects content ids, validates and
 * transforms the model, and then appends the collected template elements and the transformer's
 * elements to the batch. The handler, collector, validator and transformer objects are each given
 * this instance, so its id maps, template lists and current document are the state shared during
 * one import. The element factory methods build nodes in the current document, so they need an
 * import in progress or a prior createDocument call.
 */
package com.dorvavia.cm.app.impl.xml;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.MajorInfo;
import com.dorvavia.cm.app.impl.xml.handlers.TemplateDefinitionHandler;
import com.dorvavia.cm.app.impl.xml.transformers.Transformers;
import com.dorvavia.cm.app.impl.xml.validators.Validators;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.templatemodel.impl.TemplateDefinitionModel;
import com.dorvavia.cm.xml.DocumentImporter;
import com.dorvavia.cm.xml.impl.DocumentImporterUtil;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarFile;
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

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * One instance keeps state across imports: importedContent grows until clearImportedContent is
 * called, and the id and renderer maps are only ever added to. Because the single DocumentBuilder
 * is shared by all calls, an instance is not meant for concurrent imports.
 */
public class TemplateXMLValidator implements DocumentImporter
{
    protected final static String CLASS = TemplateXMLValidator.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    public final static String NAME_SPACE="http://www.dorvavia.com/dorvavia/cm/app/xml";

    /**
     * Built from the same server as this instance; checkExternalId also asks it whether the batch
     * being parsed declares an external id.
     */
    protected final TemplateXMLParser parser;

    /**
     * Kept together with password so that login can be repeated later without the caller passing
     * the credentials again; clearUser sets both back to null.
     */
    private String userName;

    private String password;

    protected final PolicyCMServer cmServer;

    protected final UserServer userServer;

    /**
     * Used as a set, since key and value are always the same string; ids found here count as
     * existing without a server lookup.
     */
    protected final HashMap<String,String> externalIds;

    /**
     * These three maps are sets of external ids registered during parsing as field templates,
     * layout templates or content list wrappers. Each check method accepts an id from its own map
     * and rejects an id found in either of the other two.
     */
    protected final HashMap<String,String> fieldInputTemplates;
    protected final HashMap<String,String> layoutInputTemplates;
    protected final HashMap<String,String> contentListWrappers;

    /**
     * Maps a renderer name to one external id; registering the same name again replaces the
     * earlier id.
     */
    protected final HashMap<String,String> renderers;

    /**
     * Filled during transformation and emptied when an import ends, whether or not it succeeded.
     */
    protected final ArrayList<Element> outputTemplates;
    /**
     * Appended to the batch after outputTemplates and before the transformer's returned elements.
     */
    protected final ArrayList<Element> inputTemplates;

    /**
     * When null, getXML prints nothing.
     */
    private PrintWriter logWriter;

    // Document/xml variables
    protected final DocumentBuilder documentBuilder;
    /**
     * doc and batchElement are non-null only while an import runs, or after createDocument until
     * the next import ends.
     */
    protected Document doc;
    protected Element batchElement;
    /**
     * Set only for the length of one import and passed on to XMLImporter; it is null for string,
     * stream and plain document imports.
     */
    protected JarFile jarFile;

    protected TemplateModelLocalizationSplitter localizationSplitter;

    /**
     * setFeature throws ParserConfigurationException if the platform's parser factory does not
     * support one of the two entity features, so construction then fails instead of running
     * without them.
     */
    public TemplateXMLValidator(PolicyCMServer cmServer, UserServer userServer) throws  ParserConfigurationException, TransformerConfigurationException, CMException
    {
        this.cmServer = cmServer;
        this.userServer = userServer;

        parser = new TemplateXMLParser(cmServer);

        externalIds = new HashMap<String, String>();
        renderers = new HashMap<String, String>();

        fieldInputTemplates = new HashMap<String, String>();
        layoutInputTemplates = new HashMap<String, String>();
        contentListWrappers = new HashMap<String, String>();

        outputTemplates = new ArrayList<Element>();
        inputTemplates = new ArrayList<Element>();

        // Document/xml variables
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true); // never forget this!
        // do not resolve external entities when parsing imported files
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // One builder serves every import and is also passed to DocumentImporterUtil;
        // DocumentBuilder instances are not thread-safe.
        documentBuilder = documentBuilderFactory.newDocumentBuilder();

        localizationSplitter = new TemplateModelLocalizationSplitter();
    }

    /**
     * Sets up the same document and batch root that an import creates, so that the factory methods
     * can be used outside an import. A later import replaces this document and sets it back to
     * null when it ends.
     */
    public void createDocument()
    {
        doc = documentBuilder.newDocument();
        // The element gets its namespace from createElementNS. The explicit xmlns attribute makes
        // the default namespace declaration part of the element's attributes, so serialized output
        // carries it.
        batchElement = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "batch");
        batchElement.setAttribute("xmlns", "http://www.dorvavia.com/dorvavia/cm/xmlio");
        doc.appendChild(batchElement);
    }

    public Document getDocument()
    {
        return doc;
    }

    /**
     * Set the user name and password to be used when logging in to server.
     *
     * @param user
     * @param password
     * @throws AuthenticationFailureException
     */
    public void setUser(String user, String password) throws AuthenticationFailureException
    {
        if(user == null || password == null || user.length() == 0 || password.length() == 0)
        {
            throw new AuthenticationFailureException("User name and password must be provided to authenticate");
        }

        this.userName = user;
        this.password = password;
        login();
    }

    /**
     * Only forgets the credentials and drops the server's current caller; it does not call logout
     * on the user's session.
     */
    public void clearUser()
    {
        this.userName = null;
        this.password = null;
        cmServer.setCurrentCaller(null);
    }

    public PolicyCMServer getServer()
    {
        return cmServer;
    }

    public TemplateXMLParser parser()
    {
        return parser;
    }

    /**
     * Any failure, including the missing-user case, is rethrown as an
     * AuthenticationFailureException carrying only the original message, not the original
     * exception. On success the caller becomes the server's current caller for all later server
     * calls.
     */
    public void login() throws AuthenticationFailureException
    {
        try
        {
            // protect against if the caller has not set user information
            if(userName == null)
            {
                throw new AuthenticationFailureException("No user to log in as");
            }

            // TODO: merge parameter for setting?
            Caller caller = userServer.loginAndMerge(userName, password, null);
            cmServer.setCurrentCaller(caller);

            logger.logp(Level.INFO, CLASS, "login", "Logged in user", caller);
        }
        catch(Exception e)
        {
            throw new AuthenticationFailureException(e.getMessage());
        }
    }

    /**
     * Does nothing when there is no current caller. Failures are logged rather than thrown;
     * because setCurrentCaller(null) runs after user.logout, a failed logout leaves the caller in
     * place.
     */
    public void logout()
    {
        Caller caller = cmServer.getCurrentCaller();
        UserId userId = caller != null ?
                        caller.getUserId() : null;

        try
        {
            if(userId != null)
            {
                User user = userServer.getUserByUserId(userId);
                user.logout(caller);
                cmServer.setCurrentCaller(null);

                logger.logp(Level.INFO, CLASS, "logout", "Logged out user", caller);
            }
        }
        catch(Exception e)
        {
            logger.logp(Level.WARNING, CLASS, "logout", "Failed to log out active user session", e);
        }
    }

    /**
     * Joins with a slash, with the field last. For example, buildPath("title", "root/content")
     * gives "root/content/title"; a null path yields "null/title" through string concatenation.
     */
    public String buildPath(String fieldName, String path)
    {
        return path + "/" + fieldName;
    }

    // Implementing the DocumentImporter interface
    @Override
    public void importXML(JarFile input) throws Exception
    {
        // Delegates the jar import to DocumentImporterUtil, passing this instance and the shared
        // builder.
        DocumentImporterUtil.importXML(input, this, documentBuilder);
    }

    @Override
    public void importXML(Document document, JarFile jarFile, String dir) throws Exception
    {
        importXMLInternal(document, jarFile, dir);
    }

    @Override
    public void importXML(Document document, JarFile jarFile) throws Exception
    {
        importXMLInternal(document, jarFile, null);
    }

    @Override
    public void importXML(String input) throws Exception
    {
        importXMLInternal(input, null, null);
    }

    @Override
    public void importXML(InputStream input) throws Exception
    {
        importXMLInternal(input, null, null);
    }

    @Override
    public void importXML(Document document) throws Exception
    {
        importXMLInternal(document, null, null);
    }

    @Override
    public void importXML(File input) throws Exception
    {
        // Always throws; main imports a file by opening it as a stream instead.
        throw new UnsupportedOperationException("This import method is not supported by the TemplateXMLValidator.");
    }

    /**
     * A LinkedHashSet keeps the order in which policies were first imported and drops any policy
     * already present by equals.
     */
    protected Set<Policy> importedContent = new LinkedHashSet<Policy>();

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dorvavia.cm.xml.DocumentImporter#getImportedContent()
     */
    @Override
    public Policy[] getImportedContent()
    {
        // Returns a new array each call, so callers can change it without touching the set.
        return importedContent.toArray(new Policy[0]);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dorvavia.cm.xml.DocumentImporter#clearImportedContent()
     */
    @Override
    public void clearImportedContent()
    {
        importedContent.clear();
    }

    /**
     * toImport is a Document, a String or an InputStream, depending on which overload was called,
     * and parser.parse receives it as an Object. The steps run in a fixed order: parse, split
     * localized templates, collect ids, validate, transform, and import. Validation and
     * transformation therefore see the model after the split.
     */
    private void importXMLInternal(Object toImport, JarFile jarFile, String dir) throws Exception
    {
        logger.entering(CLASS, "importXMLInternal");

        this.jarFile = jarFile;

        // A fresh document per import is needed because DOM nodes can only be appended to the
        // document that created them. Every element made through the factory methods during this
        // import belongs to this document.
        doc = documentBuilder.newDocument();
        batchElement = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "batch");
        batchElement.setAttribute("xmlns", "http://www.dorvavia.com/dorvavia/cm/xmlio");
        doc.appendChild(batchElement);

        try
        {
            // START AT THE TOP
            TemplateDefinitionHandler topHandler = new TemplateDefinitionHandler(this);

            // Any Throwable, including Errors, is logged and rewrapped in a plain Exception, so
            // callers always get an Exception whose cause is the original failure.
            try {
                // PARSE & VALIDATE
                TemplateDefinitionModel tdm = parser.parse(toImport, topHandler);

                localizationSplitter.splitLocalizedTemplates(tdm);

                ContentIdCollector collector = new ContentIdCollector(this);
                collector.collectContentIds(tdm);

                Validators validators = new Validators(this);
                validators.getTemplateDefinitionValidator().validateTemplateDefinition(tdm);

                // TRANSFORM INTO THE NEW XML/XMLIO
                Transformers transformers = new Transformers(this);

                Element[] elements = transformers.getTemplateDefinitionTransformer().transformTemplateDefinition(tdm);

                // The batch order is fixed: collected output templates first, then input
                // templates, then the elements returned by the transformer. XMLImporter receives
                // them in that order.
                for (int i = 0; i < outputTemplates.size(); ++i) {
                    batchElement.appendChild(outputTemplates.get(i));
                }
                for (int i = 0; i < inputTemplates.size(); ++i) {
                    batchElement.appendChild(inputTemplates.get(i));
                }
                for (int i=0; i<elements.length; ++i) {
                    batchElement.appendChild(elements[i]);
                }

                XMLImporter importer = new XMLImporter(getServer());
                // getXML also prints the finished batch to the log writer, if one is set, before
                // XMLImporter sees it.
                importer.importXML(getXML(), jarFile, dir);
                Policy[] imported = importer.getImportedContent();

                for (int i = 0; i < imported.length; ++i) {
                    importedContent.add(imported[i]);
                }
            } catch (Throwable e) {
                logger.logp(Level.WARNING, CLASS, "importXMLInternal",
                        "Aborting due to error", new Object[] { e });
                throw new Exception(e);
            }
        }
        finally {
            batchElement = null;
            doc = null;
            this.jarFile = null;
            outputTemplates.clear();
            inputTemplates.clear();
            logger.exiting(CLASS, "importXMLInternal");
        }

    }

    /**
     * Looks in three places in order: ids registered on this instance, ids the parser saw in the
     * current batch, and finally the server. The server is queried only when neither local source
     * knows the id, and a SyntaxErrorException is thrown when none of the three finds it.
     */
    public void checkExternalId(ExternalContentId externalId) throws Exception
    {
        if(!externalIds.containsKey(externalId.getExternalId()) && !parser.batchContainsExternalId(externalId))
        {
            ContentId id = getServer().findContentIdByExternalId(externalId);
            if(id == null)
            {
                throw new SyntaxErrorException("External id " + externalId + " does not exist");
            }
        }
    }

    /**
     * A field template registered on this instance passes at once, and one registered as a layout
     * or a wrapper fails without a server lookup. Otherwise the id must exist on the server and
     * denote an InputTemplate whose isLayout component is not "true" in any letter case. A missing
     * component counts as a field, "TRUE" is rejected, and "yes" is accepted.
     */
    public void checkInputTemplateIsField(ExternalContentId externalId) throws Exception
    {
        if(!fieldInputTemplates.containsKey(externalId.getExternalId()))
        {
            if(layoutInputTemplates.containsKey(externalId.getExternalId()) || contentListWrappers.containsKey(externalId.getExternalId()))
            {
                throw new SyntaxErrorException("External id " + externalId + " does not denote a field input template");
            }

            ContentId id = getServer().findContentIdByExternalId(externalId);
            if(id == null)
            {
                throw new SyntaxErrorException("External id " + externalId + " does not exist");
            }

            ContentRead content = getServer().getContent(id);
            if(!(content instanceof InputTemplate))
            {
                throw new SyntaxErrorException("External id " + externalId + " does not denote an input template");
            }

            String component = content.getComponent("dorvavia.InputTemplate", "isLayout");

            if(component != null && component.equalsIgnoreCase("true"))
            {
                throw new SyntaxErrorException("External id " + externalId + " does not denote a field input template");
            }
        }
    }

    /**
     * Mirrors checkInputTemplateIsField, with the opposite test on isLayout: the component must be
     * present, non-empty and not "false" in any letter case. A value such as "yes" therefore
     * passes both this check and checkInputTemplateIsField.
     */
    public void checkInputTemplateIsLayout(ExternalContentId externalId) throws Exception
    {
        if(!layoutInputTemplates.containsKey(externalId.getExternalId()))
        {
            if(fieldInputTemplates.containsKey(externalId.getExternalId()) || contentListWrappers.containsKey(externalId.getExternalId()))
            {
                throw new SyntaxErrorException("External id " + externalId + " does not denote a layout input template");
            }

            ContentId id = getServer().findContentIdByExternalId(externalId);
            if(id == null)
            {
                throw new SyntaxErrorException("External id " + externalId + " does not exist");
            }

            ContentRead content = getServer().getContent(id);
            if(!(content instanceof InputTemplate))
            {
                throw new SyntaxErrorException("External id " + externalId + " does not denote an input template");
            }

            String component = content.getComponent("dorvavia.InputTemplate", "isLayout");

            if(component == null || component.length() == 0 || component.equalsIgnoreCase("false"))
            {
                throw new SyntaxErrorException("External id " + externalId + " does not denote a layout input template");
            }
        }
    }

    /**
     * Same three-stage check as the layout test, but it reads the isContentListWrapper component.
     * A missing, empty or "false" value rejects the id.
     */
    public void checkInputTemplateIsContentListWrapper(ExternalContentId externalId) throws Exception
    {
        if(!contentListWrappers.containsKey(externalId.getExternalId()))
        {
            if(fieldInputTemplates.containsKey(externalId.getExternalId()) || layoutInputTemplates.containsKey(externalId.getExternalId()))
            {
                throw new SyntaxErrorException("External id " + externalId + " does not denote a content list wrapper input template");
            }

            ContentId id = getServer().findContentIdByExternalId(externalId);
            if(id == null)
            {
                throw new SyntaxErrorException("External id " + externalId + " does not exist");
            }

            ContentRead content = getServer().getContent(id);
            if(!(content instanceof InputTemplate))
            {
                throw new SyntaxErrorException("External id " + externalId + " does not denote an input template");
            }

            String component = content.getComponent("dorvavia.InputTemplate", "isContentListWrapper");

            if(component == null || component.length() == 0 || component.equalsIgnoreCase("false"))
            {
                throw new SyntaxErrorException("External id " + externalId + " does not denote a content list wrapper input template");
            }
        }
    }

    /**
     * Stores the id as both key and value; registering an id twice leaves a single entry. None of
     * the register methods below throws, despite the throws clause.
     */
    public void addInputTemplateFieldId(String externalId) throws Exception
    {
        fieldInputTemplates.put(externalId, externalId);
    }

    public void addInputTemplateLayoutId(String externalId) throws Exception
    {
        layoutInputTemplates.put(externalId, externalId);
    }

    public void addContentListWrapperId(String externalId) throws Exception
    {
        contentListWrappers.put(externalId, externalId);
    }

    public void addExternalId(String externalId) throws Exception
    {
        externalIds.put(externalId, externalId);
    }

    /**
     * Returns null for an unknown renderer name. Because the map holds one id per name, the id
     * registered last for a name is the one returned.
     */
    public String findExternalIdByRenderer(String rendererName)
    {
        // TODO: test with multiple external ids!
        return renderers.get(rendererName);
    }

    public void addRenderer(String rendererName, String externalId)
    {
        // TODO: null-check?
        renderers.put(rendererName, externalId);
    }

    /**
     * Kept in call order. The element must come from the current document, because appending a
     * node from another document makes DOM throw WRONG_DOCUMENT_ERR.
     */
    public void addOutputTemplateElement(Element el)
    {
        outputTemplates.add(el);
    }

    public void addInputTemplateElement(Element el)
    {
        inputTemplates.add(el);
    }

    // Copies an element tree into the current document under the xmlio namespace
    public Element translateNode(Element el) throws TransformerException
    {
        Element newEl = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", el.getTagName());

        // set attributes
        NamedNodeMap attributes = el.getAttributes();

        for(int i=0; i<attributes.getLength(); i++)
        {
            Attr attribute = (Attr)attributes.item(i);
            newEl.setAttribute(attribute.getName(), attribute.getValue());
        }

        // set stuff & recursion
        NodeList children = el.getChildNodes();

        for(int i=0; i<children.getLength(); i++)
        {
            // CDATA sections are Text too and are copied as such. Element children are translated
            // recursively; other children, such as comments, are skipped.
            if(children.item(i) instanceof Text)
            {
                // A text node has no children, so a shallow import copies all of its data;
                // importing is needed because the node belongs to another document.
                newEl.appendChild(doc.importNode(children.item(i), false));
            }
            else if(children.item(i) instanceof Element)
            {
                newEl.appendChild(translateNode((Element)children.item(i)));
            }
        }

        return newEl;
    }

    public void setLogWriter(PrintWriter logWriter)
    {
        this.logWriter = logWriter;
    }

    /**
     * Returns the live document itself, not a copy. When a log writer is set, the document is
     * first serialized with indentation and no XML declaration, and a TransformerException here
     * ends the import before XMLImporter runs.
     */
    public Document getXML() throws TransformerException
    {
        // Prints the generated XML to the log writer, if one is set
        if(logWriter != null)
        {
            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");

            // create string from xml tree
            StringWriter stringWriter = new StringWriter();
            StreamResult stringResult = new StreamResult(stringWriter);

            DOMSource documentSource = new DOMSource(doc);
            trans.transform(documentSource, stringResult);

            logWriter.print(stringWriter.toString());
        }

        return doc;
    }

    /**
     * Expects the config argument, user name, password and file path, with an optional log-file
     * path as the fifth argument. The whole array goes to ApplicationFactory. With fewer than four
     * arguments it prints usage and exits 0. A missing file exits 1, and any Throwable is logged
     * and exits 1.
     */
    public static void main(String[] args)
    {
        if(args.length < 4)
        {
            System.out.println("usage: java TemplateXMLValidator <configContent> <username> <password> <filename>");
            System.exit(0);
        }

        PrintWriter pw = null;
        int returnCode = 0;
        try
        {
            CMApplication app = (CMApplication) ApplicationFactory.createApplication(args);

            String userName = args[1];
            String password = args[2];

            UserServer userServer = app.getUserServer();
            PolicyCMServer cmServer = app.getPolicyCMServer();

            TemplateXMLValidator validator = new TemplateXMLValidator(cmServer, userServer);

            validator.setUser(userName, password);

            File toImport = new File(args[3]);

            if (!toImport.exists()){
                System.err.println("Can't find file " + args[3]);
                System.exit(1);
            }

            // Canonicalizing resolves relative parts of the path, so the logged name is the full
            // path of the file actually read.
            toImport = toImport.getCanonicalFile();

            if(args.length >= 5 && args[4] != null)
            {
                File logFile = new File(args[4]);
                // With autoflush on, only println, printf and format flush the writer; getXML uses
                // print, so the output is flushed explicitly in the finally block.
                pw = new PrintWriter(new FileWriter(logFile), true);

                validator.setLogWriter(pw);
            }

            logger.logp(Level.INFO, CLASS, "main", "Importing file " + toImport);

            FileInputStream input = new FileInputStream(toImport);

            validator.importXML(input);

            logger.logp(Level.INFO, CLASS, "main", "Done importing " + toImport);

            // Reached only when the import succeeds; after a failure the process exits without
            // logging out.
            validator.logout();

            returnCode = 0;
        }
        catch(Throwable e)
        {
            logger.logp(Level.SEVERE, CLASS, "main", "Exception while importing", e);

            returnCode = 1;
        }
        finally
        {
            if(pw != null)
            {
                pw.flush();
                pw.close();
            }
        }

        System.exit(returnCode);
    }

    // Methods for creating specific nodes
    public Element getComponentElement(String group, String name, String value)
    {
        Element component = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "component");
        component.setAttribute("name", name);
        component.setAttribute("group", group);
        component.appendChild(doc.createTextNode(value));

        return component;
    }

    /**
     * Produces a value element whose name attribute is the setter name given and whose text is the
     * value.
     */
    public Element getValueElement(String setMethodName, String value)
    {
        Element valueElement = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "value");
        valueElement.setAttribute("name", setMethodName);
        valueElement.appendChild(doc.createTextNode(value));

        return valueElement;
    }

    /**
     * Has clear="true" and no text, unlike getComponentElement.
     */
    public Element getResetComponentElement(String group, String name)
    {
        Element component = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "component");
        component.setAttribute("name", name);
        component.setAttribute("group", group);
        component.setAttribute("clear", "true");

        return component;
    }

    /**
     * Builds contentref, then contentid, then an optional major and an externalid. major is
     * written only when it is non-empty, while externalid is always written.
     */
    public Element getContentRefElement(String group, String name, String major, String externalId)
    {
        Element contentRef = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentref");
        contentRef.setAttribute("name", name);
        contentRef.setAttribute("group", group);

        Element contentId = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");
        contentRef.appendChild(contentId);

        if(major != null && major.length() > 0)
        {
            Element majorNode = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "major");
            contentId.appendChild(majorNode);
            majorNode.appendChild(doc.createTextNode(major));
        }

        Element externalIdNode = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "externalid");
        contentId.appendChild(externalIdNode);
        externalIdNode.appendChild(doc.createTextNode(externalId));

        return contentRef;
    }

    /**
     * Here major and minor are always written as text, and version is written only when it is
     * non-empty.
     */
    public Element getContentRefElement(String group, String name, String major, String minor, String version)
    {
        Element contentRef = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentref");
        contentRef.setAttribute("name", name);
        contentRef.setAttribute("group", group);

        Element contentId = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");
        contentRef.appendChild(contentId);

        // major
        Element majorNode = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "major");
        contentId.appendChild(majorNode);
        majorNode.appendChild(doc.createTextNode(major));

        // minor
        Element minorNode = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "minor");
        contentId.appendChild(minorNode);
        minorNode.appendChild(doc.createTextNode(minor));

        if(version != null && version.length() > 0)
        {
            Element versionNode = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "version");
            contentId.appendChild(versionNode);
            versionNode.appendChild(doc.createTextNode(version));
        }

        return contentRef;
    }

    public Element getResetContentRefElement(String group, String name)
    {
        Element contentRef = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentref");
        contentRef.setAttribute("name", name);
        contentRef.setAttribute("group", group);
        contentRef.setAttribute("clear", "true");

        return contentRef;
    }

    public Element getContentListElement(String group, String mode)
    {
        Element contentlist = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentlist");
        contentlist.setAttribute("group", group);
        contentlist.setAttribute("mode", mode);

        return contentlist;
    }

    /**
     * The withMetadata flag is written as "true" or "false". Any position of -1 or lower leaves
     * out the position element, while 0 is written as "0". The referredContent element holds a
     * contentid with an optional major and an externalid that is always present.
     */
    public Element getEntryElement(boolean withMetadata, int position, String major, String externalId)
    {
        Element entry = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "entry");
        entry.setAttribute("withMetadata", "" + withMetadata);

        Element metadata = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "metadata");
        entry.appendChild(metadata);

        if(position > -1)
        {
            Element positionNode = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "position");
            metadata.appendChild(positionNode);
            positionNode.appendChild(doc.createTextNode(""+position));
        }

        Element referredContent = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "referredContent");
        metadata.appendChild(referredContent);

        Element contentId = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");
        referredContent.appendChild(contentId);

        if(major != null && major.length() > 0)
        {
            Element majorNode = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "major");
            contentId.appendChild(majorNode);
            majorNode.appendChild(doc.createTextNode(major));
        }

        Element externalIdNode = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "externalid");
        contentId.appendChild(externalIdNode);
        externalIdNode.appendChild(doc.createTextNode(externalId));

        return entry;

    }

    /**
     * Builds the same entry shape as the string overload, but from a ContentId. The major element
     * is always created; it is filled with the major's name from the server only when the major is
     * not -1, and otherwise left empty.
     */
    public Element getEntryElement(boolean withMetadata, int position, ContentId contentId) throws Exception
    {
        Element entry = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "entry");
        entry.setAttribute("withMetadata", "" + withMetadata);

        Element metadata = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "metadata");
        entry.appendChild(metadata);

        if(position > -1)
        {
            Element positionNode = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "position");
            metadata.appendChild(positionNode);
            positionNode.appendChild(doc.createTextNode(""+position));
        }

        Element referredContent = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "referredContent");
        metadata.appendChild(referredContent);

        Element contentIdEl = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");
        referredContent.appendChild(contentIdEl);

        Element majorNode = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "major");
        contentIdEl.appendChild(majorNode);

        if(contentId.getMajor() == -1 &&
                ( (contentId instanceof ExternalContentId) && (((ExternalContentId)contentId).getExternalId() == null || ((ExternalContentId)contentId).getExternalId().length() == 0) ) ||
                        (!(contentId instanceof ExternalContentId) && (contentId.getMajor() == -1 || contentId.getMinor() == -1)))
        {
            throw new SyntaxErrorException("ContentId " + contentId + " does not have enough identifying " + "information");
        }

        if(contentId.getMajor() != -1)
        {
            MajorInfo info = cmServer.getMajorInfo(contentId.getMajor());
            String majorName = info.getName();
            majorNode.appendChild(doc.createTextNode(majorName));
        }

        // Minor is written only when it is not -1, version only when it is above 0, and externalid
        // only for an ExternalContentId.
        if(contentId.getMinor() != -1)
        {
            Element minorNode = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "minor");
            contentIdEl.appendChild(minorNode);
            minorNode.appendChild(doc.createTextNode(Integer.toString(contentId.getMinor())));
        }

        if(contentId.getVersion() > 0)
        {
            Element versionNode = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "version");
            contentIdEl.appendChild(versionNode);
            versionNode.appendChild(doc.createTextNode(Integer.toString(contentId.getVersion())));
        }

        if(contentId instanceof ExternalContentId){
            Element externalIdNode = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "externalid");
            contentIdEl.appendChild(externalIdNode);
            externalIdNode.appendChild(doc.createTextNode(((ExternalContentId)contentId).getExternalId()));
        }

        return entry;

    }

    /**
     * Passes a null input template, so the result has no input-template element.
     */
    public Element getContentElement(String major, String externalId)
    {
        return getContentElement(major, null, externalId);
    }

    /**
     * The metadata element holds a contentid with the major and the externalid. An input-template
     * element holding an externalid is appended after it only when the template id is non-empty.
     */
    public Element getContentElement(String major, String inputTemplate, String externalId)
    {
        Element content = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "content");

        Element metadata = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "metadata");
        content.appendChild(metadata);

        Element contentId = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");
        metadata.appendChild(contentId);

        Element majorNode = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "major");
        contentId.appendChild(majorNode);
        majorNode.appendChild(doc.createTextNode(major));

        Element externalIdNode = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "externalid");
        contentId.appendChild(externalIdNode);
        externalIdNode.appendChild(doc.createTextNode(externalId));

        if(inputTemplate != null && inputTemplate.length() > 0)
        {
            Element inputTemplateNode = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "input-template");

            Element inputExternal = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "externalid");
            inputExternal.appendChild(doc.createTextNode(inputTemplate));
            inputTemplateNode.appendChild(inputExternal);

            metadata.appendChild(inputTemplateNode);
        }

        return content;
    }


}
