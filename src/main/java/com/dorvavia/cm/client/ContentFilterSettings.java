package com.dorvavia.cm.client;

import com.dorvavia.cm.client.filter.ContentAndReferenceMetaDataFilter;
import com.dorvavia.cm.client.filter.ContentFilter;
import com.dorvavia.cm.client.filter.ContentReferenceFilter;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Information about which filters is active for the content manager.
 */
@PublicApi
public class ContentFilterSettings
{
    /**
     * Version name used when a content is fetched without naming a version.
     */
    public static final String DEFAULT_DEFAULT_VERSION = "LATEST-COMMITTED";

    private String defaultVersion;
    /**
     * Filter arrays stay null until the matching setter runs. Null (never set) and an empty array
     * (set from an empty list) are distinct states, as toString shows.
     */
    private ContentReferenceFilter[] contentReferenceFilters;
    private ContentAndReferenceMetaDataFilter[] contentAndMetaDataFilters;
    private ContentFilter[] contentFilters;

    /**
     * Constructs a new ContentFilterSettings with default version set to
     * "LATEST-COMMITTED" and no filters.
     */
    public ContentFilterSettings()
    {
        this(DEFAULT_DEFAULT_VERSION);
    }

    /**
     * Constructs a new ContentFilterSettings with default version set to the given
     * String and no filters.
     *
     * @param defaultVersion
     *            The name of the default Content version when getting a content.
     * @throws IllegalArgumentException
     *             If defaultVersion is null.
     */
    public ContentFilterSettings(String defaultVersion)
        throws IllegalArgumentException
    {
        setDefaultVersion(defaultVersion);
    }

    /**
     * Copy constructor for this class.
     *
     * @param contentFilterSettings
     *            This will be the content of the new ContentFilterSettings.
     * @throws NullPointerException
     *             If contentFilterSettings is null.
     */
    public ContentFilterSettings(ContentFilterSettings contentFilterSettings)
        throws NullPointerException
    {
        // Delegates so the null check on defaultVersion runs again. The filter arrays are assigned
        // by reference, so both objects hold the same arrays and filter instances.
        this(contentFilterSettings.defaultVersion);
        contentReferenceFilters = contentFilterSettings.contentReferenceFilters;
        contentAndMetaDataFilters = contentFilterSettings.contentAndMetaDataFilters;
        contentFilters = contentFilterSettings.contentFilters;
    }

    /**
     * Get the default version.
     */
    public String getDefaultVersion()
    {
        return defaultVersion;
    }

    /**
     * Set the default version.
     *
     * @param defaultVersion
     *            The name of the default Content version.
     * @throws IllegalArgumentException
     *             If defaultVersion is null.
     */
    public void setDefaultVersion(String defaultVersion)
        throws IllegalArgumentException
    {
        // Rejects null with IllegalArgumentException before assigning, so a failed call leaves the
        // old version in place.
        ConfigUtil.checkNotNullParam(defaultVersion, "defaultVersion");

        this.defaultVersion = defaultVersion;
    }

    /**
     * Returns all of the filters.
     */
    public ContentReferenceFilter[] getContentReferenceFilters()
    {
        // Returns the stored array itself, so changes a caller makes to it are seen here.
        return contentReferenceFilters;
    }

    /**
     * Set filters.
     *
     * @param contentReferenceFilterNames
     *            Class names of the filters that should be used. Each name is
     *            trimmed of any spaces and must map to a class using
     *            Class.forName(). In addition the class must be a subtype of
     *            <code>ContentReferenceFilter</code> and have a zero argument constructor.
     * @throws IllegalArgumentException
     *             If contentReferenceFilterNames is null, if it contains null or non-String
     *             elements, if Class.forName() can not find a class, if the class is not a
     *             subtype of <code>ContentReferenceFilter</code>, or if the class can not
     *             be instantiated.
     */
    public void setContentReferenceFilterClassNames(List contentReferenceFilterNames)
        throws IllegalArgumentException
    {
        ConfigUtil.checkNotNullParam(contentReferenceFilterNames, "contentReferenceFilterNames");

        // The typed array sets the supertype every class is checked against. Its length equals the
        // list size, so it is also the array that comes back, and the cast holds. The field is
        // only replaced after every name has loaded.
        contentReferenceFilters = (ContentReferenceFilter[]) createFilters(
                contentReferenceFilterNames, new ContentReferenceFilter[contentReferenceFilterNames.size()]);
    }

    /**
     * Returns all of the filters.
     */
    public ContentAndReferenceMetaDataFilter[] getContentAndMetaDataFilters()
    {
        return contentAndMetaDataFilters;
    }

