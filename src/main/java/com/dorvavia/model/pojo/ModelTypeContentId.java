/*
 * Converts content IDs to and from a path-based model store through the single attribute
 * "contentId". load accepts a client ContentId, a service-API ContentId or a string, and returns a
 * client ContentId. store reads the model's "_data" attribute and writes either an external-ID
 * string or a service-API ContentId. The same type also creates ContentId instances by reflection
 * and wraps them in bean-backed models.
 */
package com.dorvavia.model.pojo;

import com.dorvavia.cm.AdapterExternalContentId;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.adapter.AdapterContext;
import com.dorvavia.cm.client.impl.ServiceUtil;
import com.dorvavia.content.integration.AdapterContentId;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelInstanceFactory;
import com.dorvavia.model.ModelStoreInBean;
import com.dorvavia.model.ModelTypeBasic;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.model.pojo.impl.ModelStorePath;
import com.dorvavia.model.pojo.impl.PojoStoreSupport;
import com.dorvavia.model.pojo.impl.PojoStoreUtil;

import java.lang.reflect.Constructor;

/**
 * Parameterized with the CmClient's AdapterContext so we can map between
 * AdapterContentIds (which are model IDs) and ExternalContentIds.
 */
public class ModelTypeContentId extends ModelTypeBasic implements
        PojoStoreSupport<AdapterContext>, ModelInstanceFactory<ContentId>
{
    /**
     * Stays null when the class has no public no-arg constructor, because getConstructor only
     * finds public ones; newInstance then throws.
     */
    private Constructor<?> _constructor;

    public ModelTypeContentId(ModelDomain domain, Class<?> cl)
            throws SecurityException
    {
        this(domain, cl.getName(), cl, null);
    }

    public ModelTypeContentId(ModelDomain domain, String name, Class<?> cl,
            StringConverter<?> stringConverter) throws SecurityException
    {
        super(domain, name, cl, stringConverter);
        
        try {
            _constructor = cl.getConstructor();
        }
        catch (NoSuchMethodException e){}
    }

    public Object load(String path, ModelStorePath store, ModelDomain domain,
            PojoStoreUtil<AdapterContext> util, AdapterContext context)
            throws InstantiationException, IllegalAccessException
    {
        // Passing null as the attribute type returns the raw stored object, so the branches below
        // decide what it is.
        Object id = store.getAttribute(this, "contentId", null);

        if (id instanceof ContentId) {
            return id;
        }
        else if (id instanceof com.dorvavia.service.cm.api.ContentId) {
            // Covers the non-string form that store writes for IDs that are neither adapter nor
            // external IDs.
            return ServiceUtil.convertContentId((com.dorvavia.service.cm.api.ContentId) id);
        }
        else if (id instanceof String) {
            String idString = (String) id;
            
            // Only strings starting with "p.adapterId:" are parsed as adapter external IDs; any
            // other string, e.g. "abc", becomes new ExternalContentId("abc").
            if (idString.startsWith("p.adapterId:")) {
                return AdapterExternalContentId.fromExternalId(idString);
            }
            else {
                return new ExternalContentId(idString);
            }
        }
        else {
            // Null and every other type end here; for null the message ends with "null" rather
            // than a class name.
            throw new InstantiationException(
                    "Can't create a content ID from " + (id != null ? id.getClass() : null));
        }
    }

    public void store(Model model, String path, ModelStorePath store,
            ModelDomain domain, PojoStoreUtil<AdapterContext> util, AdapterContext context)
    {
        // The cast throws ClassCastException if "_data" holds anything other than a ContentId.
        ContentId contentId = (ContentId) model.getAttribute("_data");

        if (contentId instanceof AdapterContentId) {
            // Adapter IDs cannot be stored without the adapter context, so context must be
            // non-null for this branch.
            String externalId = getExternalIdForAdapterId(context, contentId);
            
            store.setAttribute(this, "contentId", externalId, null);
        }
        else if (contentId instanceof ExternalContentId) {
            store.setAttribute(this, "contentId", ((ExternalContentId) contentId).getExternalId(), null);
        }
        else {
            // Every remaining ContentId is stored as a service-API object rather than as a string.
            com.dorvavia.service.cm.api.ContentId serviceContentId =  
                ServiceUtil .convertContentId(contentId);
            
            store.setAttribute(this, "contentId", serviceContentId, null);
        }
    }

    private String getExternalIdForAdapterId(AdapterContext context,
            ContentId contentId) {
        // Combines the context content adapter's major with the adapter-local ID and returns that
        // pair's external-ID string.
        return new AdapterExternalContentId(
                context.getContentAdapter().getAdapterMajor(),
                ((AdapterContentId) contentId).getAdapterContentId())
                .getExternalId();
    }
    
    public ContentId newInstance() throws InstantiationException,
            IllegalAccessException
    {
        if (_constructor != null) {
            try {
                return (ContentId) _constructor.newInstance();
            } catch (Exception e) {
                // Reflective failures are rethrown unchecked instead of as the declared
                // InstantiationException or IllegalAccessException.
                throw new RuntimeException(e);
            }
        }
        else {
            throw new UnsupportedOperationException("Can't create instance when " +
                    "there is no no-arg constructor");
        }
    }

    public ModelWrite newModelWrite(ContentId instance)
    {
        // The new model reads and writes its attributes through the given instance.
        return new ModelBase(this, new ModelStoreInBean(instance));
    }
}
