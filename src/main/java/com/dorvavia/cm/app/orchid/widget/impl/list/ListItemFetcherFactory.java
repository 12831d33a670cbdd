/*
 * Creates a fetcher that pages through a content sequence model in fixed-size batches.
 */
package com.dorvavia.cm.app.orchid.widget.impl.list;

import com.dorvavia.cm.app.model.ContentSequenceModel;

public interface ListItemFetcherFactory<E> {

    ListItemFetcher<E> createInstance(ContentSequenceModel contentSequenceModel, int batchSize);

}
