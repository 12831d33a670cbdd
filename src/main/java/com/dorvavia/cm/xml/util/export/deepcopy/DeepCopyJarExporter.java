/*
 * Writes a deep-copy export as a jar. The manifest names content.xml as the document. The tree
 * exporter can add its own entries, and the XML document is then stored as the content.xml entry.
 * If the export throws ExportFailureException, an EXPORT_FAILED entry holding the stack trace is
 * written instead of content.xml.
 */
package com.dorvavia.cm.xml.util.export.deepcopy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.deepcopy.DeepCopySettings;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.util.ContentXMLGenerator;
import com.dorvavia.cm.xml.util.export.ExportFailureException;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserServer;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

@PublicApi
public class DeepCopyJarExporter implements DeepCopyStreamExporter
{

    protected static Logger LOG = LogUtil.getLog();

    String _charset = "UTF-8";

    DeepCopyExporter _exporter;

    DocumentBuilder _docBuilder;

    public DeepCopyJarExporter(PolicyCMServer cmServer, UserServer userServer)
                    throws ParserConfigurationException
    {
        _exporter = new DeepCopyExporter(cmServer, userServer);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        factory.setNamespaceAware(true);

        _docBuilder = factory.newDocumentBuilder();
    }

    /**
     * Replaces the DeepCopyExporter created in the constructor. It is package-private, so only
     * code in this package can supply another instance.
     */
    void setExporter(DeepCopyExporter exporter)
    {
        _exporter = exporter;
    }

    public void exportTree(OutputStream target,
                           ContentId rootId,
                           String externalIdPrefix,
                           String rootSecurityParent,
                           String rootInsertTarget,
                           DeepCopySettings settings) throws Exception
    {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        
        attributes.putValue("Manifest-Version", "1.0");
        // Document-0 names the XML entry that is written after the tree export succeeds.
        attributes.putValue("Document-0", "content.xml");
        attributes.putValue("Document-other", "false");

        JarOutputStream jarStream = new JarOutputStream(target, manifest);

        Document doc = _docBuilder.newDocument();
        try
        {
            // The tree exporter receives the jar stream and may add entries during this call.
            // content.xml is opened only after the call returns, once doc is complete.
            _exporter.exportContentTreeWithJarFiles(doc, 
                                                    jarStream, 
                                                    rootId, 
                                                    externalIdPrefix, 
                                                    rootSecurityParent,
                                                    rootInsertTarget, 
                                                    settings);

            JarEntry documentEntry = new JarEntry("content.xml");
            
            jarStream.putNextEntry(documentEntry);

            ContentXMLGenerator.writeDocument(_charset, doc, jarStream);
        }
        catch (ExportFailureException e)
        {
            JarEntry errorEntry = new JarEntry("EXPORT_FAILED");
            
            jarStream.putNextEntry(errorEntry);

            // Closing the writer flushes the stack trace and also closes jarStream through the
            // OutputStreamWriter, which finishes the jar. The later close then has nothing left to
            // do.
            PrintWriter errorWriter = new PrintWriter(new OutputStreamWriter(jarStream));
            errorWriter.println("Export failed due to exception");
            e.printStackTrace(errorWriter);
            errorWriter.close();
        }

        // Closing the jar finishes the zip output and also closes the target stream.
        jarStream.close();
    }
}
