/*
 * Combines filters with AND: accept returns false at the first filter that rejects, skipping the
 * rest. An empty list accepts everything.
 */
package com.dorvavia.cm.app.inbox.impl;

import com.dorvavia.cm.app.inbox.InboxFilter;

import java.util.List;

public class InboxFilterMulti implements InboxFilter {

    private List<InboxFilter> filters;

    InboxFilterMulti(List<InboxFilter> filters) {
        this.filters = filters;
    }

    public boolean accept(InboxInfo info) {
        for (InboxFilter filter : filters) {
            if (!filter.accept(info)) {
                return false;
            }
        }

        return true;
    }

}
