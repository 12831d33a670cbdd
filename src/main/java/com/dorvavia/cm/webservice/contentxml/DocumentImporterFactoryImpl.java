/*
 * Default factory that gives each caller a new DispatchingDocumentImporter bound to the content
 * server passed in at construction.
 */
package com.dorvavia.cm.webservice.contentxml;

import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.DocumentImporter;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

public class DocumentImporterFactoryImpl implements DocumentImporterFactory
{
    protected static Logger LOG = LogUtil.getLog();

    PolicyCMServer _cmServer;

    public DocumentImporterFactoryImpl(PolicyCMServer cmServer)
    {
        _cmServer = cmServer;
    }

    public DocumentImporter newDocumentImporter()
            throws ParserConfigurationException
    {
        // Each call builds a new importer, while all of them share the one server instance.
        return new DispatchingDocumentImporter(_cmServer);
    }

}
