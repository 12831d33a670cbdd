/*
 * Holds a log message as a time, a type and a lazily created map of named fields, plus two
 * transient maps. One is a cache consulted before the fields on lookup; the other holds named
 * computers that derive fields on demand. getField tries the cache, then the fields, then a
 * computer chosen by the prefix before the first dot. The typed getters convert a value and write
 * the result back into the fields. Messages travel either by Java serialization, which skips both
 * transient maps, or by write and read, which carry the time, type and fields behind a protocol
 * version number.
 */
package com.dorvavia.statistics.message.logging;

import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Iterator;

@PublicApi
public class LogMsgBase implements LogMsgWithComputer, LogMsgNoComputer, Serializable 
{
	static final long serialVersionUID = -2709222534228858023L;

	/**
	 * Transient, so it is never sent; readObject recreates it empty after deserialization.
	 */
	private transient HashMap cache;	
	/**
	 * May be null, in which case getComputer returns null and no computed field resolves. The map
	 * passed to setComputers is stored as given, so several messages may share it.
	 */
	private transient HashMap computers;
	/**
	 * Created on the first setField; getFieldInternal treats null as having no fields.
	 */
	private HashMap fields;
	long time;
	String type;
	private final static long serialVersionUid = 1L;
	
	private void initialize() {
		cache = new HashMap ();
	}
	
	/**
	 * Leaves time at 0 and type null; getTimeSelection treats a time of 0 or less as unset.
	 */
	public LogMsgBase ()
	{
		initialize();
	}

    public LogMsgBase (String type)
	{
		this (System.currentTimeMillis (), type);
    }
    public LogMsgBase (long time, String type)
	{
		this (null,time,type);
    }
    LogMsgBase (HashMap computers, long time, String type)
	{
		setTime (time);
		setType (type);
		this.computers = computers;
		initialize ();
    }
    public static void setComputerStatic (HashMap computers, String name, LogMsgComputer computer)
	 {
		// Locks the map itself, so writers that share one computer map through setComputers do not
		// change it at the same time; a null computer removes the name.
		synchronized (computers)
		{
			if (computer != null)
			{
			    computers.put (name,computer); 
			}
			else
			{
			    computers.remove (name);
			}
		}
    }
	public void setComputer (HashMap computers, String name, LogMsgComputer computer)
	{
	    setComputerStatic (computers,name,computer);
	}
    public void setComputers (HashMap computers)
	{
        this.computers = computers;
    }
    public void setComputer (String name, LogMsgComputer computer)
	{
        // Creates a map private to this message on first use.
        if (computers == null)
		{
            computers = new HashMap ();
        }
        setComputer (computers,name,computer);
    }
    public LogMsgComputer getComputer (String name)
	{
        if (computers == null)
		{
            return null;
        }
        return (LogMsgComputer) computers.get (name);
    }

    public long getTime () { return time; }

    public void setField (String name, Object value) 
	{
		if (fields == null)
		{
			fields = new HashMap ();
		}
		fields.put (name, value);
	}
    public void setFieldCache (String name, Object value)
	{
		cache.put (name, value);
	}

    public Object getFieldCache (String name)
	{
		return cache.get (name);
	}

	public void setTime (long time)
	{
		this.time = time;
	}
	
	public TimeSelection getTimeSelection (TimeResolution timeResolution) 
	{
        // Looks in the cache under the resolution object; on a miss it builds a selection and
        // records it as a field named by the resolution's string form.
        TimeSelection timeSelection = (TimeSelection) cache.get (timeResolution);
        if (timeSelection != null) 
		{
            return timeSelection;
        }

        long time = getTime ();
        // A time of 0 or less means no timestamp. In that case the selection uses a resolution
        // built on the same calendar with fixed arguments and started at 0, not the given
        // resolution.
        if (time <= 0)
		{
            TimeResolution forever = 
				new TimeResolution (100,-1,timeResolution.getCalendar ());
            timeSelection = new TimeSelection (forever,forever.getStartTime (0));
        }
		else
		{
			timeSelection = new TimeSelection (timeResolution,timeResolution.getStartTime (time));
		}
        setField (timeResolution.toString (),timeSelection);
        return timeSelection;
    }
	/**
	 * Makes the same choice as getTimeSelection for any time, without touching a message.
	 */
	public static TimeSelection createTimeSelection (TimeResolution timeResolution, long time)
	{
		TimeSelection timeSelection;
	    if (time <= 0)
		{
            TimeResolution forever = 
				new TimeResolution (100,-1,timeResolution.getCalendar ());
            timeSelection = new TimeSelection (forever,forever.getStartTime (0));
        }
		else
		{
			timeSelection = new TimeSelection(timeResolution,timeResolution.getStartTime(time));
		}
		return timeSelection;
	}	
	public String getType ()
	{
        return type;
    }

