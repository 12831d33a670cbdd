/*
 * Defines a log message as a timestamp, a type string and named fields. It adds typed getters that
 * may throw NoSuchFieldException or NumberFormatException, a separate cache set through
 * setFieldCache, a TimeSelection for a given resolution, and write and read methods for an
 * explicit binary form. Because it is Serializable, an implementation can also travel as a whole
 * Java object.
 */
package com.dorvavia.statistics.message.logging;

import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * <p>
 * LogMsg is the interface for all logging objects, specifying the minimum
 * set of methods necessary for a log message.
 * </p>
 */

@PublicApi
public interface LogMsg extends Serializable {
	public final static long serialVersionUID = -5650867431980473494L;
	public long getTime ();
	public void setTime (long time);
	public TimeSelection getTimeSelection (TimeResolution tr);
    public String getType ();
    public Object getField (String fieldName) throws NoSuchFieldException;
    public Object getFieldCache (String fieldName);

    public String getFieldAsString (String fieldName) throws NoSuchFieldException;
    public int getFieldAsInt (String fieldName) throws NoSuchFieldException, NumberFormatException;
    public Integer getFieldAsIntObject (String fieldName) throws NoSuchFieldException, NumberFormatException;
    public long getFieldAsLong (String fieldName) throws NoSuchFieldException, NumberFormatException;
    public Long getFieldAsLongObject (String fieldName) throws NoSuchFieldException, NumberFormatException;

    public void setField (String fieldName, Object value);
    public void setFieldCache (String fieldName, Object value);

    public void write (DataOutputStream out) throws IOException;
    public void read (DataInputStream in) throws IOException;
}
