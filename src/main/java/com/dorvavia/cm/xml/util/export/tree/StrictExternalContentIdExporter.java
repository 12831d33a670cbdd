/*
 * Writes a content ID into an export element only when the content already has an external ID.
 * exportContentId loads the content through the server and checks its external ID. When it is
 * null, the method throws an ExportFailureException naming the content. Otherwise it passes the
 * element and ID to the ExternalIdContentIdExporter built in the constructor. Unlike the creating
 * variant, it never changes the content.
 */
package com.dorvavia.cm.xml.util.export.tree;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.xml.util.export.ContentIdExporter;
import com.dorvavia.cm.xml.util.export.ExportFailureException;
import com.dorvavia.cm.xml.util.export.ExternalIdContentIdExporter;

import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Exports content IDs by external ID, failing for content that has no external ID.
 */
public class StrictExternalContentIdExporter implements ContentIdExporter {
    protected static final String CLASS = StrictExternalContentIdExporter.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);
        
    ReadOnlyCMServer server;
    ContentIdExporter externalIdExporter;
    
    public StrictExternalContentIdExporter(ReadOnlyCMServer server) {
        this.server = server;
        this.externalIdExporter = new ExternalIdContentIdExporter(server);
    }
        
    public void exportContentId(Element contentIdElem, ContentId contentId) {
        try {            
            ContentRead content = server.getContent(contentId);                                
            ExternalContentId externalIdString = content.getExternalId();
            
            if (externalIdString == null) {
                // Thrown before the delegate is called, so this method writes nothing to the
                // element for content without an external ID.
                throw new ExportFailureException("Content " + contentId.getContentIdString() + " does not have an external ID");
            }
                
            externalIdExporter.exportContentId(contentIdElem, contentId);    
        } catch(CMException ex) { 
            // Failures in loading the content or reading its external ID are wrapped with the
            // content ID in the message.
            throw new ExportFailureException("Couldn't check external ID for " + contentId, ex);
        }            
    }
}
