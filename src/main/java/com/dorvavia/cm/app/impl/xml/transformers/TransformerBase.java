/*
 * Builds XMLIO elements in the xmlio namespace for the transformer subclasses. Each element is
 * created in the document returned by the validator, which is reached through the transformers
 * field, so subclasses must set that field in their constructors. Component and contentlist
 * elements carry group plus name or mode attributes. Contentref, entry and content elements nest a
 * contentid built either from strings or from a ContentId, and numeric majors are turned into
 * names through the validator's server. The helpers return new elements and never append them to
 * the document itself.
 */
package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.MajorInfo;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TransformerBase {

    /**
     * Set by each subclass constructor; getDocument dereferences it, so any helper called while it
     * is null throws NullPointerException.
     */
    protected Transformers transformers;

    /**
     * Creating every element from this one document lets callers append them to each other without
     * importing nodes.
     */
    protected Document getDocument() {
        return transformers.getValidator().getDocument();
    }

    /**
     * Gives a component with name and group attributes; a null value leaves it without a text
     * child rather than adding empty text.
     */
    protected Element getComponentElement(String group,
                                          String name,
                                          String value) {
        Document doc = getDocument();
        
        Element e = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "component");
        e.setAttribute("name", name);
        e.setAttribute("group", group);
        if (value != null) {
            e.appendChild(doc.createTextNode(value));
        }
        return e;
    }

    protected Element getContentRefElement(String group,
                                          String name,
                                          ContentId referredCid) throws Exception {
        // An external id is written as its external id plus an optional major name, and the id's
        // minor and version are not written in this branch. Any other ContentId goes through
        // getContentIdElement and its checks.
        if (referredCid instanceof ExternalContentId) {
            String major = null;
            // -1 marks an unset major; any other value is resolved to its name through the server,
            // so the XML names the major instead of giving its number.
            if (referredCid.getMajor() != -1) {
                MajorInfo mi = transformers.getValidator().getServer().getMajorInfo(referredCid.getMajor());
                major = mi.getName();
            }

            return getContentRefElement(group,
                                        name,
                                        major,
                                        ((ExternalContentId) referredCid).getExternalId());
        } else {
            Document doc = getDocument();
            // Same contentref shape as the string overload, but the contentid is built by
            // getContentIdElement.
            Element ref = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentref");
            ref.setAttribute("name", name);
            ref.setAttribute("group", group);
            ref.appendChild(getContentIdElement(referredCid));
            return ref;
        }
    }

    /**
     * Builds contentref, then contentid, then an optional major and an externalid by hand from
     * strings, so no server lookup happens here.
     */
    protected Element getContentRefElement(String group,
                                          String name,
                                          String major,
                                          String externalId) {
        Document doc = getDocument();
        Element ref = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentref");
        ref.setAttribute("name", name);
        ref.setAttribute("group", group);

        Element refIdEl = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");
        ref.appendChild(refIdEl);

        // A null or empty major omits the major element, which leaves only externalid inside
        // contentid.
        if ((major != null) && (major.length() > 0)) {
            Element majorEl = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "major");
            refIdEl.appendChild(majorEl);
            majorEl.appendChild(doc.createTextNode(major));
        }

        Element externalIdEl = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "externalid");
        refIdEl.appendChild(externalIdEl);
        externalIdEl.appendChild(doc.createTextNode(externalId));

        return ref;
    }

    /**
     * Mode is passed through as given, for example reset from OutputTemplatesTransformer.
     */
    protected Element getContentListElement(String group, String mode) {
        Document doc = getDocument();
        Element l = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentlist");
        l.setAttribute("group", group);
        l.setAttribute("mode", mode);
        return l;
    }

    protected Element getContentIdElement(ContentId contentId) throws Exception {
        Document doc = getDocument();
        Element idEl = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");

        // Rejects ids that cannot be located: an ExternalContentId with no major and a null or
        // empty external id, or a plain ContentId missing its major or its minor. For example, an
        // ExternalContentId with major -1 and external id x passes and yields just an externalid
        // element, while a plain ContentId with major 3 and minor -1 throws SyntaxErrorException.
        if ((contentId.getMajor() == -1)  && ((contentId instanceof ExternalContentId)  && ((((ExternalContentId) contentId).getExternalId() == null) ||
                                              (((ExternalContentId) contentId).getExternalId().length() == 0))) ||
             (!(contentId instanceof ExternalContentId) && ((contentId.getMajor() == -1)  || (contentId.getMinor() == -1)))) {
                                              
            throw new SyntaxErrorException("ContentId " + contentId + " does not have enough identifying " +
                                                "information");
        }

        // Children follow the fixed order major, minor, version, externalid, and each is written
        // only when set.
        if (contentId.getMajor() != -1) {
            Element majorEl = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "major");

            MajorInfo majorInfo = 
                transformers.getValidator().getServer().getMajorInfo(contentId.getMajor());
            String majorName = majorInfo.getName();

            majorEl.appendChild(doc.createTextNode(majorName));
            idEl.appendChild(majorEl);
        }
        
        if (contentId.getMinor() != -1) {
            Element minorEl = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "minor");
            idEl.appendChild(minorEl);
            minorEl.appendChild(doc.createTextNode(Integer.toString(contentId.getMinor())));
        }

        // Version is written only when positive, so 0 and negative versions are left out.
        if (contentId.getVersion() > 0) {
            Element versionEl = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
                                                    "version");
            idEl.appendChild(versionEl);
            versionEl.appendChild(doc.createTextNode(Integer.toString(contentId.getVersion())));
        }
        
        if (contentId instanceof ExternalContentId) {
            Element externalIdEl = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "externalid");
            idEl.appendChild(externalIdEl);
            externalIdEl.appendChild(doc.createTextNode(((ExternalContentId) contentId).getExternalId()));
        }

        return idEl;
    }

    /**
       Generates an Entry Element with external ids. Is normally used for referencing
       by external ids.
    
       <entry withMetadata="false">
           <xmlio:metadata>
             <xmlio:contentid>
                <xmlio:externalid>oId</xmlio:externalid>
            </xmlio:contentid>      
            <xmlio:referredContent>
                    <xmlio:contentid>
                        <xmlio:major>major</xmlio:major>
                        <xmlio:externalid>referredId</xmlio:externalid>
                    </xmlio:contentid>
            </xmlio:referredContent>
        </xmlio:metadata>
     </entry>
     
     */
    protected Element getEntryElement(boolean withMetadata,
                               String metaDataExternalId,
                               String referredMajor,
                               String referredExternalId) {
        Document doc = getDocument();
        Element e = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "entry");

        // The boolean is written as the text true or false.
        e.setAttribute("withMetadata", "" + withMetadata);

        Element metadata = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "metadata");
        e.appendChild(metadata);

        // With a null metaDataExternalId, the metadata holds only referredContent.
        if (metaDataExternalId != null) {
            Element contentId = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");
            metadata.appendChild(contentId);
            Element externalId = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "externalid");
            contentId.appendChild(externalId);
            externalId.appendChild(doc.createTextNode(metaDataExternalId));
        }

        Element referredContent = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "referredContent");
        metadata.appendChild(referredContent);
        Element contentId = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");
        referredContent.appendChild(contentId);
        // The referred major is optional, as in getContentRefElement; the referred external id is
        // always written.
        if ((referredMajor != null) && (referredMajor.length() > 0)) {
            Element majorEl = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "major");
            contentId.appendChild(majorEl);
            majorEl.appendChild(doc.createTextNode(referredMajor));
        }

        Element externalId = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "externalid");
        contentId.appendChild(externalId);
        externalId.appendChild(doc.createTextNode(referredExternalId));

        return e;
    }

    /**
      Version when a ContentId is supplied instead of external id data.
    */
    protected Element getEntryElement(boolean withMetadata,
                               ContentId contentId) throws Exception {
        // Unlike the string variant, this one never writes a metadata contentid; the referred id
        // comes from getContentIdElement, so it can throw for an id lacking identifying data.
        Document doc = getDocument();
        Element e = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "entry");
        e.setAttribute("withMetadata", "" + withMetadata);

        Element metadata = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "metadata");
        e.appendChild(metadata);

        Element referredContent = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "referredContent");
        metadata.appendChild(referredContent);

        referredContent.appendChild(getContentIdElement(contentId));

        return e;
    }

    /**
        Generates a content element whose metadata holds the content id
        (major and external id) and, if given, the input template's external id.
    */
    protected Element getContentElement(String major,
                                        String inputTemplate,
                                        String externalId) {
        // Callers pass the major name, for example OutputTemplate or InputTemplate as
        // OutputTemplateTransformer does, so major and externalid are always written.
        Document doc = getDocument();
        Element e = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "content");

        Element metadata = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "metadata");
        e.appendChild(metadata);

        Element contentId = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");
        metadata.appendChild(contentId);

        {
            Element majorEl = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "major");
            contentId.appendChild(majorEl);
            majorEl.appendChild(doc.createTextNode(major));
        }

        {
            Element externalIdEl = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "externalid");
            contentId.appendChild(externalIdEl);
            externalIdEl.appendChild(doc.createTextNode(externalId));
        }

        // An input-template element holding its external id is added after contentid only for a
        // non-empty id, so content without one has no input-template.
        if ((inputTemplate != null) && (inputTemplate.length() > 0)) {
            Element inputTemplateEl = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "input-template");

            Element externalIdEl = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "externalid");
            externalIdEl.appendChild(doc.createTextNode(inputTemplate));

            inputTemplateEl.appendChild(externalIdEl);
            metadata.appendChild(inputTemplateEl);
        }

        return e;
    }
}
