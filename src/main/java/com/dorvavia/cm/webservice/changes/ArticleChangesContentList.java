/*
 * Read-only content list of changed content ids, plus the point those changes reach: an updated-to
 * time and a highest event id. Constructors either take the ids directly or derive them, in order,
 * from the time-ordered source items. The source list is kept for package-level access.
 */
package com.dorvavia.cm.webservice.changes;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.collections.ContentListSimple;
import com.dorvavia.cm.collections.UnmodifiableContentList;
import com.dorvavia.cm.search.index.search.impl.timeslicing.TimeComparable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ArticleChangesContentList extends UnmodifiableContentList {
    private final long _updatedToTime;
    private final long _highestEventId;
    private List<TimeComparable> _source;
    
    public ArticleChangesContentList(List<TimeComparable> source, List<ContentId> contentIds, long updatedToTime, long highestEventId,
            String contentListStorageGroup) {
        super(new ContentListSimple(contentIds, contentListStorageGroup));
        _updatedToTime = updatedToTime;
        _highestEventId = highestEventId;
        _source = source;
    }

    public ArticleChangesContentList(List<TimeComparable> source, String contentListStorageGroup, long highestEventId, long updatedToTime) {
        // This constructor takes the event id before the time, but passes them on in the other
        // order to match the main constructor.
        this(source, toContentIdList(source), updatedToTime, highestEventId, contentListStorageGroup);
    }

    public ArticleChangesContentList(List<TimeComparable> source, String contentListGroupName, long updatedTime) {
        // Time-based lists carry no event id, so -1 is stored.
        this(source, toContentIdList(source), updatedTime, -1, contentListGroupName);
    }

    private static List<ContentId> toContentIdList(List<TimeComparable> source) {
        // A null source gives an empty id list, while getSource still returns null.
        if (source != null) {
            List<ContentId> target = new ArrayList<ContentId>(source.size());
            for (TimeComparable timeComparable : source) {
                target.add(timeComparable.getContentId());
            }
            return target;
        } else {
            return Collections.<ContentId>emptyList();
        }
    }

    public Date getUpdatedToDate() {
        // The stored time is in epoch milliseconds, and each call builds a new Date from it.
        return new Date(_updatedToTime);
    }
    
    public long getHighestEventId() {
        return _highestEventId;
    }

    List<TimeComparable> getSource() {
        return _source;
    }
}
