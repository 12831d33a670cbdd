/*
 * Wires an Archiver whose collaborators all share one PolicyCMServer: each "articles" list is
 * filtered to existing contents, sorted newest first by referred commit time, copied, and then
 * committed.
 */
package com.dorvavia.cm.path.impl.archiver;

import com.dorvavia.cm.policy.PolicyCMServer;

public class ArchiverFactory {
    public ArchiverFactory() {
    }
    
    public Archiver createArchiver(PolicyCMServer cmServer) {
        return new Archiver(new DepartmentFinder(cmServer), new ContentListArchiver(cmServer,
                new ContentListCopier("articles", "articles", new ContentListFilter(cmServer), new ContentListSorter(
                        new ContentReferenceComparatorReferredCommitTime(cmServer))),
                new ArticleArchive(), new ContentCommitter(cmServer)));
    }

}
