/*
 * Creates a ParentHierarchyIndexer for a CM server and a Lucene document, with the main-page
 * option passed through unchanged.
 */
package com.dorvavia.siteengine.search;

import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.lucene.document.Document;

@PublicApi
public class ParentHierarchyIndexerFactory {

    public ParentHierarchyIndexer createParentHierarchyIndexer(PolicyCMServer cmServer, Document document, boolean indexMainPage) {
        return new ParentHierarchyIndexer(cmServer, document, indexMainPage);
    }
}
