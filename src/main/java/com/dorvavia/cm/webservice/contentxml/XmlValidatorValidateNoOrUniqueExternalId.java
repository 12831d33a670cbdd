/*
 * Rejects content XML whose external ID is blank or already in use. It first runs the wrapped
 * validator to get the parsed document, then looks for
 * p:content/p:metadata/p:contentid/p:externalid. A document without that element passes unchanged.
 * A present ID is trimmed and looked up through the read-only CM server, and a match stops
 * validation.
 */
package com.dorvavia.cm.webservice.contentxml;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.common.xml.DOMUtil;

import java.io.IOException;
import java.io.InputStream;

import org.jaxen.JaxenException;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlValidatorValidateNoOrUniqueExternalId implements XmlValidator {

    private ReadOnlyCMServer _cmServer;
    private XmlValidator _validator;

    public XmlValidatorValidateNoOrUniqueExternalId(ReadOnlyCMServer cmServer, XmlValidator validator) {
        _cmServer = cmServer;
        _validator = validator;
    }

    public Document validateContentXML(InputStream in) throws IOException, CMException, InvalidContentXmlException {
        Document doc = _validator.validateContentXML(in);
        Element element = null;

        try {
            DOMXPath xpath = new DOMXPath("/p:content/p:metadata/p:contentid/p:externalid");
            xpath.addNamespace("p", "http://www.dorvavia.com/dorvavia/cm/xmlio");
            // selectSingleNode returns the first match or null, so only the first externalid
            // element is checked.
            element = (Element) xpath.selectSingleNode(doc);
        } catch (JaxenException e) {
            throw new InvalidContentXmlException("Failed to select externalId", e);
        }

        if (element != null) {
            // Because of the trim, an element holding only whitespace counts as empty and is
            // rejected below.
            String externalIdStr = DOMUtil.getTextContent(element).trim();
            
            if (externalIdStr.length() == 0) {
                throw new InvalidContentXmlException("Invalid external ID \"\"");
            }

            ExternalContentId externalId = new ExternalContentId(externalIdStr);
            // A null result means no content has this external ID, and that is the only case that
            // lets the document through.
            VersionedContentId contentId = _cmServer.findContentIdByExternalId(externalId);

            // An external ID already in use is reported apart from invalid XML
            if (contentId != null) {
                throw new IllegalStateException ("External ID not unique");
            }

        }

        return doc;
    }

}
