/*
 * Content policy that holds deep-copy configuration: a filter class name and maximum tree size,
 * both defaulted from DeepCopyConstants, and a target department root. The accessors only get and
 * set fields.
 */
package com.dorvavia.cm.app.deepcopy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class DeepCopyPolicy extends ContentPolicy {
    /**
     * Defaults to null until a caller sets it.
     */
    private ContentId targetDepartmentRoot = null;
    private String filterClassName = DeepCopyConstants.DEFAULT_FILTER_CLASSNAME;
    private int maxCopyTreeSize = DeepCopyConstants.DEFAULT_MAX_COPYTREE_SIZE;

    public void setFilterClassName(String filterClassName) {
        this.filterClassName = filterClassName;
    }

    public String getFilterClassName() {
        return filterClassName;
    }

    public void setMaxCopyTreeSize(int maxCopyTreeSize) {
        this.maxCopyTreeSize = maxCopyTreeSize;
    }

    public int getMaxCopyTreeSize() {
        return maxCopyTreeSize;
    }

    public ContentId getTargetDepartmentRoot() {
        return targetDepartmentRoot;
    }

    public void setTargetDepartmentRoot(ContentId targetDepartmentRoot) {
        this.targetDepartmentRoot = targetDepartmentRoot;
    }
}
