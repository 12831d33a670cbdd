/*
 * Fetches the current time from the content server by asking its batch service for a server
 * timestamp and turning it into a UTC calendar, so callers get the server's time rather than the
 * local JVM clock.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.client.CmClient;
import com.dorvavia.common.cache.ObjectProvider;
import com.dorvavia.common.cache.UnableToFetchObjectException;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.server.ContentRepository;

import java.util.Calendar;

/**
 * Provides the current CmServer time
 */
public class CmServerTimeProvider implements ObjectProvider<Calendar> {

    private final CmClient cmClient;

    public CmServerTimeProvider(CmClient cmClient) {
        this.cmClient = cmClient;
    }

    /**
     * Makes a fresh remote request on every call; no value is kept between calls.
     */
    public Calendar fetch() throws UnableToFetchObjectException {
        ContentRepository contentRepository = cmClient.getContentRepository();
        BatchService batchService = contentRepository.getBatchService();
        long serverTimestamp = batchService.getServerTimestamp();
        Calendar calendarUTC = TimeUtil.getCalendarUTC(serverTimestamp);
        return calendarUTC;
    }
}
