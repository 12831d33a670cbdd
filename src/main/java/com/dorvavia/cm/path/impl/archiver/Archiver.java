/*
 * Archives the article lists of the departments found under the sites root: DepartmentFinder
 * collects their content ids, and each id goes to ContentListArchiver in turn, so one department's
 * failure does not stop the others.
 */
package com.dorvavia.cm.path.impl.archiver;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.common.logging.LogUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Archiver {
    private static final Logger LOG = LogUtil.getLog();
    private final DepartmentFinder departmentFinder;
    private final ContentListArchiver contentListArchiver;
    
    public Archiver(DepartmentFinder departmentFinder, ContentListArchiver contentListArchiver) {
        this.departmentFinder = departmentFinder;
        this.contentListArchiver = contentListArchiver;
    }

    public void archiveArticles() throws CMException {
        // The search starts from a fixed external id, and a CMException from the search itself
        // propagates before any department is archived.
        Collection findAllDepartmentsUnder = departmentFinder.findAllDepartmentsUnder(new ExternalContentId("p.siteengine.Sites.d"));
        for (Iterator iterator = findAllDepartmentsUnder.iterator(); iterator.hasNext();) {
            ContentId contentId = (ContentId) iterator.next();
            try {
                // Only CMException is caught and logged here; any other exception ends the loop.
                contentListArchiver.archiveList(contentId);
            } catch (CMException e) {
                LOG.log(Level.WARNING, "Unable to archive articles list for content " + contentId.getContentIdString(), e.getMessage());
            }
        }

    }
}
