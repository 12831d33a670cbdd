/*
 * Carries one duration measurement as a log message, holding a timestamp, a type, a key and the
 * duration. Fields are read by name: "key" returns the key, and any other name returns the
 * duration. write and read exchange only the type and the duration, so time and key do not pass
 * through that stream form. Both field setters throw.
 */
package com.dorvavia.metrics.impl;

import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LogMsgDuration implements LogMsg {

	static final long serialVersionUID = -15650867431980412L;
	
	private long _time;
	private String _type;
	private String _key;
	/**
	 * Boxed so that getField can return it directly as a Long.
	 */
	private Long _duration; 
    
    public LogMsgDuration(long time, String type, String key, long duration)
    {
        _time = time;
        _type = type;
        _key = key;
        _duration = new Long(duration);
    }

    /**
     * Stamps the message with the current wall-clock time in milliseconds.
     */
    public LogMsgDuration(String type, String key, long duration)
    {
        this(System.currentTimeMillis(), type, key, duration);
    }

	/** Get raw timestamp when log message was created */
    public long getTime()
    {
        return _time;
    }

    public void setTime(long newTime) {
    	_time = newTime;
    }

    /**
     * Get the duration.
     *
     * @return -1 if duration is not defined.
     */
    public long getDuration()
    {
        return _duration!=null ? _duration.longValue() : -1;
    }

    public String getKey()
    {
        return _key;
    }

    /** Compute a timestamp rounded for a given time resolution */
    public TimeSelection getTimeSelection(TimeResolution timeResolution)
    {
        return timeResolution.createSelection(getTime());
    }

    public String getType()
    {
        return _type;
    }

    /**
     * Any name other than "key", including null, returns the duration, so the long accessors work
     * for every non-key field name.
     */
    public Object getField(String name) throws NoSuchFieldException
    {
    	if("key".equals(name))
    		return _key;
		return _duration;
    }

    public Object getFieldCache(String name)
    {
        return null;
    }

    public String getFieldAsString(String name) throws NoSuchFieldException
    {
        return String.valueOf(getField(name));
    }

    public int getFieldAsInt(String name) throws NoSuchFieldException, NumberFormatException
    {
        return getFieldAsIntObject(name);
    }

    /**
     * The duration is a Long, so any non-key name throws NumberFormatException; the key parses
     * only if its text is an int.
     */
    public Integer getFieldAsIntObject(String name) throws NoSuchFieldException, NumberFormatException
    {
        Object f = getField(name);
        if(f instanceof Integer)
            return (Integer)f;
        if(f instanceof String)
            return new Integer((String)f);

        throw new NumberFormatException("field " + name + " is not an int");
    }

    public long getFieldAsLong(String name) throws NoSuchFieldException, NumberFormatException
    {
        return getFieldAsLongObject(name);
    }

    /**
     * Returns the duration directly for non-key names; for "key", the key text is parsed as a
     * long.
     */
    public Long getFieldAsLongObject(String name) throws NoSuchFieldException, NumberFormatException
    {
        Object f = getField(name);
        if(f instanceof Long)
            return (Long)f;
        if(f instanceof String)
            return new Long((String)f);

        throw new NumberFormatException("field " + name + " is not a long");
    }

    public void setField(String name, Object value)
    {
        throw new UnsupportedOperationException("no can do");
    }

    public void setFieldCache(String name, Object value)
    {
        throw new UnsupportedOperationException("no can do");
    }

	/**
	 * Writes the type, then the duration, and read consumes them in that same order; writeUTF
	 * throws NullPointerException for a null type.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(_type);
		out.writeLong(_duration);
	}

	/**
	 * Restores only type and duration, so time and key keep whatever this instance held before.
	 */
	public void read(DataInputStream in) throws IOException {
		_type = in.readUTF();
		_duration = new Long(in.readLong());
	}
}
