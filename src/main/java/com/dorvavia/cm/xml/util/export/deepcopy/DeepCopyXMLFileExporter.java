/*
 * Writes a deep-copy export as one XML document. A fresh DOM document is filled by
 * DeepCopyExporter.exportContentTree and then serialized to the target stream using the configured
 * charset. Unlike the jar variant, nothing reaches the target if the export throws, and the
 * exception propagates to the caller.
 */
package com.dorvavia.cm.xml.util.export.deepcopy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.deepcopy.DeepCopySettings;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.util.ContentXMLGenerator;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserServer;

import java.io.OutputStream;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

@PublicApi
public class DeepCopyXMLFileExporter implements DeepCopyStreamExporter
{

    protected static Logger LOG = LogUtil.getLog();

    /**
     * Passed to writeDocument for every export; this class never reassigns it.
     */
    String _charset = "UTF-8";

    DeepCopyExporter _exporter;

    DocumentBuilder _docBuilder;

    public DeepCopyXMLFileExporter(PolicyCMServer cmServer, UserServer userServer)
                    throws ParserConfigurationException
    {
        _exporter = new DeepCopyExporter(cmServer, userServer);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        factory.setNamespaceAware(true);

        _docBuilder = factory.newDocumentBuilder();
    }

    /**
     * Replaces the DeepCopyExporter built in the constructor. It is package-private, so only code
     * in this package can swap it.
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
        // A new document is created for each call, so separate exports never share DOM state.
        Document doc = _docBuilder.newDocument();

        // The jar-free export path is used, so the DOM document is the only output of the tree
        // export.
        _exporter.exportContentTree(doc,
                                    rootId,
                                    externalIdPrefix,
                                    rootSecurityParent,
                                    rootInsertTarget,
                                    settings);

        // Serialization happens only after exportContentTree returns normally.
        ContentXMLGenerator.writeDocument(_charset, doc, target);
    }

}
