/*
 * Bundles what controllers and mappers need during one request: the CmClient, the policy server
 * and model domain taken from it at construction, a mutable parameter map, and the mapping. The
 * mapping resolves mappers, updaters and bootstrap info. The lookup methods delegate to the
 * mapping and turn its CMException into CustomModelException, so callers handle one checked type.
 * The variant has no field of its own; it is read from the "variant" parameter on each call, so it
 * must be put into getParams() before controllers ask for it.
 */
package com.dorvavia.data;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This holds the reference to and logic to access clients, policy servers, domains an various parts of the
 * CM server that controllers and mappers are in need of.
 * 
 */
@PublicApi
public class CustomModelContext {
    private final CmClient cmClient;
    private final PolicyModelDomain domain;
    private final PolicyCMServer server;
    /**
     * Returned directly by getParams and filled in place by callers. Values may be single objects
     * or collections.
     */
    private final Map<String, Object> params = new HashMap<String, Object>();

    private final CustomModelControllerMapping mappings;

    public CustomModelContext(CmClient cmClient, CustomModelControllerMapping mappings) {
        this.cmClient = cmClient;
        this.mappings = mappings;
        // Both are fetched once; the final fields return the same instances for the lifetime of
        // the context.
        domain = cmClient.getPolicyModelDomain();
        server = cmClient.getPolicyCMServer();
    }

    public CmClient getCmClient() {
        return cmClient;
    }

    public String getVariant() {
        // Returns null when no "variant" parameter is set. The cast throws ClassCastException if
        // the stored value, or the first element of a stored collection, is not a String.
        return (String) getParam("variant");
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Object getParam(String key) {
        // A collection value yields only its first element in iteration order. An empty collection
        // makes next() throw NoSuchElementException.
        Object o = getParams().get(key);

        if (o instanceof Collection) {
            return ((Collection<?>) o).iterator().next();
        }
        else {
            return o;
        }
    }

    public PolicyCMServer getPolicyCMServer() {
        return server;
    }

    public PolicyModelDomain getModelDomain() {
        return domain;
    }

    public ModelMapper getModelMapper(String modelTypeName, String variant) throws CustomModelException {
        // Delegates to the mapping and rethrows a CMException as CustomModelException, keeping its
        // message and cause.
        try {
            return mappings.mapperForRead(modelTypeName, variant);
        }
        catch (CMException e) {
            throw new CustomModelException("Couldn't get mapper for read: " + e.getMessage(), e);
        }
    }

    public ModelUpdater getModelUpdater(String sourceTypeName, String targetTypeName) throws CustomModelException {
        try {
            return mappings.mapperForUpdate(sourceTypeName, targetTypeName);
        }
        catch (CMException e) {
            throw new CustomModelException("Couldn't get updater: " + e.getMessage(), e);
        }
    }

    /**
     * Same wrapping as the two lookups above, for the major, input template and security parent
     * strings used at creation.
     */
    public CustomModelControllerMapping.ContentBootstrapInfo getContentBootstrapInfo(
            String modelTypeName, String variant) throws CustomModelException {
        try {
            return mappings.contentBootstrapInfo(modelTypeName, variant);
        }
        catch (CMException e) {
            throw new CustomModelException("Couldn't get updater: " + e.getMessage(), e);
        }
    }
}