    /**
     * Set filters.
     *
     * @param contentAndMetaDataFilterNames
     *            Class names of the filters that should be used. Each name is
     *            trimmed of any spaces and must map to a class using
     *            Class.forName(). In addition the class must be a subtype of
     *            <code>ContentAndReferenceMetaDataFilter</code> and have a zero argument constructor.
     * @throws IllegalArgumentException
     *             If contentAndMetaDataFilterNames is null, if it contains null or non-String
     *             elements, if Class.forName() can not find a class, if the class is not a
     *             subtype of <code>ContentAndReferenceMetaDataFilter</code>, or if the class can not
     *             be instantiated.
     */
    public void setContentAndMetaDataFilterClassNames(List contentAndMetaDataFilterNames)
        throws IllegalArgumentException
    {
        ConfigUtil.checkNotNullParam(contentAndMetaDataFilterNames, "contentAndMetaDataFilterNames");

        contentAndMetaDataFilters = (ContentAndReferenceMetaDataFilter[]) createFilters(
                contentAndMetaDataFilterNames, new ContentAndReferenceMetaDataFilter[contentAndMetaDataFilterNames.size()]);
    }

    /**
     * Returns all of the filters.
     */
    public ContentFilter[] getContentFilters()
    {
        return contentFilters;
    }

    /**
     * Set filters.
     *
     * @param contentFilterNames
     *            Class names of the filters that should be used. Each name is
     *            trimmed of any spaces and must map to a class using
     *            Class.forName(). In addition the class must be a subtype of
     *            <code>ContentFilter</code> and have a zero argument constructor.
     * @throws IllegalArgumentException
     *             If contentFilterNames is null, if it contains null or non-String
     *             elements, if Class.forName() can not find a class, if the class is not a
     *             subtype of <code>ContentFilter</code>, or if the class can not
     *             be instantiated.
     */
    public void setContentFilterClassNames(List contentFilterNames)
        throws IllegalArgumentException
    {
        ConfigUtil.checkNotNullParam(contentFilterNames, "contentFilterNames");

        contentFilters = (ContentFilter[]) createFilters(
                contentFilterNames, new ContentFilter[contentFilterNames.size()]);
    }

    /**
     * Loads and instantiates each class name in list order and returns the filters in the given
     * array. Its component type is the required supertype. The first bad entry throws
     * IllegalArgumentException and nothing is returned, so the caller keeps its previous filters.
     * An empty list yields the empty array passed in.
     */
    Object [] createFilters(List<?> classNames, Object [] array)
        throws IllegalArgumentException
    {
        Iterator<?> iterator = classNames.iterator();
        List<Object> result = new ArrayList<Object>();
        Object object = null;
        // The context class loader lets the filter classes come from the calling application, not
        // only from this class's own loader.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Class<?> filterType = array.getClass().getComponentType();

        while (iterator.hasNext())
        {
            object = iterator.next();

            if (object == null)
            {
                throw new IllegalArgumentException("List contains null object.");
            }

            try
            {
                // A non-String element fails this cast and is reported by the outer catch. Leading
                // and trailing whitespace is removed before lookup.
                String className = ((String) object).trim();

                try
                {
                    // Passing true runs the class's static initialisers here, before the subtype
                    // check below.
                    Class<?> clazz = Class.forName(className, true, classLoader);

                    if (filterType.isAssignableFrom(clazz))
                    {
                        try
                        {
                            // Needs an accessible zero-argument constructor; its failures map to
                            // the two catches below.
                            result.add(clazz.newInstance());
                        }
                        catch (InstantiationException e)
                        {
                            throw new IllegalArgumentException(
                                "No zero argument constructor (" + className + "): " +
                                e.getMessage());
                        }
                        catch (IllegalAccessException e)
                        {
                            throw new IllegalArgumentException(
                                "Can not call constructor (" + className + "): " +
                                e.getMessage());
                        }
                    }
                    else
                    {
                        throw new IllegalArgumentException("Class " + clazz +
                    " is not a subtype of " + filterType);
                    }
                }
                catch (ClassNotFoundException e)
                {
                    throw new IllegalArgumentException(
                        "Filter class name is not a class (" +
                        className + ")");
                }
            }
            catch (ClassCastException e)
            {
                // The object cannot be null here, because null elements were rejected above.
                throw new IllegalArgumentException(
                    "List may only contain Strings, got a " +
                    object.getClass().getName() + ": " + object);
            }
        }

        // The array is already exactly the result size, so toArray fills it and returns it rather
        // than allocating a new one.
        return result.toArray(array);
    }

    @Override
    public String toString()
    {
        // A null filter array prints as null, keeping "never set" distinguishable from an empty
        // list.
        return "<defaultVersion='" + defaultVersion + '\'' +
            ", contentReferenceFilters=" +
            (contentReferenceFilters == null ? null :
                Arrays.asList(contentReferenceFilters)) +
            ", contentAndMetaDataFilters=" +
            (contentAndMetaDataFilters == null ? null :
                Arrays.asList(contentAndMetaDataFilters)) +
            ", contentFilters=" +
            (contentFilters == null ? null :
                Arrays.asList(contentFilters)) +
            '>';
    }
}
