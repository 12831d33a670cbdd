/*
 * Puts time-limited caches in front of another ContentPathTranslator: one maps id lists to path
 * strings, the other maps path strings to id lists. init must run first; it builds both caches,
 * applies the same timeout and size settings to each, and creates the wrapped translator by class
 * name from configuration. On a miss, createPath and getContentIdList ask the wrapped translator
 * and store its answer. Inherited helpers such as head, tail and getContentId go through these two
 * methods and so share the caches. The caches fill independently, so building a path never stores
 * the reverse lookup.
 */
package com.dorvavia.cm.path;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.pear.config.impl.ConfigReadMap;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.StringUtil;
import com.dorvavia.util.TimeoutCache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class CachingPathTranslator extends AbstractContentPathTranslator
{
    private static final Logger logger =
        Logger.getLogger(CachingPathTranslator.class.getName());

    public static final String CONF_CHECKINTERVAL = "checkInterval";
    public static final String CONF_HARDACCESSTIMEOUT = "hardAccessTimeout";
    public static final String CONF_HARDAGETIMEOUT = "hardAgeTimeout";
    public static final String CONF_MAXNUMBEROFELEMENTS = "maxNumberOfElements";
    public static final String CONF_MAXNUMBEROFSTRONGELEMENTS =
        "maxNumberOfStrongElements";
    public static final String CONF_SOFTACCESSTIMEOUT = "softAccessTimeout";
    public static final String CONF_SOFTAGETIMEOUT = "softAgeTimeout";
    public static final String CONF_PATHTRANSLATOR = "wrappedTranslator";

    /**
     * Fallbacks used by configureCache when a key is absent; the age timeouts work out to 60 * 5 *
     * 1000 = 300000 and 60 * 1000 = 60000.
     */
    public static final long DEFAULT_CHECKINTERVAL = 5000;
    public static final long DEFAULT_HARDACCESSTIMEOUT = -1;
    public static final long DEFAULT_HARDAGETIMEOUT = 60 * 5 * 1000;
    public static final int DEFAULT_MAXNUMBEROFELEMENTS = -1;
    public static final int DEFAULT_MAXNUMBEROFSTRONGELEMENTS = 1000;
    public static final long DEFAULT_SOFTACCESSTIMEOUT = -1;
    public static final long DEFAULT_SOFTAGETIMEOUT = 60 * 1000;
    public static final String DEFAULT_PATHTRANSLATOR =
        "com.dorvavia.cm.path.SimpleContentPathTranslator";

    /**
     * Keyed by a List view of the id array, so a lookup matches equal ids in the same order rather
     * than the same array object.
     */
    TimeoutCache _ids2path;
    TimeoutCache _path2ids;
    ContentPathTranslator _translator;

    public CachingPathTranslator()
    {
    }

    /**
     * This override does not call super.init(config), so the inherited resolveSymbolicIds and
     * stripIdVersion flags keep their default of true whatever the configuration says.
     */
    public void init(ConfigRead config)
    {
        _ids2path = new TimeoutCache();
        _path2ids = new TimeoutCache();

        debugConfig("CachingContentPathTranslator", config);

        configureCache(_ids2path, config);
        configureCache(_path2ids, config);

        _translator = createContentPathTranslator(config);
    }

    /**
     * One key names both the class to load and an optional sub-config. A wrappedTranslator value
     * naming a class, plus a wrappedTranslator sub-config, yields that class initialized with the
     * sub-config; with neither, SimpleContentPathTranslator gets an empty map config. Any failure,
     * from loading to init, surfaces as a ConfigReadException.
     */
    protected ContentPathTranslator createContentPathTranslator(ConfigRead config)
    {
        try
        {
            String classname =
                StringUtil.notNull(config.getString(CONF_PATHTRANSLATOR, false),
                                   DEFAULT_PATHTRANSLATOR);

            logger.config("pathTranslator: " + classname);

            Class c = Class.forName(classname);

            ContentPathTranslator translator = (ContentPathTranslator)c.newInstance();

            if(config.hasSubConfig(CONF_PATHTRANSLATOR))
            {
                translator.init(config.getSubConfig(CONF_PATHTRANSLATOR));
            }
            else
            {
                translator.init(new ConfigReadMap(new HashMap()));
            }

            return translator;
        }
        catch(Exception e)
        {
            throw new ConfigReadException("Exception while creating path translator", e);
        }
    }

    /**
     * Called once per cache with the same config, so both caches get identical settings; each
     * value falls back to its DEFAULT_ constant when the key is absent.
     */
    protected void configureCache(TimeoutCache cache, ConfigRead config)
    {
        cache.setCheckInterval
        (StringUtil.toLong(config.getString(CachingPathTranslator.CONF_CHECKINTERVAL,
                                            false),
                           DEFAULT_CHECKINTERVAL));

        cache.setHardAccessTimeout
        (StringUtil.toLong(config.getString(CachingPathTranslator.CONF_HARDACCESSTIMEOUT,
                                            false),
                           DEFAULT_HARDACCESSTIMEOUT));

        cache.setHardAgeTimeout
            (StringUtil.toLong(config.getString(CachingPathTranslator.CONF_HARDAGETIMEOUT,
                                                false),
                               DEFAULT_HARDAGETIMEOUT));

        cache.setSoftAccessTimeout
            (StringUtil.toLong(config.getString(CachingPathTranslator.CONF_SOFTACCESSTIMEOUT,
                                                false),
                               DEFAULT_SOFTACCESSTIMEOUT));

        cache.setSoftAgeTimeout
        (StringUtil.toLong(config.getString(CachingPathTranslator.CONF_SOFTAGETIMEOUT,
                                            false),
                           DEFAULT_SOFTAGETIMEOUT));

        cache.setMaxNumberOfElements
        (StringUtil.toInt(config.getString(CachingPathTranslator.CONF_MAXNUMBEROFELEMENTS,
                                           false),
                          DEFAULT_MAXNUMBEROFELEMENTS));

        cache.setMaxNumberOfStrongElements
        (StringUtil.toInt(config.getString(CachingPathTranslator.CONF_MAXNUMBEROFSTRONGELEMENTS,
                                           false),
                          DEFAULT_MAXNUMBEROFSTRONGELEMENTS));
    }

    /* (non-Javadoc)
     * @see com.dorvavia.cm.path.ContentPathTranslator#createPath(com.dorvavia.cm.ContentId[])
     */
    public String createPath(ContentId[] ids)
        throws CMException
    {
        // Arrays.asList wraps rather than copies the caller's array, so changing that array after
        // the call changes the stored key.
        List idList = Arrays.asList(ids);

        String path = (String)_ids2path.get(idList);

        if (path == null)
        {
            path = _translator.createPath(ids);

            _ids2path.put(idList, path);

            logger.fine("CACHE MISS: " + debug(ids) + " => " + path);
        }
        else
        {
            logger.fine("cache hit: " + debug(ids) + " => " + path);
        }

        return path;
    }

    /**
     * Get a list of the ids on a path, served from the cache when possible.
     *
     * @return the list of content ids
     */
    public List getContentIdList(String path)
        throws CMException
    {
        List ids = (List)_path2ids.get(path);

        if(ids == null)
        {
            ids = _translator.getContentIdList(path);

            // The list from the wrapped translator is stored and handed back as-is, so every later
            // hit returns that same instance to all callers.
            _path2ids.put(path, ids);

            logger.fine("CACHE MISS: " + path + " => " + debug(ids));
        }
        else
        {
            logger.fine("cache hit: " + path + " => " + debug(ids));
        }

        return ids;
    }

    /**
     * Builds text only when FINE is enabled; ids 1.2 and 3.4 render as [ 1.2, 3.4 ], each as
     * major.minor.
     */
    private String debug(ContentId[] ids)
    {
        if (logger.isLoggable(Level.FINE))
        {
            String s = "[ ";

            for(int i = 0; i < ids.length; i++)
            {
                s += ids[i].getMajor() + "." + ids[i].getMinor();
                if(i < ids.length-1)
                {
                    s += ", ";
                }
            }

            return s + " ]";
        }
        else
        {
            return "";
        }
    }

    private String debug(List ids)
    {
        if (logger.isLoggable(Level.FINE))
        {
            // Converted to an array so both overloads format ids the same way.
            return debug((ContentId[])ids.toArray(new ContentId[0]));
        }
        else
        {
            return "";
        }
    }
}
