package com.dorvavia.util.impl;

import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.CreateException;

/**
   This is intended to be a base class for utility classes used
   in EJBs to provide factory functions for some useful objects.
   Caches the created object in GlobalData.
 */

public abstract class FactoryUtil extends PropertiesUtil {

    /**
       The key used in GlobalData to hold the object created by
       this class.
     */
    public final String globalDataObjectKey;

    /**
       See PropertiesUtil constructor.
       @param globalDataObjectKey the GlobalData key to be used to store
       information related to this instance of this class of utilities.
       Caution: The user must ensure that this key is unique over all
       classes that use GlobalData !
     */
    public FactoryUtil(String propertiesName, String globalDataObjectKey) {
        super(propertiesName);
        this.globalDataObjectKey = globalDataObjectKey;
    }

    /**
       Uses lockAndGet... and unlock().
     */
    public Object getObject(boolean forceReload)
        throws CreateException, RemoteException {
        // The key stays locked through property loading and creation. The finally block releases
        // it even when createObject throws; the cached value is then left unchanged.
        Object object = null;
        String key = globalDataObjectKey;
        try {
            object = globalData.lockAndGet(key);
            if(object == null || forceReload) {
                // (no need for a sync'd block: we hold the lock on the key);
                // prepare for rebuild
                Properties properties = getProperties(forceReload);
                object = createObject(properties);
                globalData.put(key, object); // store under the key
            }
        } finally {
            globalData.unlock(key);
        }
        return object;
    }

    protected abstract Object createObject(Properties properties)
        throws CreateException, RemoteException;

    /**
       Calls createObject(properties) on the given util, bypassing
       the protected status of createObject().
     */
    public static final Object createObject(FactoryUtil util,
                                            Properties properties)
        throws CreateException, RemoteException {
        // A static bridge, so callers outside the subclass hierarchy can trigger creation
        // directly.
        return util.createObject(properties);
    }
}
