/*
 * Creates a ListItemFetcherImpl that reads content ids from the given sequence model in batches of
 * batchSize.
 */
package com.dorvavia.cm.app.orchid.widget.impl.list;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.ContentSequenceModel;

public class DefaultListItemFetcherFactory implements ListItemFetcherFactory<ContentId>{

    public ListItemFetcher<ContentId> createInstance(ContentSequenceModel contentSequenceModel,
            int batchSize) {
        return new ListItemFetcherImpl(contentSequenceModel, batchSize);
    }

}
