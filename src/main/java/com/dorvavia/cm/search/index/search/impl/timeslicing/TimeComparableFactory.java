package com.dorvavia.cm.search.index.search.impl.timeslicing;

import org.apache.lucene.document.Document;

/**
 * A document that cannot be used is reported by the unchecked InvalidDocumentException, not by
 * returning null.
 */
public interface TimeComparableFactory {


    /**
     * Creates a TimeComparable from a Lucene Document.
     *
     * @param document The document to create the TimeComparable from.
     * @return Returns the created TimeComparable
     * @throws InvalidDocumentException if the document was not valid.
     */
    public TimeComparable create(Document document);
}
