/*
 * Writes a content ID into an export element, first giving the content an external ID if it lacks
 * one. exportContentId loads the content through the server. When its external ID is null, it
 * locks the metadata, asks the generator for a new ID, stores it and unlocks. It then hands the
 * element and ID to the delegate exporter. By default the generator is a prefix generator with an
 * empty prefix and the delegate is an ExternalIdContentIdExporter; both can be replaced through
 * the setters before exporting. A CMException from reading, locking or writing becomes an
 * ExportFailureException.
 */
package com.dorvavia.cm.xml.util.export.tree;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.xml.util.export.ContentIdExporter;
import com.dorvavia.cm.xml.util.export.ExportFailureException;
import com.dorvavia.cm.xml.util.export.ExternalIdContentIdExporter;
import com.dorvavia.cm.xml.util.export.ExternalIdGenerator;
import com.dorvavia.cm.xml.util.export.PrefixExternalIdGenerator;

import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Makes sure the exported content gets an external ID, and then exports the content ID
 * in a manner determined by an internal content ID exporter.
 */
public class CreatingExternalContentIdExporter implements ContentIdExporter {
    protected static final String CLASS = CreatingExternalContentIdExporter.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);
        
    ReadOnlyCMServer server;        
    ContentIdExporter externalIdExporter;
    ExternalIdGenerator externalIdGenerator;
        
    public CreatingExternalContentIdExporter(ReadOnlyCMServer server) {
        this.server = server;
        this.externalIdExporter = new ExternalIdContentIdExporter(server);
        this.externalIdGenerator = new PrefixExternalIdGenerator("");
    }
    
    public void setExternalIdGenerator(ExternalIdGenerator newExternalIdGenerator) {
        this.externalIdGenerator = newExternalIdGenerator;
    }
    
    public void setContentIdExporter(ContentIdExporter contentIdExporter) {
        this.externalIdExporter = contentIdExporter;
    }
        
    public void exportContentId(Element contentIdElem, ContentId contentId) {
        try {
            // Cast to Content so the metadata can be locked and the external ID set; the catch
            // below covers only CMException, so a failed cast propagates as is.
            Content content = (Content)server.getContent(contentId);
            if (content.getExternalId() == null) {    
                content.lockMetaData();
                try {
                    String newExternalId = externalIdGenerator.generateExternalId(content);
                    content.setExternalId(newExternalId);
                }
                finally {
                    // Unlocking in finally releases the metadata lock even when generating or
                    // setting the ID throws.
                    content.unlock();
                }                                    
            }
                
            // Reached whether the external ID existed or was just assigned, so the delegate sees
            // the content with an external ID in both cases.
            externalIdExporter.exportContentId(contentIdElem, contentId);    
        } catch(CMException ex) { 
            throw new ExportFailureException("Couldn't get or set external ID for " + contentId, ex);
        }            
    }
}
