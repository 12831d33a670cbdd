package com.dorvavia.cm.client;

import com.dorvavia.cm.MajorInfo;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wraps contents. Makes sure that content objects get the right methods on them.
 */
class ContentWrapperFactory {
    static final String IMPL_PACKAGE = "com.dorvavia.cm.client.";
    static final String DEFAULT_IMPL_CLASS = IMPL_PACKAGE + "ContentImpl";
    /**
     * Keyed by major id. Concurrent threads may both resolve the same major, and the later put
     * simply replaces an equivalent constructor.
     */
    private final Map<Integer, Constructor<?>> _wrapperConstructorCache =
            new ConcurrentHashMap<Integer, Constructor<?>>();

    private final CMServer _cmServer;

    /**
     * @param cmServer
     *            The CMServer to use on the created wrapped content objects.
     */
    ContentWrapperFactory(CMServer cmServer) {
        _cmServer = cmServer;
    }

    /**
     * Wraps a content in the implementation class registered for its major,
     * falling back to the default implementation class.
     * 
     * @param content
     *            The content to be wrapped.
     * @return The wrapped content.
     */
    @SuppressWarnings("unchecked")
    public Content wrapContent(Content content) throws CMException {
        // TODO: Create a shutdown mechanism for this class, when the client connection is shutdown
        // we need to drop our references to any classes loaded with this classloader, else they
        // will not be garbage collected.

        // First we check the cache for an already loaded class.

        Integer major = new Integer(content.getContentId().getMajor());
        Constructor<?> constructor = _wrapperConstructorCache.get(major);

        if (constructor == null) {
            // Classes come from the calling thread's context loader. A cached constructor stays
            // bound to whichever loader the first call for that major used.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();

            // The class is not in the cache, load it using the context class loader.

            Class<?> wrapperClass;

            try {
                MajorInfo majorInfo = _cmServer.getMajorInfo(major.intValue());
                String name = majorInfo.getName();

                // For example, a major named "Department" gives
                // com.dorvavia.cm.client.DepartmentImpl.
                String wrapperClassName = IMPL_PACKAGE + name + "Impl";

                wrapperClass = loader.loadClass(wrapperClassName);

            } catch (ClassNotFoundException ce) {
                // Failed to load class, try to load the default class. If it fails again, throw and
                // exception.
                try {
                    // ContentImpl is the fallback for majors without their own class. If it is
                    // missing, that is a runtime error.
                    wrapperClass = loader.loadClass(DEFAULT_IMPL_CLASS);
                } catch (ClassNotFoundException cnfe) {
                    throw new CMRuntimeException("Could not find default class: "
                            + DEFAULT_IMPL_CLASS, cnfe);
                }
            }

            // We got a wrapper class to use.

            try {
                // Every wrapper class needs a public (Content, CMServer) constructor.
                constructor = wrapperClass.getConstructor(new Class[] { Content.class, CMServer.class });
            } catch (NoSuchMethodException e) {
                throw new CMException("No valid constructor found for class '"
                        + wrapperClass.getName() + "'");
            }

            // Store it in the cache for future use:

            _wrapperConstructorCache.put(major, constructor);
        }

        try {
            // Reflective failures, including exceptions thrown by the wrapper's constructor, are
            // wrapped as CMException.
            return (Content) constructor.newInstance(new Object[] { content, _cmServer });
        } catch (Exception e) {
            throw new CMException(e);
        }
    }
}
