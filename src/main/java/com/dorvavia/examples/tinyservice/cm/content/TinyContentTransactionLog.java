/*
 * Keeps a numbered log of content events and serves it in pages. recordEvent gives each event the
 * next id from a counter and puts it into a MapChainer over a persistent hash map and an LRICache
 * built with 32000; persistQueuedEvents and storeRecordedEvents both call sync on the persistent
 * map. getChangelist returns a page of events starting at a given id with ids for the pages before
 * and after, and getChangelistMetadata reports the first and last ids. All public methods but
 * close are synchronized on the log.
 */
package com.dorvavia.examples.tinyservice.cm.content;

import com.dorvavia.common.collections.HashMapPersistent;
import com.dorvavia.common.collections.LRICache;
import com.dorvavia.common.collections.MapChainer;
import com.dorvavia.common.io.RuntimeIOException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.batch.ChangelistMetadata;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.batch.StdChangelistMetadata;
import com.dorvavia.service.cm.standard.batch.StdChangelistResult;
import com.dorvavia.service.cm.standard.event.StdEventId;
import com.dorvavia.service.cm.standard.event.StdEventInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class TinyContentTransactionLog
{
	/**
	 * Only reported in the metadata; getChangelist accepts any positive bucket size.
	 */
	private static final int[] HANDLED_BUCKET_SIZES = { 10, 25, 50, 100 };

	private final Map<EventId, EventInfo> _eventInfos; 
	private HashMapPersistent<EventId, EventInfo> _persistentEventInfos; 
	
	/**
	 * Next id to hand out; it starts at the stored entry count, so with 5 stored events (ids 0 to
	 * 4) the next event gets id 5.
	 */
	private int sizeCache;

	public TinyContentTransactionLog(File dir, String fileName)
	{
		try
		{
			_persistentEventInfos = new HashMapPersistent<EventId, EventInfo>(dir, fileName);
		} catch (IOException e)
		{
			throw new RuntimeIOException(e);
		}

		sizeCache = _persistentEventInfos.size();
		_eventInfos = new  MapChainer<EventId, EventInfo>(_persistentEventInfos, new LRICache<EventId, EventInfo>(32000));
	}
    
    public synchronized void persistQueuedEvents()
    {
    	try
		{
    		_persistentEventInfos.sync();
		} catch (IOException e)
		{
			throw new RuntimeIOException(e);
		}
    }

	public synchronized ChangelistResult getChangelist(EventId eventId, int bucketSize)
		throws CMSNotFoundException
	{
		if (bucketSize <= 0)
		{
			throw new IllegalArgumentException("bucketSize must be greater than '0'");
		}

		EventInfo currentEventInfo = _eventInfos.get(eventId);
		if (currentEventInfo == null)
		{
			throw new CMSNotFoundException(40400, "event id '" + eventId + "' not found in changelist");
		}

        // Every call sorts all events by numeric id.
        TreeSet<EventInfo> sortedValues = getSortedValues();
		
        // tailSet includes the requested event, so it is the first in the page.
        SortedSet<EventInfo> tailSet = sortedValues.tailSet(currentEventInfo);
		int i = 0;
		EventId nextId = null;
		List<EventInfo> eventInfos = new ArrayList<EventInfo>();
		for (Iterator<EventInfo> it = tailSet.iterator(); it.hasNext(); )
		{
			i++;
			EventInfo eventInfo = it.next();
			// Only the event after a full page reaches this branch; its id becomes nextId. With
			// bucketSize 10 and event 25, events 25 to 34 are returned and nextId is 35, or null
			// when fewer than 11 events remain.
			if (i > bucketSize)
			{
				nextId = eventInfo.getId();
				break;
			}
			eventInfos.add(eventInfo);
		}
        
		EventId previousId = null;
		// previousId is the start of the bucket before this one (not before event 0), and null
		// from event 0 on, where a backward walk ends.
		EventInfo previousInfo = eventId.getId() <= 0 ? null : _eventInfos.get(
				new StdEventId(Math.max(0, eventId.getId() - bucketSize)));
		if (previousInfo != null)
		{
			previousId = previousInfo.getId();
		}
		
		return new StdChangelistResult(eventInfos, previousId, nextId);
	}

	public synchronized ChangelistMetadata getChangelistMetadata()
	{
		TreeSet<EventId> sortedKeys = getSortedKeys();
		EventId firstId = new StdEventId(0);
		EventId lastId = null;
		// On an empty log firstId stays id 0 and lastId null.
		if (sortedKeys.size() > 0)
		{
			firstId = sortedKeys.first();
			lastId = sortedKeys.last();
		}

		return new StdChangelistMetadata(HANDLED_BUCKET_SIZES, firstId, lastId);
	}

    private TreeSet<EventInfo> getSortedValues()
    {
    	TreeSet<EventInfo> sortedValues = 
    		new TreeSet<EventInfo>(new Comparator<EventInfo>() {

				// Orders by the numeric id; two infos with the same number count as one in the
				// set.
				public int compare(EventInfo o1, EventInfo o2)
				{
					return new Long(o1.getId().getId()).compareTo(new Long(o2.getId().getId()));
				}
    			
    		});
    	
    	sortedValues.addAll(_eventInfos.values());
        return sortedValues;
    }
    
    private TreeSet<EventId> getSortedKeys()
    {
    	TreeSet<EventId> sortedKeys = 
    		new TreeSet<EventId>(new Comparator<EventId>() {

				public int compare(EventId o1, EventId o2)
				{
					return new Long(o1.getId()).compareTo(new Long(o2.getId()));
				}
    			
    		});
    	
    	sortedKeys.addAll(_eventInfos.keySet());
        return sortedKeys;
    }

	public synchronized void recordEvent(RealContentId contentId, int eventType, int viewId)
	{
        // The id is taken before the put and the counter raised after, so ids run 0, 1, 2 with no
        // gaps.
        StdEventId eventId = new StdEventId(sizeCache);
        
        _eventInfos.put(
        	    eventId,
		        new StdEventInfo(
		        	eventId,
		            eventType,
		            viewId,
		            contentId.getContentId(),
		            contentId.getCommitId(),
		            System.currentTimeMillis()));

        sizeCache++;
	}

	public synchronized void storeRecordedEvents()
	{
		try
		{
    		_persistentEventInfos.sync();
		} catch (IOException e)
		{
			throw new RuntimeIOException(e);
		}
	}

    /**
     * Not synchronized; it closes only the persistent map.
     */
    public void close()
    throws IOException
	{
    	_persistentEventInfos.close();
	}
}
