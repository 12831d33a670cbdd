package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.service.cm.api.CMSAssertionFailedException;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.MajorInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for wrapping ContentData objects in ContentImpl
 * objects of proper type.
 */
public class ContentObjectWrapper {

    /** The cm server */
    protected final ClientCMServerServiceWrapperBase _cmServer;

    /** The map containing a constructor for each integer major */
    protected final Map _contentTransferWrappers = new HashMap();
    
    /**
     * Set by findDefaultConstructor. It is used for every major with no registered constructor,
     * including the -1 that wrapContentTransfer uses for contents without data.
     */
    private Constructor _defaultConstructor;

    /** The implementation package */
    public static final String IMPL_PACKAGE = "com.dorvavia.cm.client.impl.service2client.";

    /** The implemenation for dorvavia.Content */
    public static final String DEFAULT_IMPL_CLASS = IMPL_PACKAGE
            + "ContentImpl";

    /**
     * Create a new object wrapper. The constructors will be loaded from the
     * package com.dorvavia.cm.client.impl.service2client from class named:
     * &lt;majorinfo name&gt;Impl.
     * 
     * @param cmServer the cm server of which the object will be attached
     * @param majorInfos the list of majors for which the constructors will be
     *            loaded
     */
    public ContentObjectWrapper(ClientCMServerServiceWrapperBase cmServer,
            MajorInfo[] majorInfos) {
        _cmServer = cmServer;

        // Must run before the loop because it sets _defaultConstructor and returns the fallback
        // class. If ContentImpl or its constructor cannot be found it throws, so a wrapper is
        // never built without a default.
        Class defaultClass = findDefaultConstructor();

        for (int i = 0; i < majorInfos.length; i++) {
            int majorId = majorInfos[i].getId();
            String majorName = majorInfos[i].getName();

            // For example, major name "Department" resolves to
            // com.dorvavia.cm.client.impl.service2client.DepartmentImpl.
            String wrapperClassName = IMPL_PACKAGE + majorName + "Impl";
            Class wrapperClass;

            // try to load the major specific class
            try {
                wrapperClass = Thread.currentThread().getContextClassLoader()
                        .loadClass(wrapperClassName);
            } catch (ClassNotFoundException e) {
                // Majors without their own class still get an entry, built from ContentImpl.
                wrapperClass = defaultClass;
            }

            // Each class must have a public (ClientContentContainer, ContentTransfer, boolean)
            // constructor. If a major-specific class lacks it, the whole wrapper construction
            // fails.
            putConstructor(wrapperClass, new Class[] { ContentTransfer.class, boolean.class}, majorId,
                    _contentTransferWrappers);
        }
    }

    private Class findDefaultConstructor() {
        Class defaultClass;

        try {
            defaultClass = Thread.currentThread().getContextClassLoader()
                    .loadClass(DEFAULT_IMPL_CLASS);
        } catch (ClassNotFoundException cnfe) {
            throw new CMSAssertionFailedException(
                    "Could not find default class: " + DEFAULT_IMPL_CLASS, cnfe);
        }

        try {
            _defaultConstructor = defaultClass.getConstructor(new Class[] { ClientContentContainer.class,
                    ContentTransfer.class, boolean.class });
        } catch (Exception e) {
            throw new CMSAssertionFailedException(
                    "Could not find constructor for default content wrapper class", e);
        }

        return defaultClass;
    }

    private void putConstructor(Class wrapperClass, Class[] extraTypes,
            int majorId, Map wrappers) {
        // The container type is put first, so {ContentTransfer, boolean} becomes
        // {ClientContentContainer, ContentTransfer, boolean}.
        Class[] types = new Class[extraTypes.length + 1];
        types[0] = ClientContentContainer.class;
        System.arraycopy(extraTypes, 0, types, 1, extraTypes.length);

        try {
            Constructor constructor = wrapperClass.getConstructor(types);
            // If two major infos share an id, the later one replaces the earlier entry.
            wrappers.put(new Integer(majorId), constructor);
        } catch (NoSuchMethodException e) {
            throw new CMSAssertionFailedException(
                "Could not find corresponding " +
                "constructor for major " + majorId, e);
        } catch (Exception e) {
            throw new CMSAssertionFailedException(
                "Could not put wrapperClass: " + wrapperClass + " for major " + majorId, e);
        }
    }
    
    public ContentImpl wrapContentTransfer(ContentTransfer data, boolean writeAllowed) {
        int major = data.getRealContentId().getMajor();
        // Contents without data get major -1. Unless some major info has id -1, that forces the
        // default constructor.
        if (data.getContentData() == null) {
            major = -1;
        }
        
        // The order must match the constructor parameters after the container: transfer first,
        // then the write flag.
        Object[] extras = new Object[] { data, new Boolean(writeAllowed) };
        ContentImpl obj = (ContentImpl) wrapObject(extras, major, _contentTransferWrappers);

        return obj;
    }

    /**
     * Wrap the object using the constructor registered for the major.
     * 
     * @param extras the extra parameter (besides the content container that is
     *            passed)
     * @param major the major id of the content
     * @param constructors the constructors map
     * @throws CMSAssertionFailedException if there are problems invoking the
     *             contructors on the class
     */
    protected Object wrapObject(Object[] extras, int major, Map constructors) {
        try {

            // get the constructor, default the constructor
            Integer majorObj = new Integer(major);
            Constructor constructor = (Constructor) constructors.get(majorObj);

            if (constructor == null) {
                constructor = _defaultConstructor;
            }

            // prepend the content container to the extra parameters
            Object[] objs = new Object[1 + extras.length];
            objs[0] = _cmServer;
            System.arraycopy(extras, 0, objs, 1, extras.length);

            // do the instantation
            return constructor.newInstance(objs);

        } catch (IllegalAccessException e) {
            throw new CMSAssertionFailedException("Error creating wrapper", e);
        } catch (InstantiationException e) {
            throw new CMSAssertionFailedException("Error creating wrapper", e);
        } catch (InvocationTargetException e) {
            // Errors and runtime exceptions thrown by the constructor are rethrown unchanged. Only
            // checked exceptions are wrapped.
            Throwable t = e.getTargetException();

            // if the target error was an error or runtime exception, throw the
            // target error
            if (t instanceof Error)
                throw (Error) t;
            else if (t instanceof RuntimeException)
                throw (RuntimeException) t;

            throw new CMSAssertionFailedException("Error creating wrapper", t);
        }
    }
}
