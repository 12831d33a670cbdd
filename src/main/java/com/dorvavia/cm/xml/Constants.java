package com.dorvavia.cm.xml;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class Constants
{    
    /**
     * Namespace URI compared as an exact string, so changing it stops existing documents that use
     * it from matching.
     */
    public final static String NAME_SPACE = "http://www.dorvavia.com/dorvavia/cm/xmlio";

    public static final String CONTENT_XML_MIME_TYPE = "application/dorvavia-content+xml";
    
    /**
     * The attribute in &lt;input-template&gt; element that determines whether
     * content should be published without confirmation if possible.
     */
    public static final String PUBLISH_IF_NECESSARY_ATTR_NAME = "only-if-necessary";

    /**
     * The systems meta component group name.  Should not be changed.
     */
    public static final String SYSTEM_COMPONENT_GROUP = "dorvavia";
    
    /**
     * Root-element namespace that sends a document to the bootstrap importer in
     * DispatchingDocumentImporter.
     */
    public static final String BOOTSTRAP_XML_NS = "http://www.dorvavia.com/dorvavia/cm/bootstrap/xml";
}
