package com.dorvavia.cm.app.formbuilder.error;

/**
 * Policies that can be looked up by an index number implement this.
 */
public interface IndexedPolicy {

    /**
     * Key under which IndexedDuplicatorPolicy files an element; ErrorPolicy returns -1 for an
     * unreadable id.
     */
    public int getIndex();
}
