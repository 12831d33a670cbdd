/*
 * Keeps a bounded store of per-content inbox records and answers filtered lookups against it,
 * newest records first. Both getFilteredContentIdList and applyUpdateQueue first run a one-time
 * prepopulation from search, and a query then drains the storage's update queue and rebuilds each
 * drained id before filtering. Every record is built by createInboxInfoForContent, which loads the
 * policy and then its sites, users, pending and online state, adding each step's elapsed
 * nanoseconds to running totals. A failed build deletes every version of that id from storage, so
 * no stale record is kept. These counters and the storage's own counters feed the statistics
 * getters.
 */
package com.dorvavia.cm.app.inbox.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.inbox.InboxFilter;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.filter.state.OnlineState;
import com.dorvavia.cm.client.filter.state.PendingState;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.collections.Pair;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.search.solr.PostFilteredSearchClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.apache.solr.client.solrj.SolrServerException;

/**
 * Keeps an in-memory inbox of content infos (associated users, pending and
 * online state, associated sites). It is prepopulated from search on first
 * use and kept current from a queue of updated content ids.
 */
public class SystemInbox {
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Default cap used by the public constructor, bounding both storage caches and the number of
     * ids requested when prepopulating.
     */
    private static final int MAX_ENTRIES = 1024;

    private final InboxUpdateListener listener;
    private final SystemInboxStorage storage;
    private final AssociatedUserAccessor associatedUsers;
    private final PendingState pendingState;
    private final OnlineState onlineState;
    private final AssociatedSitesFetcher associatedSitesFetcher;
    private final CmClient cmClient;
    private final int maxEntries;

    private final InboxSearch inboxSearch;
    /**
     * Set before the prepopulation search runs, so a search that fails is not retried on later
     * calls.
     */
    private boolean prepopulated;

    /**
     * Incremented once per getFilteredContentIdList call.
     */
    private long numberOfQueries;
    private int totalContentsChecked;
    /**
     * Query and update totals are in microseconds, nanoTime differences divided by 1000.
     */
    private long totalTimeForQueries;
    private long totalTimeForUpdates;

    // ---- Time spent in each step of building an inbox info ----
    // These are summed over all updates, in nanoseconds.
    private long timeSpentGettingPolicy;
    private long timeSpentGettingSites;
    private long timeSpentGettingOnline;
    private long timeSpentGettingPending;
    private long timeSpentGettingUsers;
    // ----

    public SystemInbox(CmClient cmClient, PostFilteredSearchClient searchClient) {
        this(cmClient, MAX_ENTRIES, new AssociatedSitesFetcher(cmClient),
                new AssociatedUserAccessor(), new PendingState(), new OnlineState(),
                new InboxSearch(searchClient));
    }

    /**
     * Creates the storage from maxEntries and hands that same storage to the listener, so both
     * work on one store.
     */
    SystemInbox(CmClient cmClient, int maxEntries,
            AssociatedSitesFetcher associatedSitesFetcher,
            AssociatedUserAccessor associatedUserAccessor,
            PendingState pendingState,
            OnlineState onlineState,
            InboxSearch inboxSearch) {
        this.storage = new SystemInboxStorage(maxEntries);
        this.listener = new InboxUpdateListener(storage, cmClient);
        this.inboxSearch = inboxSearch;
        this.maxEntries = maxEntries;
        this.cmClient = cmClient;
        this.pendingState = pendingState;
        this.onlineState = onlineState;
        this.associatedUsers = associatedUserAccessor;
        this.associatedSitesFetcher = associatedSitesFetcher;
    }

    public InboxUpdateListener getListener() {
        return listener;
    }

    /**
     * Looks up the policy by the unversioned id, then collects the unversioned ids of its
     * associated site policies as parents. Each timestamp closes one step, so the users interval
     * also covers getContent, and the sums grow across prepopulation and every later update.
     */
    private InboxInfo createInboxInfoForContent(ContentId cid)
            throws CMException {
        long startTime = System.nanoTime();
        Policy policy = cmClient.getPolicyCMServer().getPolicy(cid.getContentId());
        long getPolicyTime = System.nanoTime();
        Set<Policy> fetch = associatedSitesFetcher.fetch(policy);
        long getSitesTime = System.nanoTime();
        HashSet<ContentId> parents = new HashSet<>();
        for (Policy parent: fetch) {
            parents.add(parent.getContentId().getContentId());
        }

        Content content = policy.getContent();
        List<String> users = associatedUsers.getAssociatedUsers(content);
        long getUsersTime = System.nanoTime();

        boolean isPending = pendingState.isPending(content);
        long getPendingTime = System.nanoTime();

        boolean isOnline = onlineState.isOnline(content);
        long getOnlineTime = System.nanoTime();

        timeSpentGettingPolicy += (getPolicyTime - startTime);
        timeSpentGettingSites += (getSitesTime - getPolicyTime);
        timeSpentGettingUsers += (getUsersTime - getSitesTime);
        timeSpentGettingPending += (getPendingTime - getUsersTime);
        timeSpentGettingOnline += (getOnlineTime - getPendingTime);

        InboxInfo inboxInfo = new InboxInfo(policy.getContentId(),
                users, isPending, isOnline, parents);
        return inboxInfo;
    }

