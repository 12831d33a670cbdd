/*
 * Turns a Lucene document into a TimeComparable. It reads the configured time field, decoded with
 * Lucene's DateField string encoding, and the "contentid" field. A null document, or one without
 * the time field, is rejected with InvalidDocumentException. A missing content id is only logged,
 * and the entry is still built with a null id.
 */
package com.dorvavia.cm.search.index.search.impl.timeslicing;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.DateField;
import org.apache.lucene.document.Document;

public class TimeComparableFactoryImpl implements TimeComparableFactory {

    /**
     * Name of the stored field holding the encoded time; fixed per instance.
     */
    private final String timeField;

    private static final Logger LOG = LogUtil.getLog();

    public TimeComparableFactoryImpl(String timeField) {
        this.timeField = timeField;
    }

    /** {@inheritDoc} */
    @Override
    public TimeComparable create(Document document) {

        if (!isValidDocument(document)) {
            throw new InvalidDocumentException(buildExceptionMessage(document));
        }

        String contentIdString = document.get("contentid");
        // ContentIdFactory is called only when the field exists; otherwise id stays null.
        ContentId id = contentIdString != null ? ContentIdFactory.createContentId(contentIdString) : null;

        // Log a message if for some reason there is no content id for document.
        if (id == null) {
            LOG.log(Level.WARNING, "LuceneFieldConstants.FIELD_CONTENT_ID is null in document: " + document);
        }

        // isValidDocument has already ensured this field is present.
        long time = DateField.stringToTime(document.get(timeField));
        return new TimeComparable(id, time);
    }

    private boolean isValidDocument(Document document) {
        return document != null && document.get(timeField) != null;
    }

    private String buildExceptionMessage(Document document) {
        StringBuilder sb = new StringBuilder();
        sb.append("Document: ");
        sb.append(document);
        // The field value is appended only for a non-null document, since a null document has no
        // fields to read.
        if (document != null) {
            sb.append(timeField);
            sb.append(": ");
            sb.append(document.get(timeField));
        }
        return sb.toString();
    }
}
