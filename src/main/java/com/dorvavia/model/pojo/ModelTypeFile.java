/*
 * Loads and stores file models through a ModelStoreFile, keeping only the "filePath" string
 * attribute. Both directions reject any other kind of store with an IllegalArgumentException that
 * names the store's class.
 */
package com.dorvavia.model.pojo;

import com.dorvavia.cm.adapter.AdapterContext;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeBean;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.model.pojo.impl.ModelStorePath;
import com.dorvavia.model.pojo.impl.PojoStoreSupport;
import com.dorvavia.model.pojo.impl.PojoStoreUtil;
import com.dorvavia.model.storage.ModelStoreFile;

/**
 * A model type for files, loaded and stored by their file path
 * through a ModelStoreFile.
 */
public class ModelTypeFile extends ModelTypeBean implements PojoStoreSupport<AdapterContext>
{
    private final ModelType _stringType;

    public ModelTypeFile(ModelDomain domain, Class<?> klass)
    {
        super(domain, klass);

        // Obtained once from the domain and used as the declared type whenever "filePath" is read
        // or written.
        _stringType = domain.getOrCreateModelTypeBean(String.class, true);
    }

    public Object load(String path, ModelStorePath store, ModelDomain domain,
            PojoStoreUtil<AdapterContext> util, AdapterContext context)
            throws InstantiationException, IllegalAccessException
    {
        if (store instanceof ModelStoreFile) {
            Object instance = newInstance();
            // Writing through a model built on the new instance puts the path on that instance,
            // which is what load returns.
            ModelWrite model = newModelWrite(instance);

            model.setAttribute("filePath",
                    store.getAttribute(this, "filePath", _stringType));

            return instance;
        } else {
            throw new IllegalArgumentException(
                    "Can't load files unless model store is instance of "
                            + "ModelStoreFile, was: " + store.getClass());
        }
    }

    public void store(Model model, String path, ModelStorePath store, ModelDomain domain,
            PojoStoreUtil<AdapterContext> util, AdapterContext context)
    {
        if (store instanceof ModelStoreFile) {
            String filePath = (String) model.getAttribute("filePath");

            // Adds the file to the store and records its path, so a later load can read the same
            // "filePath" back.
            store.addFile(filePath);
            store.setAttribute(this, "filePath", filePath, _stringType);
        } else {
            throw new IllegalArgumentException(
                    "Can't store files unless model store is instance of "
                            + "ModelStoreFile, was: " + store.getClass());
        }
    }
}
