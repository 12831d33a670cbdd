/*
 * Exports a set of root contents and their tree into a DOM document, choosing how content IDs are
 * written by whether an external ID prefix was set. The constructor only obtains the exporter
 * factory, and exportTree builds a new chain on each call. The chosen ID exporter and an
 * OptionalExternalContentIdExporter go to a TemplateContentTreeContentIdExporter. That exporter
 * feeds the contents exporter, which is wrapped in a ClearingContentContentsExporter on a
 * DefaultContentExporter and run by ContentTreeExporter. The result is the set of IDs the template
 * ID exporter reports as unexported.
 */
package com.dorvavia.cm.xml.util.export.tree;

import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.xml.util.export.ClearingContentContentsExporter;
import com.dorvavia.cm.xml.util.export.ContentExporter;
import com.dorvavia.cm.xml.util.export.ContentExporterFactory;
import com.dorvavia.cm.xml.util.export.ContentIdExporter;
import com.dorvavia.cm.xml.util.export.DefaultContentContentsExporter;
import com.dorvavia.cm.xml.util.export.DefaultContentExporter;
import com.dorvavia.cm.xml.util.export.OptionalExternalContentIdExporter;
import com.dorvavia.cm.xml.util.export.PrefixExternalIdGenerator;
import com.dorvavia.cm.xml.util.export.TemplateContentTreeContentIdExporter;
import com.dorvavia.user.server.UserServer;

import java.util.Set;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public class UpdateTreeExporter implements TreeExporter {
    protected static final String CLASS = UpdateTreeExporter.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);
        
    ReadOnlyCMServer server;        
    ContentExporter exporter;
    ContentTreeExporter treeExporter;
    ContentExporterFactory factory;
    String externalIdPrefix;
    
    public UpdateTreeExporter(ReadOnlyCMServer server, UserServer userServer) throws Exception {
        // The factory is bound to the servers given here, while the rest of the chain in
        // exportTree uses that method's own server arguments.
        this.factory = ContentExporterFactory.getInstanceFor(server, userServer);
    }
    
    /**
     * Sets the prefix used to generate missing external IDs during the tree export;
     * when no prefix is set, all exported contents must already have an external ID
     */
    public void setExternalIdPrefix(String prefix) {
        // Read on every exportTree call, so a change applies to the next export; setting null
        // brings back the strict mode.
        this.externalIdPrefix = prefix;
    }
        
    /**
     * Exports the given tree
     * @return the IDs of the contents that were not exported
     */
    public Set exportTree(Set rootContentIds, ReadOnlyCMServer server, UserServer userServer, Document doc) {
        ContentIdExporter exportedContentIdExporter;
                
        // With a prefix, each content missing an external ID gets a generated one saved on it
        // before export. Without a prefix, any such content makes the export throw
        // ExportFailureException.
        if(externalIdPrefix != null)
        {
            CreatingExternalContentIdExporter creatingExporter = new CreatingExternalContentIdExporter(server);
            creatingExporter.setExternalIdGenerator(new PrefixExternalIdGenerator(externalIdPrefix));         
            exportedContentIdExporter = creatingExporter;
        }
        else
        {
            exportedContentIdExporter = new StrictExternalContentIdExporter(server);
        }
        
        TemplateContentTreeContentIdExporter treeIdExporter = new TemplateContentTreeContentIdExporter(rootContentIds, exportedContentIdExporter, new OptionalExternalContentIdExporter(server));
        DefaultContentContentsExporter contentsExporter = factory.createNewExporter(treeIdExporter);
    
        DefaultContentExporter exporter = new DefaultContentExporter(server, userServer);
        exporter.setContentsExporter(new ClearingContentContentsExporter(contentsExporter));
        
        ContentTreeExporter treeExporter = new ContentTreeExporter();
        
        treeExporter.exportContents(rootContentIds, server, doc, exporter);
    
        // Queried only after exportContents has run over all roots.
        return treeIdExporter.getUnexportedContents();
    }    
}
