/*
 * Looks up objects by content id or by a string id.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;

public interface ObjectResolver {
    public Object get(ContentId contentId);

    public Object get(String externalIdOrContentId);
}