    public void setType (String type)
	{
        this.type = type;
    }

    /**
     * Lookup order is cache, then stored fields, then a computer, and a null value counts as
     * absent at each step. For "geo.country" with no stored value, the computer named "geo" is
     * asked for "country"; for "a.b.c" the computer "a" gets "b.c", since only the first dot
     * splits the name. A name with no dot, or no matching computer, ends in NoSuchFieldException.
     */
    public Object getField (String name, boolean useCache, boolean useComputer) throws NoSuchFieldException 
	{
        if (useCache)
		{
            Object obj = cache.get (name);
            if (obj != null)
			{
                return obj;
            }
        }
        Object obj = getFieldInternal (name);
        if (obj != null)
		{
            return obj;
        }
        if (useComputer)
		{
            // "computerName.fieldName" is resolved by the named computer
            int dotIndex = name.indexOf (".");
            if (dotIndex >= 0)
			{
                String computerName = name.substring (0,dotIndex);
                String fieldName = name.substring (dotIndex+1);
                LogMsgComputer computer = getComputer (computerName);
                if (computer != null)
				{
                    obj = computer.compute (fieldName,this);
                    if (obj != null)
					{
                        return obj;
                    }
                }
            }
        }
        throw new NoSuchFieldException ("field name='" + name + "'");
    }
    public Object getField (String name) throws NoSuchFieldException
	 {
        return getField (name,true,true);
    }
	public Object getFieldOrNull (String name)
	{
		try {
			return getField (name, true, true);
		} catch (NoSuchFieldException ex) {
			return null;
		}
	}

    /**
     * Skips computers, so only cached and stored values count.
     */
    public Object getUncomputedField (String name) throws NoSuchFieldException
	 {
        return getField (name,true,false);
    }

    /**
     * Protected, so subclasses can supply stored values another way; null means absent.
     */
    protected Object getFieldInternal (String name) throws NoSuchFieldException
	 {
        if (fields == null)
		{
            return null;
        }
        return fields.get (name);
    }
    public void setFieldInternal (String name, Object value)
	{
        setField (name,value);
    }

