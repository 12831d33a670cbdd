/*
 * Checks that a content XML document carries the content ID the caller expects. The constructor
 * takes the expected ID, a CM server for lookups and an inner validator. validateContentXML first
 * has the inner validator parse the stream. It then reads p:content/p:metadata/p:contentid and
 * builds an ID from its major and minor children, or, when an externalid child is present,
 * resolves that through the server instead. Both the document ID and the target pass through
 * translateSymbolicContentId before their major and minor numbers are compared. A missing part or
 * a mismatch raises InvalidContentXmlException; otherwise the parsed document is returned
 * unchanged.
 */
package com.dorvavia.cm.webservice.contentxml;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.common.xml.DOMUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import org.jaxen.JaxenException;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlValidatorContentIdExists implements XmlValidator {
    protected static Logger LOG = LogUtil.getLog();

    /**
     * Inner validator that parses the stream; it runs first because every check here works on the
     * DOM it returns.
     */
    XmlValidator _contentXmlValidator;
    PolicyCMServer _cmServer;
    /**
     * Expected ID; it is passed through translateSymbolicContentId on each validation, not in the
     * constructor.
     */
    ContentId _target;

    public XmlValidatorContentIdExists(ContentId target,
            PolicyCMServer cmServer, XmlValidator contentXmlValidator)
            throws CMException {
        _cmServer = cmServer;
        _contentXmlValidator = contentXmlValidator;
        _target = target;
    }

    public Document validateContentXML(InputStream in) throws IOException,
            CMException, InvalidContentXmlException {
        Document document = _contentXmlValidator.validateContentXML(in);
        try {
            DOMXPath contentIdXPath;
            contentIdXPath = new DOMXPath("/p:content/p:metadata/p:contentid");
            // The prefix p is bound to the xmlio namespace, so the path matches only elements in
            // that namespace.
            contentIdXPath.addNamespace("p",
                    "http://www.dorvavia.com/dorvavia/cm/xmlio");
            Element contentIdElement = (Element) contentIdXPath
                    .selectSingleNode(document);
            if (contentIdElement == null) {
                throw new InvalidContentXmlException(
                        "No content ID element in document");
            }

            Element majorElement = DOMUtil.getFirstElementByTagNameNS(
                    "http://www.dorvavia.com/dorvavia/cm/xmlio", "major",
                    contentIdElement);
            Element minorElement = DOMUtil.getFirstElementByTagNameNS(
                    "http://www.dorvavia.com/dorvavia/cm/xmlio", "minor",
                    contentIdElement);
            Element externalIdElement = DOMUtil.getFirstElementByTagNameNS(
                    "http://www.dorvavia.com/dorvavia/cm/xmlio", "externalid",
                    contentIdElement);

            // A missing major element becomes "-1", which parses to -1 and is rejected further
            // down unless an external ID replaces the whole ID.
            String majorString = majorElement != null ? DOMUtil
                    .getTextContent(majorElement) : "-1";
            int major = -1;
            try {
                major = Integer.parseInt(majorString);
            } catch (NumberFormatException e) {
                // Non-numeric text is looked up as a major name on the server;
                // ContentOperationFailedException from that lookup is reported as invalid XML.
                try {
                    major = _cmServer.getMajorByName(majorString);
                } catch (ContentOperationFailedException ce) {
                    throw new InvalidContentXmlException("Major name '"
                            + majorString + "' not found", ce);
                }
            }

            String minorString = minorElement != null ? DOMUtil
                    .getTextContent(minorElement) : "-1";
            int minor = Integer.parseInt(minorString);

            ContentId documentId = new ContentId(major, minor);
            
            String externalId = null;

            // An external ID overrides the major and minor numbers read above; the document ID
            // becomes whatever the server translates it to.
            if (externalIdElement != null) {
                externalId = DOMUtil.getTextContent(externalIdElement);
                
                documentId = _cmServer
                        .translateSymbolicContentId(new ExternalContentId(
                                externalId));
            }

            // -1 here means the element was absent or the translated ID carries -1, so both parts
            // must be present unless an external ID supplied them.
            if (documentId.getMajor() == -1) {
                throw new InvalidContentXmlException(
                        "Document content id is missing major");
            }

            if (documentId.getMinor() == -1) {
                throw new InvalidContentXmlException(
                        "Document content id is missing minor");
            }

            // The target is translated on each call, so both sides are compared as resolved
            // numbers; for example, a document with major 2 and minor 100 passes only when the
            // target resolves to major 2 and minor 100.
            ContentId realTarget = _cmServer
                    .translateSymbolicContentId(_target);

            if (documentId.getMajor() != realTarget.getMajor()
                    || documentId.getMinor() != realTarget.getMinor()) {
                // The message shows the expected ID as given to the constructor, not its
                // translated form.
                throw new InvalidContentXmlException("Wrong content ID in document (was: " + documentId.getContentIdString() +
                        (externalId != null ?
                                " (external ID '" + externalId + "')" : "") +
                        ", expected " +
                                _target.getContentIdString() + ")");
            }

            return document;
        } catch (JaxenException e) {
            throw new InvalidContentXmlException(
                    "Failed to find content ID in document", e);
        }
    }
}
