package com.dorvavia.siteengine.mvc.controller.proxy;

import com.dorvavia.common.logging.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The default content proxy manager working with Dorvavia. Integrations able
 * to fetch content from third party systems are configured here.
 */
public class ContentProxyManager
{

    //
    //
    // =======================   Constructor ================================
    //

    public ContentProxyManager()
    {
        // Map from provider name to provider. Putting an existing name replaces the earlier
        // provider.
        contentProviders = new HashMap();

        //
        // Dorvavia content provider is registered by default
        //
        ContentProvider dorvaviaProvider =
            new DorvaviaContentProvider();
        // The built-in provider lives under "dorvaviaProvider". Registering another provider under
        // that name replaces it, and unregistering that name removes it.
        contentProviders.put(DORVAVIA_PROVIDER_NAME, dorvaviaProvider);
    }

    //
    //
    // =======================   Public methods =============================
    //

    /**
     * Adds to the list of supported content providers given a provider and
     * a name to be given to this provider.
     */
    public void registerContentProvider(String providerName,
                                        ContentProvider provider)
    {
        // A null name or a null provider is logged and ignored, so the map never holds a null key
        // or value.
        if (providerName == null || provider == null)
        {
            LOG.log(Level.WARNING, "Cannot register a null provider or under null name.");
            return;
        }
        contentProviders.put(providerName, provider);
    }

    /**
     * Removes a content provider from the list of supported providers given
     * its name.
     */
    public void unregisterContentProvider(String providerName)
    {
        if (providerName == null)
        {
            LOG.log(Level.WARNING, "Provider name cannot be null.");
            return;
        }
        // Removing a name that is not registered changes nothing.
        contentProviders.remove(providerName);
    }

    /**
     * Fetches a content identified by the given identifier from the specified
     * provider.
     */
    public Object getContent(String providerName, Object contentIdentifier)
    {
        // A null name and an unregistered name both return null. Callers cannot tell either case
        // from a provider that returned null.
        if (providerName == null)
        {
            LOG.log(Level.WARNING, "Content provider name cannot be null.");
            return null;
        }
        ContentProvider provider =
            (ContentProvider) contentProviders.get(providerName);
        if (provider == null)
        {
            LOG.log(Level.WARNING, "No such content provider registered.");
            return null;
        }
        // The identifier is passed on unchecked, including null.
        return provider.getContent(contentIdentifier);
    }


    // -------- PRIVATE MEMBERS

    private Map contentProviders = null;
    private static Logger LOG = LogUtil.getLog(ContentProxyManager.class);
    private static final String DORVAVIA_PROVIDER_NAME = "dorvaviaProvider";
}
