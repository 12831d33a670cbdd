/*
 * Rewrites a content XML document so that its metadata names a given security parent. The parent
 * is a security-parent element holding major and minor child elements in the xmlio namespace. An
 * existing security-parent is removed and a new one is appended to the same metadata element. With
 * no security parent configured the document is left untouched, and a document with no metadata
 * under a content element is rejected as invalid content XML.
 */
package com.dorvavia.cm.webservice.contentxml;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.common.xml.DOMUtil;

import org.jaxen.JaxenException;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContentXmlTransformerSetSecurityParent
    implements
        XmlTransformer
{
    ContentId _securityParentId;

    public ContentXmlTransformerSetSecurityParent(ContentId securityParent)
    {
        _securityParentId = securityParent;
    }

    public void transform(Document contentXML)
        throws InvalidContentXmlException
    {
        setSecurityParent(contentXML);
    }

    public void setSecurityParent(Document doc)
        throws InvalidContentXmlException
    {
        try {
            if (_securityParentId == null) {
                return;
            }

            Element securityParent = null;

            // The leading "//" finds the element at any depth, so this works whether content is
            // the root or nested, for example inside a batch element; only the first match in
            // document order is replaced.
            DOMXPath securityParentPath = new DOMXPath(
                    "//p:content/p:metadata/p:security-parent");

            securityParentPath.addNamespace("p",
                    "http://www.dorvavia.com/dorvavia/cm/xmlio");

            securityParent = (Element) securityParentPath.selectSingleNode(doc);

            Element metadata = null;

            if (securityParent != null) {
                metadata = (Element) securityParent.getParentNode();
                // The old element is dropped rather than edited, so the new one ends up as the
                // last child of metadata.
                metadata.removeChild(securityParent);
            }
            else {
                // no security parent exist in the content metadata, check if a
                // metadata does exist

                DOMXPath metadataPath = new DOMXPath(
                        "//p:content/p:metadata");

                metadataPath.addNamespace("p",
                        "http://www.dorvavia.com/dorvavia/cm/xmlio");

                // null if no metadata element exists
                metadata = (Element) metadataPath.selectSingleNode(doc);
            }

            // a metadata element is required
            if (metadata == null) {
                throw new InvalidContentXmlException("No metadata element found");
            }

            // create new security parent and append it to metadata
            securityParent = doc.createElementNS(
                    "http://www.dorvavia.com/dorvavia/cm/xmlio",
                    "security-parent");

            // For an id with major 1 and minor 42 this builds
            // <security-parent><major>1</major><minor>42</minor></security-parent>.
            Element major = doc.createElementNS(
                    "http://www.dorvavia.com/dorvavia/cm/xmlio",
                    "major");
            DOMUtil.appendText(major, String.valueOf(_securityParentId
                    .getMajor()));

            Element minor = doc.createElementNS(
                    "http://www.dorvavia.com/dorvavia/cm/xmlio",
                    "minor");
            DOMUtil.appendText(minor, String.valueOf(_securityParentId
                    .getMinor()));

            securityParent.appendChild(major);
            securityParent.appendChild(minor);

            metadata.appendChild(securityParent);
        }
        catch (JaxenException e) {
            // XPath compile or evaluation errors become an unchecked CMRuntimeException rather
            // than an invalid-content error.
            throw new CMRuntimeException("Error in xpath", e);
        }
    }
}