    /**
     * Gets a filtered content list of contents matching the required state.
     * Actually gathers statistics as well.
     */
    public synchronized InboxResult getFilteredContentIdList(InboxFilter filter,
            int maxSize) {
        // Prepopulation and draining the queue come first, so ids queued before this call are
        // reflected in the result.
        prepopulate();

        applyUpdateQueue();

        long startTime = System.nanoTime();

        // The snapshot's second element is numberOfUpdates minus the queue size at snapshot time,
        // passed unchanged into the result.
        Pair<List<InboxInfo>, Long> inbox = storage.getInboxInfos();
        long lastUpdateBeforeFilter = inbox.cdr();
        Collection<InboxInfo> inboxInfos = inbox.car();

        List<ContentId> filteredHits = new ArrayList<ContentId>();

        int contentsChecked = 0;

        for (InboxInfo info : inboxInfos) {
            contentsChecked++;

            // Accepted ids are taken in storage order, newest first, until maxSize is reached, and
            // contentsChecked counts every record looked at. With maxSize 3 and matches at the
            // 2nd, 5th and 9th records, the loop stops at the 9th with contentsChecked 9. With
            // maxSize 0 or less nothing is added and every record is scanned.
            if (filter.accept(info) && filteredHits.size() < maxSize) {
                filteredHits.add(info.getContentId());
                if (filteredHits.size() == maxSize) {
                    // full. no need to keep going.
                    break;
                }
            }
        }

        long endTime = System.nanoTime();

        totalTimeForQueries += ((endTime - startTime) / 1000L);
        totalContentsChecked += contentsChecked;

        ++numberOfQueries;

        return new InboxResult(filteredHits, lastUpdateBeforeFilter);
    }

    /**
     * Not synchronized itself; both callers hold the SystemInbox lock. A
     * ServiceNotAvailableException or SolrServerException from the search adds no records and is
     * only logged.
     */
    private void prepopulate() {
        if (prepopulated) {
            return;
        }

        prepopulated = true;

        try {
            List<ContentId> contents = inboxSearch.getInboxContents(maxEntries);
            for (ContentId contentId : contents) {
                long startTime = System.nanoTime();

                try {
                    InboxInfo inboxInfo = createInboxInfoForContent(contentId);
                    storage.addInboxInfo(inboxInfo);
                } catch (Exception e) {
                    // An exception while building one record affects only that id: its stale
                    // versions are removed and the loop goes on to the next id.
                    LOG.log(Level.WARNING,
                            "Create InboxInfo failed for content: "
                                    + contentId, e);
                    storage.deleteContentIdAllVersions(contentId);
                }

                long endTime = System.nanoTime();

                // Each id's build time, in microseconds, is added to the update total.
                totalTimeForUpdates += ((endTime - startTime) / 1000L);
            }
        } catch (ServiceNotAvailableException e) {
            LOG.log(Level.WARNING,
                    "Couldn't prepopulate inbox", e);
        } catch (SolrServerException e) {
            LOG.log(Level.WARNING,
                    "Couldn't prepopulate inbox", e);
        }
    }

    /**
     * Package-private and synchronized on this inbox; each storage call also takes the storage's
     * own lock.
     */
    synchronized void applyUpdateQueue() {
        prepopulate();

        long startTime = System.nanoTime();

        // The drain returns a copy and empties the queue, so ids queued while this loop runs wait
        // for the next call.
        Collection<ContentId> values = storage.drainQueue();

        for (ContentId cid : values) {
            try {
                InboxInfo inboxInfo = createInboxInfoForContent(cid);
                storage.addInboxInfo(inboxInfo);
            } catch (Exception e) {
                LOG.log(Level.WARNING,
                        "Create InboxInfo failed for content: " + cid, e);
                storage.deleteContentIdAllVersions(cid);
            }
        }

        long endTime = System.nanoTime();

        totalTimeForUpdates += ((endTime - startTime) / 1000L);
    }

    SystemInboxStorage getStorage() {
        return storage;
    }

    /**
     * The inbox is shared through the servlet context under this class's fully qualified name;
     * getSystemInbox returns null when none was set.
     */
    public static void setSystemInbox(ServletContext sc, SystemInbox systemInbox) {
        sc.setAttribute(SystemInbox.class.getName(), systemInbox);
    }

    public static SystemInbox getSystemInbox(ServletContext servletContext) {
        return (SystemInbox) servletContext.getAttribute(SystemInbox.class.getName());
    }

    // ----- Statistics and management operations

    public int getNumberOfItems() {
        return storage.size();
    }

    public int getNumberOfQueuedItems() {
        return storage.queueSize();
    }

    public long getNumberOfQueueOverflows() {
        return storage.numberOfQueueOverflows();
    }

    public long getLastUpdate() {
        return storage.lastUpdate();
    }

    public long getNumberOfQueries() {
        return numberOfQueries;
    }

    public int getTotalContentsChecked() {
        return totalContentsChecked;
    }

    public long getTotalMicrosecondsForQueries() {
        return totalTimeForQueries;
    }

    public long getTotalMicrosecondsForUpdates() {
        return totalTimeForUpdates;
    }

    public long getNumberOfUpdates() {
        return storage.numberOfUpdates();
    }

    /**
     * The per-step getters below return summed nanoseconds, unlike the microsecond totals above.
     */
    public long getTimeSpentGettingOnlineState() {
        return timeSpentGettingOnline;
    }

    public long getTimeSpentGettingPendingState() {
        return timeSpentGettingPending;
    }

    public long getTimeSpentGettingPolicy() {
        return timeSpentGettingPolicy;
    }

    public long getTimeSpentGettingSites() {
        return timeSpentGettingSites;
    }
    
    public long getTimeSpentGettingUsers() {
        return timeSpentGettingUsers;
    }
}
