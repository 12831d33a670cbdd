/*
 * Lets a widget say whether its shown content is stale and needs refreshing.
 */
package com.dorvavia.cm.app.inbox.impl;

public interface OptionalRefresh {
    public boolean needsRefresh();
}
