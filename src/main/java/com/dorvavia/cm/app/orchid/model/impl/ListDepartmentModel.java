/*
 * Lists the content referenced from one department's content list. The outer model wraps an inner
 * content model that reads the department and returns its referred ids, and a flag keeps entries
 * from being rebuilt until the department changes. setDepartmentId raises the flag and each
 * updateEntries lowers it again.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Department;
import com.dorvavia.cm.collections.ContentList;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ListDepartmentModel extends ListContentModel {
    private static final String CLASS = ListDepartmentModel.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * Starts true so the first request builds the entries.
     */
    private boolean needRefresh = true;

    public ListDepartmentModel() {
        super();
        // The inner model is created here, so the cast in getDepartmentListModel holds unless
        // setContentModel is later given another model.
        setContentModel(new InnerContentListModel());
    }

    private InnerContentListModel getDepartmentListModel() {
        return (InnerContentListModel) getContentModel();
    }

    public void setDepartmentId(ContentId departmentId) {
        getDepartmentListModel().setDepartmentId(departmentId);
        needRefresh = true;
    }

    public ContentId getDepartmentId() {
        return getDepartmentListModel().getDepartmentId();
    }

    protected void updateEntries() {
        super.updateEntries();
        
        needRefresh = false;
    }

    protected boolean needRefresh() {
        return needRefresh;
    }

    class InnerContentListModel extends ContentListModelBase {

        private ContentId departmentId;

        
        public void setDepartmentId(ContentId departmentId) {
            this.departmentId = departmentId;
        }

        public ContentId getDepartmentId() {
            return departmentId;
        }

        /**
         * Returns the department's security parent, or null when no department is set, it cannot
         * be read or the read fails; failures are logged.
         */
        public ContentId getParentDepartmentId() {
            if (departmentId == null) {
                return null;
            }
            try{
                Department department = (Department) cmServer.getContent(departmentId);
                if (department == null) {
                    return null;
                }
                return department.getSecurityParentId();
            }catch(CMException cme){
                logger.logp(Level.WARNING, CLASS, "getParentDepartmentId", "Could not get parent id", cme);
                return null;
            }
        }

        /**
         * Returns null, not an empty array, when no department is set, the content is missing or
         * the read fails; entries whose referred id is null are skipped.
         */
        public ContentId[] getContentIds() {
            if (departmentId == null) {
                return null;
            }

            try {
                Department department = (Department) cmServer.getContent(departmentId);
                if (department == null) {
                    return null;
                }
                ContentList contentList = department.getContentList();

                List contentIds = new ArrayList();

                for (int i = 0; i < contentList.size(); i++) {
                    ContentReference cr = contentList.getEntry(i);
                    if (cr.getReferredContentId() != null) {
                        contentIds.add(cr.getReferredContentId());
                    }
                }

                return (ContentId[]) contentIds.toArray(new ContentId[0]);
            } catch (CMException cme) {
                logger.logp(Level.WARNING, CLASS, "getContentIds", "Could not get content from toc", cme);
                return null;
            }
        }
    }
}
