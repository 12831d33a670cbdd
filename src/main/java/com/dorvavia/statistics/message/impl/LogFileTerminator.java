/*
 * Marks the end of a log file: LogFileReader sets itself finished and closes its input when it
 * reads one, and getLastMessage skips one while searching backwards for the last real message.
 * Readers filter it out instead of handing it on, so it carries no time or fields and its
 * accessors throw. The reader builds it by class name through the implicit zero-argument
 * constructor, then passes it the bytes stored for the object.
 */
package com.dorvavia.statistics.message.impl;

import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;

/**
 * Instances of this class are written to disk to mark end of file.
 * This way, we know exactly when we have reached eof and don't
 * have to rely on heuristics to decide if we should block on
 * read to wait for more writes coming from a writer.
 */
public class LogFileTerminator implements LogMsg, Serializable
{
    /**
     * Fixed value, so Java serialization does not derive one from the class's members.
     */
    static final long serialVersionUID = -7685175588348700301L;

	/**
	 * Throws rather than returning a placeholder time, so a marker that gets past the reader's
	 * instanceof checks fails at once instead of being ordered among real messages.
	 */
	public long getTime() {
		throw new RuntimeException("Instances of class "+getClass().getName()+
								   " should never have their methods called");
	}

	public void setTime(long time) {
		throw new RuntimeException("Instances of class "+getClass().getName()+
								   " should never have their methods called");
	}

	public TimeSelection getTimeSelection(TimeResolution res) {
		throw new RuntimeException("Instances of class "+getClass().getName()+
								   " should never have their methods called");
	}

	public String getType() {
		throw new RuntimeException("Instances of class "+getClass().getName()+
								   " should never have their methods called");
	}

	public Object getField(String name) {
		throw new RuntimeException("Instances of class "+getClass().getName()+
								   " should never have their methods called");
	}

	public String getFieldAsString(String name) {
		throw new RuntimeException("Instances of class "+getClass().getName()+
								   " should never have their methods called");
	}

	public int getFieldAsInt(String name) {
		throw new RuntimeException("Instances of class "+getClass().getName()+
								   " should never have their methods called");
	}

	public Integer getFieldAsIntObject(String name) {
		throw new RuntimeException("Instances of class "+getClass().getName()+
								   " should never have their methods called");
	}

	public long getFieldAsLong(String name) {
		throw new RuntimeException("Instances of class "+getClass().getName()+
								   " should never have their methods called");
	}

	public Long getFieldAsLongObject(String name) {
		throw new RuntimeException("Instances of class "+getClass().getName()+
								   " should never have their methods called");
	}

	public void setField(String name, Object value) {
		throw new RuntimeException("Instances of class "+getClass().getName()+
								   " should never have their methods called");
	}

	public void setFieldCache(String name, Object value) {
		throw new RuntimeException("Instances of class "+getClass().getName()+
								   " should never have their methods called");
	}

	public Object getFieldCache(String name) {
		throw new RuntimeException("Instances of class "+getClass().getName()+
								   " should never have their methods called");
	}
	
	/**
	 * Writes no bytes, so the marker's stored object data is empty.
	 */
	public void write(DataOutputStream out) {
		
	}
	
	/**
	 * Reads nothing and cannot fail. If this threw, justReadObject would rethrow, and readObject
	 * would skip the marker and search on for the next object header.
	 */
	public void read(DataInputStream in) {
		
	}
}
