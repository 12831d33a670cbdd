/*
 * Finds the event id that catch-up indexing should start from by asking the Solr index for its
 * highest event id. It keeps asking until the query succeeds. An unreachable Solr or an invalid
 * index is logged and followed by a wait through the injected Sleeper before the next attempt. The
 * result is the index's latest event id, or -1 when the index reports no usable id.
 */
package com.dorvavia.indexer.catchup;

import com.dorvavia.common.lang.Sleeper;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.indexer.InvalidIndexException;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.standard.event.StdEventId;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.solr.client.solrj.SolrServerException;

/**
 * A component that looks at the current solr index to find the starting time for
 * the changelist to use for catchup. It will continue to retry if solr does not
 * respond or if the solr index is not valid.
 */
public class ChangelistStartTimeFetcher {
    private static Logger LOG = LogUtil.getLog();

    /**
     * Queried once per attempt; its SolrServerException and InvalidIndexException drive the retry
     * loop.
     */
    private final LatestIndexEventId latestIndexTime;
    private final Sleeper sleeper;
    private final String serverUrl;

    public ChangelistStartTimeFetcher(LatestIndexEventId latestIndexTime, Sleeper sleeper,
            String serverUrl) {
        this.latestIndexTime = latestIndexTime;
        this.sleeper = sleeper;
        this.serverUrl = serverUrl;
    }

    public EventId fetchStartEventId() {
        boolean solrAnswered = false;
        // Default returned when the index reports a negative id, which is how an empty index comes
        // back from LatestIndexEventId.
        EventId startEventId = new StdEventId(-1L);

        // No retry limit: the loop ends only after a successful query, or when an interrupted
        // sleep escapes as an exception.
        while (!solrAnswered) {
            try {
                EventId indexEventId = latestIndexTime.getLatestEventId();

                // A value of -1 from an empty index fails this test, so the default stays in
                // place.
                if (indexEventId.getId() >= 0L) {
                    startEventId = indexEventId;
                }

                solrAnswered = true;
            } catch (SolrServerException e) {
                LOG.log(Level.INFO, String.format(
                        "Solr webapp not available at '%s'. Waiting for it to come up: %s.", serverUrl,
                        e.getMessage()));
                LOG.log(Level.FINE, "Solr response:", e);

                try {
                    sleeper.sleep();
                } catch (InterruptedException e1) {
                    // An interrupted wait becomes an unchecked exception, which ends the retry
                    // loop.
                    throw new RuntimeException(e1);
                }
            } catch (InvalidIndexException e) {
                // An invalid index is retried in the same way as an unreachable Solr, because a
                // later attempt may find valid data.
                LOG.log(Level.WARNING, "Index not valid", e);

                try {
                    sleeper.sleep();
                } catch (InterruptedException e1) {
                    throw new RuntimeException(e1);
                }
            }
        }

        return startEventId;
    }
}
