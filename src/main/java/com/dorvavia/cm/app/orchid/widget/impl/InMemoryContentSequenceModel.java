package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.ContentSequenceModel;
import com.dorvavia.cm.app.orchid.model.impl.ContentSequenceModelBase;
import com.dorvavia.cm.app.orchid.model.impl.ResultWithOffsetImpl;

import java.util.ArrayList;

/**
 * Serves slices of content ids from an in memory list. The Result returned has
 * the offset parameter set to the position where the slice ends.
 */
public class InMemoryContentSequenceModel extends ContentSequenceModelBase
        implements ContentSequenceModel
{
    private final ArrayList<ContentId> _ids;

    public InMemoryContentSequenceModel(ArrayList<ContentId> ids)
    {
        _ids = ids;
    }

    @Override
    public Result getSequenceSlice(int limit, int offset)
    {
        int size = _ids.size();

        // An offset past the end gives an empty slice, not an out-of-range error.
        if (offset > size) {
            offset = size;
        }
        // Example: size 10, offset 8, limit 5 makes limit 2, the slice is ids 8 and 9, and the
        // next offset is 10.
        if (offset + limit > size) {
            limit = size - offset;
        }

        Result result = new ResultWithOffsetImpl(
                _ids.subList(offset, offset + limit), size,
                offset + limit, true, false);

        return result;
    }
}
