/*
 * Pairs the content id path still to dispatch with the object that should handle it; the resolver
 * passes null as that object when another department follows.
 */
package com.dorvavia.siteengine.structure;

import com.dorvavia.cm.ContentId;

public class DispatchTarget {
    private final ContentId[] path;
    private final Object target;

    public DispatchTarget(ContentId[] path, Object target) {
	this.path = path;
	this.target = target;
    }

    public ContentId[] getPath() {
	return path;
    }

    public Object getTarget() {
	return target;
    }
}
