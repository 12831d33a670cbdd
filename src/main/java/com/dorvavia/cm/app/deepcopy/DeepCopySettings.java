/*
 * Per-run options passed through ContentDeepCopyUtil: the filter used when purging, whether
 * references to uncopied content are kept, and a tree size limit defaulting to 1024.
 */
package com.dorvavia.cm.app.deepcopy;

import com.dorvavia.cm.app.deepcopy.filter.DeepCopyFilter;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class DeepCopySettings {
    private DeepCopyFilter filter = null;

    /**
     * When false, links to non-copyable nodes are cleared on the copy instead of keeping the
     * original reference.
     */
    private boolean allowContentReferences = true;

    private int maxCopyTreeSize = 1024;

    public DeepCopySettings(DeepCopyFilter filter) {
        this.filter = filter;
    }

    public DeepCopyFilter getFilter() {
        return filter;
    }

    public void setAllowContentReferences(boolean allow) {
        this.allowContentReferences = allow;
    }

    public boolean getAllowContentReferences() {
        return allowContentReferences;
    }

    public int getMaxCopyTreeSize() {
        return maxCopyTreeSize;
    }

    public void setMaxCopyTreeSize(int maxCopyTreeSize) {
        this.maxCopyTreeSize = maxCopyTreeSize;
    }
}
