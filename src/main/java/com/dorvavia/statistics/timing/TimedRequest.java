/*
 * Collects the log messages of one request in a TreeSet ordered by LogMsgTimeComparator and
 * reports when the closing message arrives. message adds the new message, then compares two
 * caller-named fields of it with the earliest message in the set. The request counts as closed
 * only when both match and the marker field equals PerformanceRequest.POINT_CLOSE. getFirst,
 * getLast and messages read the set in comparator order, not arrival order. main feeds in a sample
 * sequence out of time order and prints the result.
 */
package com.dorvavia.statistics.timing;

import com.dorvavia.statistics.LogMsgTimeComparator;
import com.dorvavia.statistics.message.logging.LogMsg;

import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * An object representing a request, which would lead to LogMsgTimePoints.
 */
public class TimedRequest implements Serializable {
    static final long serialVersionUID = -1483518395944860726L;
    
    String requestId;
    /**
     * TreeSet keeps only one of any messages that the comparator ranks as equal.
     */
    TreeSet messages;
    
    public TimedRequest(String requestId) {
        this.requestId = requestId;
        messages = new TreeSet(new LogMsgTimeComparator());
    }
    
    /**
     * Adds a message to the request.
     * 
     * @param msg the message to add
     * @param uniqueField field that must match the first message's value
     * @param performanceField second field that must match the first message's value
     * @param endStartField field holding the open/close marker of the message
     * @return true if the request is closed.
     */
    public boolean message(LogMsg msg, String uniqueField, String performanceField, String endStartField) {
        // The message is added before the check, so the set is never empty at the next line. first
        // may be msg itself.
        messages.add(msg);
        if (!messages.isEmpty()) {
            try {
            	LogMsg first = (LogMsg)messages.first();
            	
            	// The new message must share the first message's unique and performance values.
            	// Otherwise it belongs to the request, but it cannot close it.
            	if (! first.getField(uniqueField).equals(msg.getField(uniqueField))) {
                    return false;
                }
            	
            	if (! first.getField(performanceField).equals(msg.getField(performanceField))) {
                    return false;
                }
            	
            	// A missing field on either message is caught below and counts as not closed.
            	return msg.getField(endStartField).equals(PerformanceRequest.POINT_CLOSE);
            } catch (NoSuchFieldException e) {
            	
            	return false;
            }
        } else {
        	return false;
        }
    }
    
    public LogMsg getFirst() {
        if (messages.isEmpty()) {
        	return null;
        }
        
    	// Returns the earliest message in comparator order, or null when the request holds none.
    	return (LogMsg)messages.first();    	
    }
    
    public LogMsg getLast() {
        if (messages.isEmpty()) {
        	return null;
        }
        
    	return (LogMsg)messages.last();    	
    }    
    
    public Iterator messages() {
        return messages.iterator();
    }
    
    /**
     * The messages at time+10 and time+20 are added after the one at time+60, so the printed order
     * shows the set sorting them.
     */
    public static void main(String[] argv) {
        TimedRequest req = new TimedRequest("REQ");
        long time = System.currentTimeMillis();

        LogMsgTimePoint msg = new LogMsgTimePoint(time, "REQ", "server", "A", "A", PerformanceRequest.POINT_OPEN, -1);
        req.message(msg, "id1", "id2", "id3");

        msg = new LogMsgTimePoint(time + 50, "REQ", "server", "A", "B", PerformanceRequest.POINT_OPEN, -1);
        req.message(msg, "id1", "id2", "id3");

        msg = new LogMsgTimePoint(time + 60, "REQ", "server", "A", "B", PerformanceRequest.POINT_CLOSE, -1);
        req.message(msg, "id1", "id2", "id3");

        msg = new LogMsgTimePoint(time + 10, "REQ", "server", "A", "C", PerformanceRequest.POINT_OPEN, -1);
        req.message(msg, "id1", "id2", "id3");

        msg = new LogMsgTimePoint(time + 20, "REQ", "server", "A", "C", PerformanceRequest.POINT_CLOSE, -1);
        req.message(msg, "id1", "id2", "id3");
        
        msg = new LogMsgTimePoint(time + 90, "REQ", "server", "A", "A", PerformanceRequest.POINT_CLOSE, -1);
        boolean closed = req.message(msg, "id1", "id2", "id3");
        
        if (closed) {
            System.out.println("closed, messages:");
            
            Iterator i = req.messages();
            while(i.hasNext()) 
            {
                System.out.println(i.next());
            }
        } else {
            System.out.println("not closed");
        }
        
    }
}
