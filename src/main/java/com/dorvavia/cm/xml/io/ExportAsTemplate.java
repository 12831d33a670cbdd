/*
 * Command-line export: logs a user in, resolves one content item from an argument, gathers the
 * content tree below it and hands that set to a TemplateTreeExporter, which fills an empty DOM
 * document. The document is written as an indented UTF-8 XML file. Two plain-text lists are then
 * written beside it: the ids the exporter returned (file name plus ".unexported") and every
 * collected id (file name plus ".exported"). The PolicyCMServer carries the logged-in caller as
 * shared state, so the caller is set before any content is read and cleared again at logout in the
 * finally block.
 */
package com.dorvavia.cm.xml.io;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.util.export.tree.ContentTreeBuilder;
import com.dorvavia.cm.xml.util.export.tree.TemplateTreeExporter;
import com.dorvavia.cm.xml.util.export.tree.TreeExporter;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Exports a content tree as templates.
 */
public class ExportAsTemplate
{
    /**
     * Fully qualified class name, used as the logger name, as the source class in log records and
     * in the usage message.
     */
    protected static final String CLASS = ExportAsTemplate.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    public static void main(String[] args) throws Exception
    {
        // Five arguments are required: config file, user name, password, content id and output
        // file name; an optional sixth goes to the TemplateTreeExporter constructor.
        if (args.length < 5) {
            System.err.println("Wrong number of arguments\nUsage: java " + CLASS 
                    + " config-file username password contentid filename ");
            System.exit(1);
        }
        // Receives the whole argument array; per the usage text the first entry names the config
        // file.
        CMApplication app =
            (CMApplication) ApplicationFactory.createApplication(args);

        String userName = args[1];
        String password = args[2];
        
        UserServer userServer = app.getUserServer();
        PolicyCMServer cmServer = app.getPolicyCMServer();

        Caller caller =
            userServer.loginAndMerge(userName, password, null);

        logger.logp(Level.INFO, CLASS, "main", "Logged in user", caller);

        try {
            // Every read below, including resolving the root content, runs as this caller, so it
            // is set first.
            cmServer.setCurrentCaller(caller);

            ContentRead content = getContentFromArg(cmServer, args[3]);     

            // When no sixth argument is given, the exporter is built with an empty string instead.
            exportTree(new TemplateTreeExporter(args.length > 5 ? args[5] : ""), cmServer, userServer, 
                    content, args[4]);
        } finally {
            // Runs whether or not the export threw, and logs out only if the caller is still
            // logged in; an exception then leaves main, so the exit below is reached only after a
            // successful export.
            if (caller.isLoggedIn(userServer)) {
                UserId userId = caller.getUserId();

                User user = userServer.getUserByUserId(userId);
                user.logout(caller);

                cmServer.setCurrentCaller(null);

                logger.logp(Level.INFO, CLASS, "main", "Logged out user",
                        caller);
            }
        }

        System.exit(0);
    }

    /**
     *
     * @param cmServer read-only content repository access
     * @param userServer content repository user login service
     * @param content root of application
     * @param fileName name of xml-file of application
     * @throws Exception if something goes wrong :)
     */
    public static void exportTree(TreeExporter treeExporter,
            ReadOnlyCMServer cmServer, UserServer userServer,
            ContentRead content, String fileName)
        throws Exception {
        
        // The steps run in this order because the exporter fills the document that writeDocument
        // then serialises, and both lists depend on sets produced by the earlier steps.
        Document document = createDocument();

        ContentTreeBuilder treeBuilder =
            new ContentTreeBuilder(cmServer);

        // Set of ContentId values reachable from the root as gathered by ContentTreeBuilder; the
        // same set goes to the exporter and later to the .exported list.
        Set/*<ContentId>*/ exportedContents =
                treeBuilder.collectContentTree(content);

        // The returned set is written to the .unexported list; saveSetToFile casts each element to
        // ContentId, so it must hold only ContentId values.
        Set unexportedContents = treeExporter.exportTree(exportedContents,
                cmServer, userServer, document);

        writeDocument(fileName, document);

        saveSetToFile(new File(fileName + ".unexported"), unexportedContents, 
                cmServer);

        saveSetToFile(new File(fileName + ".exported"), exportedContents, 
                cmServer);
        
    }

