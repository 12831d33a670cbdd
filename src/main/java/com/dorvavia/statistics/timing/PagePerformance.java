package com.dorvavia.statistics.timing;

import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.message.logging.LogMsgConsumer;

import java.util.HashMap;

/**
 * With this class the client (for example a templating engine) 
 * can send log messages that identifies points in time during
 * a request.
 */
public class PagePerformance
{

    /*
     * Keeps of track of pagePerformance objects for other classes
     */
    private static int nextId;
    /**
     * Holds one PagePerformance per consumer, found by the consumer's equals/hashCode. Entries are
     * never removed.
     */
    private static HashMap perConsumer=new HashMap();
    
    /**
     * The one function to get a PagePerformance object
     * sending to the specified consumer.
     */
    public static synchronized PagePerformance getPagePerformance(
        LogMsgConsumer consumer)
    {
        // The method is synchronized so that two threads cannot create two instances for the same
        // consumer.
        PagePerformance pp = (PagePerformance)
            perConsumer.get(consumer);
        if (pp==null)
        {
            pp=new PagePerformance(consumer);
            perConsumer.put(consumer, pp);
        }
        return pp;
    }
    
    /**
     * Log messages with time points are sent to this one.
     */
    protected LogMsgConsumer consumer;
    
    /**
     * To create this object you need a log message consumer.
     */
    public PagePerformance(LogMsgConsumer consumer)
    {
        super();
        this.consumer=consumer;
    }

    /**
     * Creates an unique request id used to identify a logging entity.
     */
    public synchronized String makeRequestId(String serverId)
    {
        // For serverId "web1", successive calls give "web1_0", "web1_1" and so on. The counter is
        // static and shared by all instances.
        synchronized (PagePerformance.class)
        {
            return serverId+"_"+String.valueOf(nextId++);
        }
    }

    /**
     * Logs the identifiers with a duration under a new request id.
     */
    public void logDuration(long time,
                         String serverId,
                         String identifier1,
                         String identifier2,
                         String identifier3,
                         long duration)
    {
        // Every call gets a fresh request id, so a duration entry is never grouped with other
        // messages of a request.
        String requestId = makeRequestId(serverId);
        LogMsg msg = new LogMsgTimePoint(time, requestId, serverId, identifier1, identifier2, identifier3, duration);
        consumer.message(msg);
    }

    /**
     * Logs the identifiers specified at the specified time.
     */
    public void logPoint(String serverId,
                         String requestId,
                         String identifier1,
                         String identifier2,
                         String identifier3,
                         long time)
    {
        
        // The message has no duration field. It only yields timings in request collection mode,
        // where open and close points are paired.
        LogMsg msg = new LogMsgTimePoint(time, requestId, serverId, identifier1, identifier2, identifier3);
        consumer.message(msg);
    }

    /**
     * Creates a new performance request to identifies a 
     * group of time point message.
     */
    public PerformanceRequest newRequest(String serverId,
                                     String identifier1,
                                     String identifier2)
    {
        // Creating the PerformanceRequest already logs its POINT_OPEN message.
        String requestId=makeRequestId(serverId);
        return new PerformanceRequest(this,
                                      serverId,
                                      requestId, 
                                      identifier1, 
                                      identifier2);
    }
}
