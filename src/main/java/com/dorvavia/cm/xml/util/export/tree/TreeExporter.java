/*
 * Contract for exporting content trees from given root IDs into a DOM document, returning the IDs
 * that were not exported.
 */
package com.dorvavia.cm.xml.util.export.tree;

import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.user.server.UserServer;

import java.util.Set;

import org.w3c.dom.Document;

public interface TreeExporter {    
    /**
     * Exports a tree, returns the unexported contents
     */
    Set exportTree(Set rootContentIds, ReadOnlyCMServer server, UserServer userServer, Document doc);    
}
