package com.dorvavia.model.storage;

import com.dorvavia.model.ModelStoreGrouped;

/**
 * Service for storing models.
 *
 * @see StorageInServiceContent
 * @see ModelStoreGrouped
 */
public interface StorageService {

    /**
     * Turn an entity id into another. In the case of StorageInServiceContent
     * this turns a ContentId into a RealContentId.
     */
    public Object resolveId(Object id, Object storageParameters, Object caller) throws Exception;

    /**
     * Get ID of a DataStore
     *
     * @return an ID as expected as the first argument for
     *         getDataStore and getCommittableDataStore.
     */
    public Object getDataStoreId(Object dataStore);

    /**
     * Get DataStore by its ID
     */
    public Object getDataStore(Object entityId, Object storageParameters, Object caller)
            throws Exception;

    /**
     * Get a DataStore for an entity ID that can be committed
     */
    public Object getCommittableDataStore(Object entityId, Object storageParameters, Object caller)
            throws Exception;

    /**
     * Same as the four-argument form with a null content context.
     */
    public Object commitDataStore(Object dataStore, Object storageParameters, Object caller)
            throws Exception;

    /**
     * The content context may be null. For StorageInServiceContent it is a ContentContext, and a
     * non-null value of any other type fails.
     */
    public Object commitDataStore(Object dataStore, Object storageParameters, Object contentContext, Object caller)
            throws Exception;

    /**
     * The new data store is not persisted until it is passed to commitDataStore.
     */
    public Object createDataStore(Object storageParameters, Object caller) throws Exception;

    /**
     * The data store is one returned by getDataStore, getCommittableDataStore or createDataStore.
     */
    public ModelStoreGrouped getModelStore(Object dataStore);

    /**
     * Get the default storage context to be used if nothing is specified
     */
    public Object getDefaultStorageContext();
}
