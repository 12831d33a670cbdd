package com.dorvavia.search.solr;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Holds the decorators that SolrClientImpl applies, in list order, to every query before it is
 * sent.
 */
@PublicApi
public class QueryDecoratorSettings
{    
    private List<QueryDecorator> queryDecorators = new ArrayList<QueryDecorator>(
            0);
    private final static Logger LOG = LogUtil.getLog();

    public QueryDecoratorSettings()
    {
    }
    
    /**
     * The list is shared, not copied, so decorators added later through either object are seen by
     * both.
     */
    public QueryDecoratorSettings(QueryDecoratorSettings queryDecoratorSettings) {
        this.queryDecorators = queryDecoratorSettings.queryDecorators;
    }
    
    /**
     * Returns the query decorators used by the solr client. This should not be
     * used unless you know what you're doing. Use it as a tool to get hold of
     * other information about the query decorators you are configuring, but it
     * should not be used to actually call the query decoraters since it might
     * mess up the cache.
     * 
     * @return The query decorators used by the solr client.
     */
    public List<QueryDecorator> getQueryDecorators()
    {
        // This is the live list, so changes made through it alter what the client applies.
        return queryDecorators;
    }

    public void setQueryDecorators(List<QueryDecorator> queryDecorators)
            throws IllegalArgumentException
    {
    	ConfigUtil.checkNotNullParam(queryDecorators, "queryDecorators");

        // Stored as given. It must be mutable if setQueryDecoratorClassNames is called afterwards,
        // because that appends to this list.
        this.queryDecorators = queryDecorators;
    }

    public void setQueryDecoratorClassNames(List<String> queryDecoratorsNames)
            throws IllegalArgumentException
    {
    	ConfigUtil.checkNotNullParam(queryDecoratorsNames, "queryDecoratorsNames");

        // Appends to the current list instead of replacing it, so calling this twice instantiates
        // every named class twice.
        instanitateAndInitDecorators(queryDecoratorsNames);
    }

    private void instanitateAndInitDecorators(List<String> queryDecoratorsNames)
    {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        // Names are handled in order. The first bad name throws, and decorators added before it
        // stay in the list.
        for (String className : queryDecoratorsNames) {
            if (className == null) {
                throw new IllegalArgumentException("List contains null object.");
            } else {
                try {
                    LOG.info("initializing query decorator: " + className);
                    // Loads through the thread context class loader and runs static initializers
                    // at this point.
                    Class<?> c = Class.forName(className, true, classLoader);
                    if (!QueryDecorator.class.isAssignableFrom(c)) {
                        throw new IllegalArgumentException("Class " + c + " is not a subtype of " + 
                        		QueryDecorator.class);
                    }
                    // Each class needs an accessible zero-argument constructor.
                    queryDecorators.add((QueryDecorator) c.newInstance());
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(
                            "Filter class name is not a class (" + className +
                            ")");
                } catch (InstantiationException e) {
                    throw new IllegalArgumentException(
                            "No zero argument constructor (" + className +
                            "): " + e.getMessage());
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException(
                            "Can not call constructor (" + className +
                            "): " + e.getMessage());
                }
            }
        }
    }
    
    public String toString()
    {
        return "< queryDecorators=" + queryDecorators + ">";
    }

}
