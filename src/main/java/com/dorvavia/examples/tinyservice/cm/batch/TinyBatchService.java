/*
 * Adapts a `TinyContentService` to the `BatchService` interface. Each batch method loops over the
 * requested items, calls the content service once per item, and packs the returned
 * `ContentTransfer` objects into a `StdBatchResult`. A batch reads the clock once and uses that
 * value for all three result timestamps; in `commit` it is also passed as the server time for
 * every item. A null transfer filter means include content info, version info and data.
 * Changelist, metadata and event calls are forwarded unchanged.
 */
package com.dorvavia.examples.tinyservice.cm.batch;

import com.dorvavia.examples.tinyservice.cm.content.TinyContentService;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.batch.BatchResult;
import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.batch.ChangelistMetadata;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.batch.StdBatchResult;

import java.util.Vector;

/**
 * This class is a simplistic implementation wrapping the TinyContentService in a BatchService.
 * 
 */
public class TinyBatchService implements BatchService {

    /**
     * The wrapped service every method delegates to; it is set once in the constructor and never
     * replaced.
     */
    protected TinyContentService contentService;

    public TinyBatchService(TinyContentService contentService) {
        this.contentService = contentService;
    }

    /**
     * These three helpers turn a possibly null filter into the flags `TinyContentService` takes:
     * null means true for all of them, otherwise the filter's own setting is used.
     */
    protected static boolean getIncludeContentInfo(ContentTransferFilter tf) {
        if (tf == null) return true;
        return tf.getIncludeContentInfo();
    }

    protected static boolean getIncludeVersionInfo(ContentTransferFilter tf) {
        if (tf == null) return true;
        return tf.getIncludeVersionInfo();
    }

    protected static boolean getIncludeContentData(ContentTransferFilter tf) {
        if (tf == null) return true;
        return tf.getIncludeContentData();
    }

    /**
     * Commands are committed in array order with one shared timestamp, and the result holds one
     * entry per command, in that order. If one commit throws, the exception escapes and no result
     * is built, although earlier commands have already been passed to `contentService.commit`.
     */
    public BatchResult commit(ContentTransferCommand[] contents,
                              ContentTransferFilter transferFilter,
                              CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException    {
        long serverTimeStamp = System.currentTimeMillis();
        Vector resVec = new Vector();

        for (int i = 0; i < contents.length; i++) {
            ContentTransfer ct = contentService.commit(contents[i],
                                                       caller,
                                                       serverTimeStamp,
                                                       getIncludeContentInfo(transferFilter),
                                                       getIncludeVersionInfo(transferFilter),
                                                       getIncludeContentData(transferFilter));
            resVec.add(ct);
        }

        // The typed array argument makes `toArray` return a `ContentTransfer[]`, so the cast
        // succeeds.
        ContentTransfer[] transferObjects = (ContentTransfer[]) resVec.toArray(new ContentTransfer[0]);
        // One stamp serves as all three timestamps of the result.
        StdBatchResult result = new StdBatchResult(transferObjects, serverTimeStamp, serverTimeStamp, serverTimeStamp);

        return result;
    }

    /**
     * Ids for which the content service returns null are skipped, so the result can be shorter
     * than `ids` and its positions need not match them.
     */
    public BatchResult getContents(RealContentId[] ids,
                                   ContentTransferFilter transferFilter,
                                   CMSubject caller) throws CMSServerException {
        long serverTimeStamp = System.currentTimeMillis();

        Vector resVec = new Vector();

        for (int i = 0; i < ids.length; i++) {
            ContentTransfer ct = contentService.getContent(ids[i],
                                                           caller,
                                                           getIncludeContentInfo(transferFilter),
                                                           getIncludeVersionInfo(transferFilter),
                                                           getIncludeContentData(transferFilter));
            if (ct != null) {
                resVec.add(ct);
            }
        }

        ContentTransfer[] transferObjects = (ContentTransfer[]) resVec.toArray(new ContentTransfer[0]);
        StdBatchResult result = new StdBatchResult(transferObjects, serverTimeStamp, serverTimeStamp, serverTimeStamp);

        return result;
    }

    /**
     * Unlike the other `getContents`, the filter is passed through as is, so how a null filter is
     * treated is left to the content service; missing items are skipped the same way.
     */
    public BatchResult getContents(int viewId, long viewTime,
                                   ContentId[] ids,
                                   ContentTransferFilter transferFilter,
                                   CMSubject caller)
        throws CMSServerException {
        long serverTimeStamp = System.currentTimeMillis();
        Vector resVec = new Vector();
        for (int i = 0; i < ids.length; i++) {
            ContentTransfer ct = contentService.getContent(ids[i], viewId, viewTime, transferFilter, caller);
            if (ct != null) {
                resVec.add(ct);
            }
        }
        ContentTransfer[] transferObjects = (ContentTransfer[]) resVec.toArray(new ContentTransfer[0]);
        StdBatchResult result = new StdBatchResult(transferObjects, serverTimeStamp, serverTimeStamp, serverTimeStamp);
        return result;
    }

    public ChangelistResult getChangelist(EventId eventId, int bucketSize,
                                          boolean forceEventLogUpdate, CMSubject subject)
        throws CMSNotFoundException,
               CMSServerException {
        ChangelistResult changelist = contentService.getChangelist(
                eventId, bucketSize, forceEventLogUpdate, subject);

        return changelist;
    }

    public ChangelistMetadata getChangelistMetadata()
        throws CMSServerException {
        return contentService.getChangelistMetadata();
    }

    /**
     * A fresh clock reading on each call, separate from the stamps already placed in earlier batch
     * results.
     */
    public long getServerTimestamp() {
        return System.currentTimeMillis();
    }

    public void recordEvent(EventInfo eventInfo) {
        contentService.recordEvent(eventInfo);
    }

    public void recordEvents(EventInfo[] eventInfos) {
        contentService.recordEvents(eventInfos);
    }
}