    public Iterator getInternalFieldsKeyIterator ()
	{
        // With no fields yet, it iterates over a fresh empty map, so callers never get null.
        return (fields == null ? new HashMap () : fields).keySet ().iterator ();
    }
    /**
     * A non-String value is replaced in the fields by its toString form, so later calls return the
     * stored String directly; a value found only in the cache is also copied into the fields as a
     * String.
     */
    public String getFieldAsString (String name) throws NoSuchFieldException
   	{
        Object obj = getField (name);
        if (obj instanceof String)
		{
            return (String) obj;
        }
        String s = obj.toString ();
        setField (name,s);
        return s;
    }
    public Integer getFieldAsIntObject (String name) throws NoSuchFieldException, NumberFormatException
    {
        Object obj = getField (name);
        if (obj instanceof Integer) 
		{
            return (Integer) obj;
        }
        // Goes through the string form and stores the parsed Integer back, so a stored "42"
        // becomes Integer 42. A stored Long 5000000000 is first rewritten as the String
        // "5000000000" and then fails with NumberFormatException.
        obj = getFieldAsString (name);
        int i = Integer.parseInt ((String) obj);
        obj = new Integer (i);
        setField (name,obj);
        return (Integer) obj;
    }
    public int getFieldAsInt (String name) throws NoSuchFieldException, NumberFormatException
   	{
        Integer i = getFieldAsIntObject (name);
        return i.intValue ();
    }
    public Long getFieldAsLongObject (String name) throws NoSuchFieldException, NumberFormatException
    {
        Object obj = getField (name);
        if (obj instanceof Long) 
		{
            return (Long) obj;
        }
        // Same path as the Integer getter but with Long.parseLong, so a stored Integer 7 is
        // rewritten as "7" and then as Long 7.
        obj = getFieldAsString (name);
        long l = Long.parseLong ((String) obj);
        obj = new Long (l);
        setField (name,obj);
        return (Long) obj;
    }
    public long getFieldAsLong (String name) throws NoSuchFieldException, NumberFormatException
    {
        Long l = getFieldAsLongObject (name);
        return l.longValue ();
    }
    /**
     * Prints stored fields with non-null values, then cache entries whose key has no non-null
     * stored field, so a key present in both shows only the stored value.
     */
    public String toString ()
	{
        StringBuffer buf = new StringBuffer ();
        buf.append ("time=" + String.valueOf (getTime ()));
        buf.append (", type=" + getType ());
        if (fields != null)
		{
            Iterator i = fields.keySet ().iterator ();
            while (i.hasNext ())
			{
                Object key = i.next ();
                Object value = fields.get (key);
                if (value != null)
				{
                    buf.append (", " + key + "=" + value.toString ());
                }
            }
        }
        if (cache != null)
		{
            Iterator i = cache.keySet ().iterator ();
            while (i.hasNext ())
			{
                Object key = i.next ();
                if (fields != null && fields.get (key) != null)
				{
                    continue;
                }
                Object value = cache.get (key);
                buf.append (", " + key + "=" + value.toString ());
            }
        }
        return buf.toString ();
    }
	
	public void write (DataOutputStream out) throws IOException
	{
		// The leading int lets read reject any other version with StreamCorruptedException.
		out.writeInt (0);   // Protocol version 0
		
		out.writeLong (time);
		// The object stream writes its own header after the raw time, and read opens a matching
		// object stream at the same point; the transient cache and computers are not written.
		ObjectOutput objOut = new ObjectOutputStream (out);
		objOut.writeObject (type);
		objOut.writeObject (fields);
		objOut.flush ();
	}
	public void read (DataInputStream in) throws IOException
	{
		LogMsg result = null;
		
		int protocolVersion = in.readInt ();
		switch (protocolVersion)
		{
		case 0:
			try
			{
				time = in.readLong ();
				// LogMsgInputStream limits the classes that the type and the field map may
				// contain; a class that cannot be found is reported as a corrupt stream.
				ObjectInputStream objIn = new LogMsgInputStream (in);
				type = (String) objIn.readObject ();
				fields = (HashMap) objIn.readObject ();				
			}
			catch (ClassNotFoundException e)
			{
				throw new StreamCorruptedException ("Class not found: " + e.getMessage ());
			}
			break;
		default:
			throw new StreamCorruptedException ("Unknown protocol version " + protocolVersion);
		}		
	}

	/**
	 * Java serialization does not run this class's constructors, so without this the transient
	 * cache would stay null; computers stays null until it is set.
	 */
	private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException 
	{
		in.defaultReadObject();
		cache = new HashMap();
	}

	/** An object stream that reads only the JDK's lang and util classes and our own, as a log message carries. */
	public static class LogMsgInputStream extends ObjectInputStream
	{
		public LogMsgInputStream (InputStream in) throws IOException
		{
			super (in);
		}

		protected Class<?> resolveClass (ObjectStreamClass desc) throws IOException, ClassNotFoundException
		{
			// Strips array markers so element classes get checked: "[[Ljava.lang.String;" becomes
			// "java.lang.String;", while a primitive array such as "[I" leaves a one-letter name
			// that passes the length test.
			String name = desc.getName ().replaceFirst ("^\\[+L?", "");
			// A class outside the java.lang, java.util and com.dorvavia packages is refused before
			// it is loaded.
			if (name.length () > 1 && !name.startsWith ("java.lang.") && !name.startsWith ("java.util.") && !name.startsWith ("com.dorvavia."))
				throw new InvalidClassException (name, "not a log message class");
			return super.resolveClass (desc);
		}
	}
}
