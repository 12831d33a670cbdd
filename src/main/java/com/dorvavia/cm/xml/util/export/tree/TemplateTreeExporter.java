/*
 * Exports a set of root contents and their tree into a DOM document and returns the IDs it did not
 * export. Each exportTree call builds a fresh exporter chain from the given servers. A
 * TemplateContentTreeContentIdExporter feeds a factory-made contents exporter, which is wrapped in
 * a ClearingContentContentsExporter and set on a DefaultContentExporter; ContentTreeExporter then
 * runs this over the roots. The ID exporter gets two delegates: an ExternalIdContentIdExporter
 * whose generator uses the prefix given at construction, and an OptionalExternalContentIdExporter.
 * Afterwards it is asked for the unexported contents.
 */
package com.dorvavia.cm.xml.util.export.tree;

import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.xml.util.export.ClearingContentContentsExporter;
import com.dorvavia.cm.xml.util.export.ContentExporterFactory;
import com.dorvavia.cm.xml.util.export.DefaultContentContentsExporter;
import com.dorvavia.cm.xml.util.export.DefaultContentExporter;
import com.dorvavia.cm.xml.util.export.ExternalIdContentIdExporter;
import com.dorvavia.cm.xml.util.export.OptionalExternalContentIdExporter;
import com.dorvavia.cm.xml.util.export.PrefixExternalIdGenerator;
import com.dorvavia.cm.xml.util.export.TemplateContentTreeContentIdExporter;
import com.dorvavia.user.server.UserServer;

import java.util.Set;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * Exports a tree based on a template tree.
 */
public class TemplateTreeExporter implements TreeExporter {
    protected static final String CLASS = UpdateTreeExporter.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);
    
    ContentTreeExporter treeExporter;
    String externalIdPrefix;
        
    /**
     * Only stores the prefix; nothing tied to a server is built until exportTree, so one instance
     * can export against different servers.
     */
    public TemplateTreeExporter(String externalIdPrefix) throws Exception {
        this.externalIdPrefix = externalIdPrefix;            
    }
    
        
    /**
     * Exports the given tree
     * @return the IDs of the contents that were not exported
     */
    public Set exportTree(Set rootContentIds, ReadOnlyCMServer server, UserServer userServer, Document doc) {
        ContentExporterFactory factory = ContentExporterFactory.getInstanceFor(server, userServer);
        
        ExternalIdContentIdExporter modifyingContentIdExporter = new ExternalIdContentIdExporter(server);        
        modifyingContentIdExporter.setExternalIdGenerator(new PrefixExternalIdGenerator(externalIdPrefix));
        
        TemplateContentTreeContentIdExporter treeIdExporter = new TemplateContentTreeContentIdExporter(rootContentIds, modifyingContentIdExporter, new OptionalExternalContentIdExporter(server));
        DefaultContentContentsExporter contentsExporter = factory.createNewExporter(treeIdExporter);
    
        DefaultContentExporter exporter = new DefaultContentExporter(server, userServer);
        exporter.setContentsExporter(new ClearingContentContentsExporter(contentsExporter));
        
        ContentTreeExporter treeExporter = new ContentTreeExporter();
        
        treeExporter.exportContents(rootContentIds, server, doc, exporter);
    
        // Queried only after exportContents has run over all roots.
        return treeIdExporter.getUnexportedContents();
    }    
}
