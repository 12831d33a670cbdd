/*
 * Filter that admits a ContentRead only when the content grants the READ permission that
 * PermissionFactory builds for that content's own major number.
 */
package com.dorvavia.cm.collections.iterator.impl;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.common.collections.IteratorFiltered;

public class ReadPermissionFilter implements IteratorFiltered.Filter<ContentRead> {

    public boolean isAllowed(ContentRead content) {
        String permission = PermissionFactory.create("READ",
                content.getContentId().getMajor());

        return content.checkPermission(permission, false);
    }

}
