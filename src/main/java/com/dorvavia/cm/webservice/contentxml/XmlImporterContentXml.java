/*
 * Imports one content object from an XML stream in a fixed order: validate and parse, apply the
 * transformer, create a new importer, import, then return the content of the first imported
 * policy. Failures are sorted so that callers see invalid input as InvalidContentXmlException and
 * other problems as CMException.
 */
package com.dorvavia.cm.webservice.contentxml;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.DocumentImporter;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

import java.io.InputStream;

import org.w3c.dom.Document;

public class XmlImporterContentXml implements XmlImporter
{
    PolicyCMServer _cmServer;

    DocumentImporterFactory _importerFactory;

    public XmlImporterContentXml(PolicyCMServer cmServer,
        DocumentImporterFactory importerFactory)
    {
        _cmServer = cmServer;
        _importerFactory = importerFactory;
    }

    public Content importXML(InputStream in, XmlValidator xmlValidator,
        XmlTransformer xmlTransformer)
        throws CMException, InvalidContentXmlException, IllegalStateException
    {
        Content content = null;

        try {        
            Document contentXML = xmlValidator.validateContentXML(in);

            xmlTransformer.transform(contentXML);

            // The transformer runs before import, so its changes, such as a new security parent or
            // a batch wrapper, are what gets stored.
            DocumentImporter importer = _importerFactory.newDocumentImporter();

            importer.importXML(contentXML);

            Policy[] policies = importer.getImportedContent();

            // Only the first imported policy is returned; an empty result is reported as a
            // CMException, which the catch below passes through unchanged.
            if (policies == null || policies.length == 0) {
                throw new CMException("No content imported");
            }

            content = policies[0].getContent();
        } catch (IllegalStateException e) {
            throw e;
        } catch (InvalidContentXmlException e) {
            throw e;
        } catch (Exception e) {
            if (e instanceof UnsupportedOperationException) {
                throw new InvalidContentXmlException(e);
            } else if (e instanceof SyntaxErrorException) {
                throw new InvalidContentXmlException(e);
            } else if (e instanceof CMException) {
                throw (CMException) e;
            } else {
                throw new CMException("Error while importing xml", e);
            }
        }

        return content;
    }
}
