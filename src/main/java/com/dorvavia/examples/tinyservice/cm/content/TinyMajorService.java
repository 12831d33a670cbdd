package com.dorvavia.examples.tinyservice.cm.content;

import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.content.MajorService;
import com.dorvavia.service.cm.standard.content.StdMajorInfo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Major service. Holds id/name for all majors
 */
public class TinyMajorService implements MajorService
{
    /** majors by id and by name */
    protected Hashtable byId = new Hashtable();
    /**
     * Both tables hold the same MajorInfo, keyed by Integer id and by name.
     */
    protected Hashtable byName = new Hashtable();

    /** registered major listeners */
    protected Vector listeners = new Vector();
        
    /**
     * Add a new major that has been created
     */
    public void addMajor(String name, int majorId)
    {
        // Any exception is swallowed. A null name makes the Hashtable lookup throw, so nothing is
        // stored and nothing is thrown.
        try
        {
            // A duplicate name or id is ignored silently, so the first registration wins.
            if (getMajorByName(name) != null)
            {
                // major with this name already exists
                return;
            }
            if (getMajorInfo(majorId) != null)
            {
                // major with this id already exists
                return;
            }
            
            // store a new major
            MajorInfo info = new StdMajorInfo(majorId, name);
            byId.put(new Integer(majorId), info);
            byName.put(name, info);
            sendAddMajor(info);
        }
        catch (Exception ex)
        {}
    }
    
    /**
     * Register a listener for new majors
     */
    public void addMajorServiceListener(MajorServiceListener l)
    {
        listeners.add(l);
    }
    
    /**
     * Unregister a listener for new majors
     */
    public void removeMajorServiceListener(MajorServiceListener l)
    {
        listeners.remove(l);
    }

    /**
     * Returns the registered listeners
     */
    public MajorServiceListener[] getMajorServiceListeners()
    {
        // The broadcast works on this copy, so listeners may register or unregister while it runs.
        return (MajorServiceListener[])listeners.toArray(new MajorServiceListener[0]);
    }

    /**
     * Broadcast creation of a new major
     */
    protected void sendAddMajor(MajorInfo mi)
    {
        // broadcast creation to all registered listeners
        MajorServiceListener[] ml = getMajorServiceListeners();
        for (int i = 0;i < ml.length;i++)
        {
            try
            {
                // A failing listener is ignored so the remaining listeners are still notified.
                ml[i].majorAdded(mi);
            }
            catch (Exception ex)
            {}
        }
    }

    /**
     * Implements MajorService
     */
    public MajorInfo getMajorByName(String name)
        throws CMSServerException
    {
        return (MajorInfo)byName.get(name);
    }

    /**
     * Implements MajorService
     */
    public MajorInfo[] getHandledMajors()
        throws CMSServerException
    {
        // Hashtable gives no ordering guarantee for these values.
        return (MajorInfo [])byId.values().toArray(new MajorInfo[0]);
    }

    /**
     * Implements MajorService
     */
    public MajorInfo getMajorInfo(int major)
        throws CMSServerException
    {
        MajorInfo info = (MajorInfo)byId.get(new Integer(major));
        return info;
    }
}
