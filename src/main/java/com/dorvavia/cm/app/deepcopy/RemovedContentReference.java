package com.dorvavia.cm.app.deepcopy;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Information about a content reference removed in a deep clone because the
 * referent is not cloneable.
 */
@PublicApi
public class RemovedContentReference {
    private String groupName = null;

    private String componentName = null;

    /**
     * Both names are stored exactly as given, and null is accepted for either.
     */
    public RemovedContentReference(String groupName, String componentName) {
        this.groupName = groupName;
        this.componentName = componentName;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getComponentName() {
        return componentName;
    }
}
