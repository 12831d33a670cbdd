package com.dorvavia.statistics.timing;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.KeyedTimeBinComparator;
import com.dorvavia.statistics.PropertiesConfiguration;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.analyzer.CommonAnalyzer;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.server.ServerManager;
import com.dorvavia.statistics.server.impl.TimeBinGroupImpl;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

/**
 * Collects time point messages into time bins, either from
 * durations carried by the messages or by pairing POINT_OPEN
 * and POINT_CLOSE messages of the same request.
 */
public class TimePointAnalyzer
    extends CommonAnalyzer
{
    // Serialization
    static final long serialVersionUID =
        -7121805318856737815L;

    // Modes
    public static final int MODE_DURATION=0;
    /**
     * In duration mode, each message carries its own duration. In request collection mode,
     * durations come from paired open/close messages.
     */
    public static final int MODE_REQUESTCOLLECTION=1;
    protected int mode=MODE_DURATION;
    
    // config
    protected long longRequestTime=10000;
    
    /**
     * Names of the message fields to read. Each defaults to the field name used by
     * LogMsgTimePoint.
     */
    String serverIdField;
    boolean countAllServers;
    String requestIdField;
    String id1Field;
    String id2Field;
    String id3Field;
    String durationField;

    /**
     * Configare this analyzer.
     */
    protected void configureInternal(AnalyzerConfiguration config) 
        throws IllegalArgumentException
    {
        // An unrecognized mode string leaves mode as it was.
        String modeStr=config.getProperty("mode");
        if (modeStr==null)
            mode=MODE_DURATION;
        else if (modeStr.equals("requestcollection"))
            mode=MODE_REQUESTCOLLECTION;
        requestIdField=config.getProperty("requestid", "requestid");
        serverIdField=config.getProperty("serverid", "serverid");
        id1Field=config.getProperty("id1", "id1"); 
        id2Field=config.getProperty("id2", "id2"); 
        id3Field=config.getProperty("id3", "id3"); 
        durationField=config.getProperty("duration", "duration"); 
        // When true, every duration is also counted under server id "*", as a total across
        // servers.
        countAllServers=config.getPropertyAsBoolean("countallservers", false);
    }

    
    /** The requests' scratchpad when there is no context (main). */
    private TimeBinGroup noContextGroup = new TimeBinGroupImpl((TimeSelection) null);

    /**
     * Collect data from incoming message.
     */
    public void message(LogMsg msg, 
                        TimeSelection timeSelection, 
                        ServerAnalyzerContext context)
    {
        // Any other mode value ignores the message.
        if (mode==MODE_DURATION)
            messageDuration(msg, timeSelection, context);
        else if (mode==MODE_REQUESTCOLLECTION)
            messageRequestCollection(msg, timeSelection, context);
    }

    /**
     * In mode duration the message contains a duration for a 
     * event identified by id1, id2 and id3.
     */
    public void messageDuration(LogMsg msg, 
                                TimeSelection timeSelection, 
                                ServerAnalyzerContext context)
    {
        // Missing fields stay null in the key; the message is still counted under that key.
        String serverId=null;
        String[] key={null,null,null};
        try
        { serverId=msg.getFieldAsString(serverIdField); }
        catch (NoSuchFieldException e) {}
        try
        { key[0]=msg.getFieldAsString(id1Field); }
        catch (NoSuchFieldException e) {}
        try
        { key[1]=msg.getFieldAsString(id2Field); }
        catch (NoSuchFieldException e) {}
        try
        { key[2]=msg.getFieldAsString(id3Field); }
        catch (NoSuchFieldException e) {}
        TimePointKey k=new TimePointKey(serverId, key);
        message(msg, timeSelection, context, k);
        if (countAllServers)
        {
            k=new TimePointKey("*", key);
            message(msg, timeSelection, context, k);
        }
     }

    /**
     * Put time in time point bin.
     */
    public void message(LogMsg msg, 
                        TimeSelection timeSelection, 
                        ServerAnalyzerContext context,
                        TimePointKey key)
    {
        TimePointTimeBin bin = (TimePointTimeBin)
          context.findTimeBin(timeSelection,
                              key,
                              "com.dorvavia.statistics.timing.TimePointTimeBin");
        // message has a duration field
        long durationValue=-1;
        try
        {
            // Messages without a duration field add nothing to the bin.
            durationValue=msg.getFieldAsLong(durationField);
            bin.message(msg.getTime(), durationValue);
        }
        catch (NoSuchFieldException e) { }
    }


    /**
     * In mode request collection messages of the same request
     * id is collected an the timings of the POINT_OPEN and 
     * POINT_CLOSE events with same id1 and id2 are connected.
     */
    public void messageRequestCollection(LogMsg msg, 
                                         TimeSelection timeSelection, 
                                         ServerAnalyzerContext context)
    {
        // A message without a request id field is dropped after printing the stack trace.
        try
        {
            // get request id
            String requestId=msg.getFieldAsString(requestIdField);

            // get scratchpad for this time selection
            TimeBinGroup tbg=context!=null ? context.getTimeBinGroup(timeSelection) : noContextGroup;
            
            // Get/put the TimedRequest for this request is
            TimedRequest req=(TimedRequest)
                tbg.getScratchpad(requestId);
            if (req==null)
            {
                req=new TimedRequest(requestId);
                tbg.putScratchpad(requestId, req);

                // a message with a discardrequestid field removes
                // the new request from the scratchpad again
                try {
                    // Only the presence of the field matters. The current message is still handled
                    // below, and a later message with the same id starts a new request.
                    msg.getFieldAsString("discardrequestid");
                    tbg.removeScratchpad(requestId);
                } catch (NoSuchFieldException e) { }
            }
            
            // put message in TimedRequest
                boolean isClose=req.message(msg, id1Field, id2Field, id3Field);
            
            // if POINT_CLOSE, check if and how long that request took
            if (isClose)
            {
                // analyze/discard request
                processRequest(req, timeSelection, context);
    
                // remove scratchpad
                tbg.removeScratchpad(requestId);
            }
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * A request is closed and we calculate the individual times
     * between all POINT_OPEN and POINT_CLOSE nested message with
     * the same id1 and id2.
     */
    protected void processRequest(TimedRequest req, 
                                  TimeSelection timeSelection,
                                  ServerAnalyzerContext context)
    {
        // calculate timings according to mode of analysis
        Iterator msgIter=req.messages();
        processRequest(msgIter, timeSelection, context);

        // check if the request is long
        checkLongRequest(req, timeSelection, context);
    }


    /**
     * A request is closed and we calculate the individual times
     * between all POINT_OPEN and POINT_CLOSE nested message with
     * the same id1 and id2.
     */
    protected void processRequest(Iterator msgIter, TimeSelection timeSelection,
                                  ServerAnalyzerContext context)
    {
        // Pairing uses a stack. A close matches only the most recent unmatched open, and only if
        // id1 and id2 are equal. Otherwise the close is ignored and the open stays on the stack.
        // For the six messages in main, the pairs A/B and A/C give 10 ms each, and A/A gives 90
        // ms.
        String OPEN=PerformanceRequest.POINT_OPEN;
        String CLOSE=PerformanceRequest.POINT_CLOSE;
        Stack stack=new Stack();

        while (msgIter.hasNext())
        {
            LogMsg msg=(LogMsg)msgIter.next();
            try {
                if (msg.getField(id3Field).equals(OPEN))
                    stack.push(msg);
                else if (stack.size()>0 &&
                       msg.getField(id3Field).equals(CLOSE))
                {
                    // is this matches previous on stack with same id1 
                    // and id2 we have a positive it.
                    LogMsg peek=(LogMsg)stack.peek();
                    if (peek.getField(id1Field).equals(msg.getField(id1Field)) &&
                        peek.getField(id2Field).equals(msg.getField(id2Field)))
                    {
                        // count diff
                        countPair(peek, msg, timeSelection, context);
                        stack.pop();
                    }
                }
            } catch (NoSuchFieldException e) { }
        }
    }

    
    /**
     * Counts a duration between from and to to the appropiate TimePointTimeBin.
     */
    protected void countPair(LogMsg from, LogMsg to, 
                             TimeSelection timeSelection, 
                             ServerAnalyzerContext context)
    {
        // spencify id3
        String key3="";
        // id3 of the pair becomes open plus close, "{}", which keeps pair timings apart from plain
        // id3 values.
        try
        { key3+=from.getField(id3Field); }
        catch (NoSuchFieldException e) {}
        try
        {key3+=to.getField(id3Field); }
        catch (NoSuchFieldException e) {}
        
        // specify rest of key and serverid
        String[] key={null,null,null};
        try
        { key[0]=from.getFieldAsString(id1Field); }
        catch (NoSuchFieldException e) {}
        try
        { key[1]=from.getFieldAsString(id2Field); }
        catch (NoSuchFieldException e) {}
        key[2]=key3;
        String serverId=null;
        try
        { serverId=from.getFieldAsString(serverIdField); }
        catch (NoSuchFieldException e) {}

        // create the key
        TimePointKey k=new TimePointKey(serverId, key);
        // This is negative if the close carries an earlier time than the open.
        long durationValue=to.getTime()-from.getTime();
        if (context!=null) // for testing
        {
            TimePointTimeBin bin = (TimePointTimeBin)
                context.findTimeBin(timeSelection,
                                    k,
                                    "com.dorvavia.statistics.timing.TimePointTimeBin");
            // The duration is filed at the open message's time.
            bin.message(from.getTime(), durationValue);
        }
        else
            System.out.println(k+" "+durationValue);
    }
    
    /**
     * Sends a LONG_REQUEST message to the manager when the request
     * lasted at least longRequestTime.
     */
    protected void checkLongRequest(TimedRequest request,
                                    TimeSelection timeSelection,
                                    ServerAnalyzerContext context)
    {
        LogMsg first = request.getFirst();
        LogMsg last = request.getLast();
        long duration = last.getTime()-first.getTime();
        // With the default of 10000, and times in milliseconds, requests of 10 seconds or more are
        // reported.
        if (duration>=longRequestTime)
        {
            // because the selection may be later, it does not 
            // necessarily point out the exact time but we can 
            // give the time represented by the selection
            long t=last.getTime();
            // The reported time is at least the selection's start. For example, a last time of
            // 1000 with a selection starting at 5000 gives 5000.
            if (last.getTime()<timeSelection.getStartTime())
                t=timeSelection.getStartTime();
            LogMsgBase wrapped = 
                new LogMsgBase(t, "LONG_REQUEST");
            // The whole TimedRequest travels with the message.
            wrapped.setFieldInternal("request", request);
            ((ServerManager)context.getManager()).
                message(wrapped);
        }
    }

    /**
     * Prints all keys with all summaries.
     */
    public void summary(PrintWriter pw, TimeSelection sel,
                        ServerAnalyzerContext context)
    {
        KeyedTimeBinComparator comp=new KeyedTimeBinComparator(
                      new TimePointKeyComparator(), null);
        Vector keys=new Vector();
        TimeBinGroup tbg=context.getTimeBinGroup(sel);
        // The array is sized by the key count. Slots left null are skipped when printing.
        TimePointTimeBin[] bins=new TimePointTimeBin[tbg.getKeyCount()];
        context.sortTimeBinGroup(tbg,
                     comp, 
                     bins,
                     keys,
                     0);

        // print
        pw.print("id1;id2;id3;average;");
        pw.println(TimePointTimeBin.getHeaders());
        for (int i=0;i<keys.size();i++) 
        {
            if (bins[i]!=null)
            {
                TimePointKey key = (TimePointKey)keys.elementAt(i);
                pw.print(key.toString(true)+";");
                int avg;
                // Integer average, truncated: totalTime 250 over 3 calls gives 83. Zero calls
                // print 0 instead of dividing by zero.
                if (bins[i].numberOfCalls>0)
                    avg=(int)(bins[i].totalTime/bins[i].numberOfCalls);
                else
                    avg=0;
                pw.print(avg+";");
                pw.println(bins[i].toString(true));
            }
        }
        pw.flush();
    }
    
    /**
     * Returns the specified time point time bin or or null
     * if not found.
     */
    public TimePointTimeBin getTimePointTimeBin(TimePointKey key,
                                    TimeSelection timeSelection,
                                    ServerAnalyzerContext context)
    {
        TimeBinGroup group=context.getTimeBinGroup(timeSelection);
        // There is no group when nothing was collected for this selection.
        if (group==null)
            return null;
        TimePointTimeBin bin=(TimePointTimeBin)
          group.getTimeBin(key);
        return bin;
    }
    
    public static void main(String[] argv)
    {
        TimePointAnalyzer analyzer = new TimePointAnalyzer();
        analyzer.configure(new PropertiesConfiguration(new Properties()));
        analyzer.mode=MODE_REQUESTCOLLECTION;
        long time=System.currentTimeMillis();
        LogMsgTimePoint msg=
          new LogMsgTimePoint(time, "REQ", "server", "A", "A", PerformanceRequest.POINT_OPEN, -1);
        analyzer.message(msg, null, null);
        msg=
          new LogMsgTimePoint(time+50, "REQ", "server", "A", "B", PerformanceRequest.POINT_OPEN, -1);
        analyzer.message(msg, null, null);
        msg=
          new LogMsgTimePoint(time+60, "REQ", "server", "A", "B", PerformanceRequest.POINT_CLOSE, -1);
        analyzer.message(msg, null, null);
        msg=
          new LogMsgTimePoint(time+10, "REQ", "server", "A", "C", PerformanceRequest.POINT_OPEN, -1);
        analyzer.message(msg, null, null);
        msg=
          new LogMsgTimePoint(time+20, "REQ", "server", "A", "C", PerformanceRequest.POINT_CLOSE, -1);
        analyzer.message(msg, null, null);
        msg=
          new LogMsgTimePoint(time+90, "REQ", "server", "A", "A", PerformanceRequest.POINT_CLOSE, -1);
        analyzer.message(msg, null, null);
        
    }

}
