/*
 * A result holding no content ids: its size and total size are zero, it is the last result and not
 * aborted, and its end hit number is the offset it was built with. A reader that takes its next
 * offset from this result therefore stays where it was.
 */
package com.dorvavia.cm.app.orchid.widget.impl.list;

import com.dorvavia.cm.app.orchid.model.impl.ResultWithOffset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EmptyResult implements ResultWithOffset {

    private int offset;

    private static List emptyList = Collections.unmodifiableList(new ArrayList());

    public EmptyResult(int offset) {
        this.offset = offset;
    }

    public int getEndHitNumber() {
        return offset;
    }

    public int getSize() {
        return 0;
    }

    public boolean isLastResult() {
        return true;
    }

    public Iterator getContentIds() {
        return emptyList.iterator();
    }

    public int getTotalSize() {
        return 0;
    }

    public boolean isAbortedSearch() {
        return false;
    }
}