    public static void saveSetToFile(File file,
            Set/*<ContentId>*/ contentIdSet,
            ReadOnlyCMServer cmServer)
        throws Exception {
        
        // Ids whose major matches the InputTemplate or OutputTemplate major are left out of the
        // list, and each other id costs one content read to fetch its external id.
        int inputTemplateMajor =
            cmServer.getMajorByName("InputTemplate");

        int outputTemplateMajor =
            cmServer.getMajorByName("OutputTemplate");
        
        PrintWriter writer = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(file)));

        Iterator contentIdSetIter = contentIdSet.iterator();
        while (contentIdSetIter.hasNext()) {
            ContentId contentId = (ContentId) contentIdSetIter.next();
            if (contentId.getMajor() != inputTemplateMajor &&
                contentId.getMajor() != outputTemplateMajor) {
                ContentRead content = cmServer.getContent(contentId);
                ExternalContentId externalId = content.getExternalId();
                // One line per id: the external id and a space before the content id string when
                // an external id exists, otherwise the content id string alone; for example
                // external id site.root gives "site.root " followed by the id string.
                writer.println((externalId != null ? 
                        externalId.getExternalId() + " " : "")
                    + contentId.getContentIdString());
            }
        }

        writer.close();
    }

    public static void writeDocument(String fileName,
            Document document)
        throws Exception
    {
        Transformer transformer = createTransformer();
        File outFile = new File(fileName);
        
        // createNewFile returns false when the file already exists; the old file is then deleted
        // so the stream below starts from an empty file, and only a failed delete aborts the
        // export.
        if (!outFile.createNewFile()) {
            if (!outFile.delete()) {
                throw new Exception("Can't create file " + outFile + "!!!!!!");
            }
        }
               
        FileOutputStream out = new FileOutputStream(outFile);
        transformer.transform(new DOMSource(document), new StreamResult(out));
    }

    /**
     * Creates a transformer for converting the document generated in the export
     * process to an xml-file.
     * @return Transformer
     * @throws TransformerConfigurationException
     */
    public static Transformer createTransformer()
        throws TransformerConfigurationException
    {
        // newTransformer() without a stylesheet gives an identity transform, so the DOM is copied
        // out unchanged apart from indentation and the declared UTF-8 encoding.
        Transformer transformer = TransformerFactory.newInstance()
            .newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        
        return transformer;
    }

    /**
     * Creates an XMLDocment based on the default XML Implementation in the
     * current JVM.
     * @return the new, empty document
     * @throws ParserConfigurationException
     */
    public static Document createDocument () throws ParserConfigurationException
    {        
        DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance ();
        fac.setNamespaceAware(true);
        DocumentBuilder docBuilder = fac.newDocumentBuilder();
        
        // The document is returned empty, with no root element, and is filled only by the tree
        // exporter in exportTree.
        Document document = docBuilder.newDocument();

        return document;
    }

    public static ContentRead getContentFromArg(ReadOnlyCMServer cmServer,
            String contentIdString)
        throws CMException {
        
        ContentId contentId;
        // A leading "externalid:" selects lookup by external id: "externalid:site.root" becomes
        // ExternalContentId("site.root"); any other string is parsed by ContentIdFactory as a
        // content id string.
        if (contentIdString.startsWith("externalid:")) {
            String externalId = contentIdString.substring("externalid:".length());
            contentId = new ExternalContentId(externalId);
        } else {
            contentId = ContentIdFactory.createContentId(contentIdString);
        }
        
        // A CMException from the lookup propagates to main, where the finally block still logs
        // out.
        return cmServer.getContent(contentId);
    }
}
