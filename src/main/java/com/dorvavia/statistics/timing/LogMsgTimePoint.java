/*
 * Carries one timing event as a log message of type TIME_POINT, storing the request id, the server
 * id and three identifiers as named fields. The six-argument constructor passes a duration of -1,
 * which the main constructor treats as absent. So a message holds a duration field only when it
 * was built with a non-negative duration, and toString prints it only then.
 */
package com.dorvavia.statistics.timing;

import com.dorvavia.statistics.message.logging.LogMsgBase;

public class LogMsgTimePoint
    extends LogMsgBase
{
    // Serialization
    static final long serialVersionUID =
        8977143784944770943L;

    // Message Constants
    public static String TYPE="TIME_POINT";

    public LogMsgTimePoint(long time,
                           String requestId,
                           String serverId,
                           String identifier1,
                           String identifier2,
                           String identifier3,
                           long duration)
    {
        super(time, TYPE);
        setFieldInternal("requestid", requestId);
        setFieldInternal("serverid", serverId);
        setFieldInternal("id1", identifier1);
        setFieldInternal("id2", identifier2);
        setFieldInternal("id3", identifier3);
        // A duration of zero is still stored; only negative values, such as the -1 from the
        // shorter constructor, leave the field out.
        if (duration>=0)
            setFieldInternal("duration", new Long(duration));
    }

    public LogMsgTimePoint(long time,
                           String requestId,
                           String serverId,
                           String identifier1,
                           String identifier2,
                           String identifier3)
    {
        this(time, requestId, serverId, identifier1, identifier2, identifier3, -1);
    }
    
    /**
     * Pretty print this time point message.
     */
    public String toString()
    {
        StringBuffer buf=new StringBuffer();
        buf.append("time="+getTime()+", ");
        buf.append("server="+getFieldOrNull("serverid")+", ");
        buf.append(getFieldOrNull("id1")+"/"); 
        buf.append(getFieldOrNull("id2")+"/"); 
        buf.append(getFieldOrNull("id3")); 
        if (getFieldOrNull("duration")!=null)
            buf.append(", d="+getFieldOrNull("duration"));
        return buf.toString();
    }
}
