/*
 * Loads POJO trees from a storage service and saves them back, remembering the data store ID each
 * loaded or saved POJO instance came from. Two identity-keyed maps hold these IDs: one for POJOs
 * loaded for reading and one for POJOs loaded to be committed. Their keys are weak references, so
 * an entry is dropped once its POJO is garbage collected and the wrapper is polled from the
 * matching queue. commitPojo reuses the ID remembered by getCommittablePojo to fetch the
 * committable data store, and a POJO with no remembered ID gets a new data store. Map access
 * happens under the instance lock, while storage calls run outside it.
 */
package com.dorvavia.model.pojo.impl;

import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.storage.ContentContext;
import com.dorvavia.model.storage.StorageService;
import com.dorvavia.service.cm.api.CMSubject;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Implementation of {@link PojoManagerInternal}.
 *
 */
public class PojoManagerInternalImpl implements PojoManagerInternal
{
    protected static final String CLASS = PojoManagerInternalImpl.class
            .getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Inner class that reads the outer maps' sizes directly, without purging first, so counts may
     * include entries whose POJO was collected but not yet removed by removeGarbageCollected.
     */
    public class WeakMapStatistics
    {
        public int getNumberOfPojosInMemory()
        {
            // A POJO present in both maps, for example one committed through commitPojoInNewStore
            // after getCommittablePojo, is counted twice.
            return _pojoIds.size() + _committablePojoIds.size();
        }

        public int getNumberOfReadablePojos()
        {
            return _pojoIds.size();
        }

        public int getNumberOfWriteblePojos()
        {
            return _committablePojoIds.size();
        }
    }

    /**
     * Common view over weak and strong wrappers, so a temporary strong wrapper can serve as a
     * lookup key against the weak keys stored in the maps.
     */
    static interface PojoWrapper
    {
        public Object get();
    }

    /**
     * Map key that does not keep the POJO alive; once the POJO is collected, the wrapper is
     * enqueued on its queue so removeGarbageCollected can drop the entry.
     */
    static class WeakPojoWrapper extends WeakReference<Object> implements
            PojoWrapper
    {
        int _hashCode;

        public WeakPojoWrapper(Object pojo,
                ReferenceQueue<Object> referenceQueue)
        {
            super(pojo, referenceQueue);

            // The hash is fixed at construction because get() returns null after collection;
            // keeping it lets the enqueued wrapper still locate and remove its own entry.
            _hashCode = System.identityHashCode(pojo);
        }

        public int hashCode()
        {
            return _hashCode;
        }

        public boolean equals(Object o)
        {
            return pojoWrapperEquals(this, o);
        }

        public String toString()
        {
            return "[" + WeakPojoWrapper.class.getSimpleName() + ": pojo="
                    + get() + "]";
        }
    }

    /**
     * Short-lived lookup key; it uses the same identity hash as WeakPojoWrapper, so it lands in
     * the same bucket as the weak key for the same instance.
     */
    static class StrongPojoWrapper implements PojoWrapper
    {
        Object _pojo;
        int _hashCode;

        public StrongPojoWrapper(Object pojo)
        {
            _pojo = pojo;
            _hashCode = System.identityHashCode(pojo);
        }

        public int hashCode()
        {
            return _hashCode;
        }

        public boolean equals(Object o)
        {
            return pojoWrapperEquals(this, o);
        }

        public Object get()
        {
            return _pojo;
        }
    }

    /**
     * Each queue pairs with one map, and removeGarbageCollected drains each queue into its own
     * map; these queues are only given to WeakPojoWrapper constructors here.
     */
    ReferenceQueue<Object> _committablePojoIdsReferenceQueue = new ReferenceQueue<Object>();
    ReferenceQueue<Object> _pojoIdsReferenceQueue = new ReferenceQueue<Object>();

    ModelDomain _domain;

    StorageService _storageService;
    PojoStoreUtil<?> _storeUtil;

    /**
     * Caches model IDs for committable POJOs that haven't been garbage
     * collected yet.
     */
    HashMap<WeakPojoWrapper, Object> _committablePojoIds = new HashMap<WeakPojoWrapper, Object>();
    /**
     * Caches model IDs for committed POJOs that haven't been garbage collected
     * yet.
     */
    HashMap<WeakPojoWrapper, Object> _pojoIds = new HashMap<WeakPojoWrapper, Object>();

    /**
     * Statistics on the sizes of the weak ID maps.
     */
    WeakMapStatistics _weakMapStatistics;

    private final PojoAnnotationInputTemplateProcessor _annotationInputTemplateProcessor;

    public PojoManagerInternalImpl(ModelDomain domain,
            StorageService storageService, PojoStoreUtil<?> storeUtil, PojoAnnotationInputTemplateProcessor annotationInputTemplateProcessor)
    {
        _domain = domain;
        _storeUtil = storeUtil;
        _storageService = storageService;
        _annotationInputTemplateProcessor = annotationInputTemplateProcessor;

        _weakMapStatistics = new WeakMapStatistics();
    }

    public ModelDomain getModelDomain()
    {
        return _domain;
    }

    public ModelType getModelType(String modelTypeId)
    {
        return _domain.getModelType(modelTypeId);
    }

    public Object resolveId(Object id, Object storageContext, Object caller)
            throws Exception
    {
        return _storageService.resolveId(id, storageContext, caller);
    }

    /**
     * Returns null if not in weak map.
     */
    synchronized Object getPojoId(Object pojo, Map<WeakPojoWrapper, Object> idStore)
    {
        // Purges both maps, not only idStore, before the lookup.
        removeGarbageCollected();

        // Lookup is by instance identity: two distinct instances that are equal by equals() get
        // separate entries, and a POJO not loaded or saved through this manager yields null.
        return idStore.get(new StrongPojoWrapper(pojo));
    }

    /**
     * Remove garbage collected entries from internal data structures. Must call
     * this before interacting with the maps.
     */
    protected final synchronized void removeGarbageCollected()
    {
        removeGarbageCollected(_committablePojoIdsReferenceQueue,
                _committablePojoIds);
        removeGarbageCollected(_pojoIdsReferenceQueue, _pojoIds);
    }

    protected final synchronized void removeGarbageCollected(
            ReferenceQueue<Object> referenceQueue,
            Map<WeakPojoWrapper, Object> map)
    {
        WeakPojoWrapper garbageCollected;

        // poll() does not block, so the loop ends as soon as the queue is empty.
        while ((garbageCollected = (WeakPojoWrapper) referenceQueue.poll()) != null)
        {
            map.remove(garbageCollected);
        }
    }

    /**
     * Loads the POJO with the given id from storage and records its data
     * store ID in idStore.
     */
    Object getPojoAndStoreId(Object id, Map<WeakPojoWrapper, Object> idStore,
            ReferenceQueue<Object> referenceQueue, Object storageContext,
            Object caller) throws Exception
    {
        // The method as a whole is not synchronized; loading from storage runs outside the lock
        // and only the map update below takes it.
        removeGarbageCollected();

        Object pojo = null;
        Object dataStore = _storageService.getDataStore(id, storageContext,
                caller);

        // With no data store for the id, null is returned and no map changes.
        if (dataStore != null)
        {
            pojo = _storeUtil.loadTree(_storageService.getModelStore(dataStore), _domain, null);

            if (pojo != null)
            {
                synchronized (this)
                {
                    // The value stored is the ID reported by the data store, which need not be the
                    // id passed in.
                    idStore.put(new WeakPojoWrapper(pojo, referenceQueue),
                            _storageService.getDataStoreId(dataStore));
                }
            }
        }

        return pojo;
    }

    public Object getPojo(Object id, Object storageContext, Object caller)
            throws Exception
    {
        Object pojo = getPojoAndStoreId(id, _pojoIds, _pojoIdsReferenceQueue,
                storageContext, caller);

        return pojo;
    }

    public Object getCommittablePojo(Object id, Object storageContext,
            Object caller) throws Exception
    {
        Object pojo = getPojoAndStoreId(id, _committablePojoIds,
                _committablePojoIdsReferenceQueue, storageContext, caller);

        return pojo;
    }

    /**
     * Stores POJO into data store, commits it. The POJO ID is removed from
     * committable table and moved into commited table.
     *
     * @param pojo
     *            POJO to save.
     * @param id
     *            ID previously obtained with getCommittablePojo of the pojo,
     *            or null if the pojo has no data store yet.
     * @param dataStore
     *            data store to store the pojo into and commit.
     */
    public Object savePojo(Object pojo, Object id, Object dataStore,
            Object storageContext, Object contentContext, Object caller)
            throws Exception
    {
        // caller must be a CMSubject or the cast fails; a null contentContext, as passed by
        // commitPojo, casts without error.
        contentContext = _annotationInputTemplateProcessor.applyInputTemplateAnnotation
            (pojo, (ContentContext) contentContext, (CMSubject) caller);

        // The tree is written into the data store's model store before the commit, and the commit
        // returns the ID under which the POJO is then recorded.
        _storeUtil.storeTree(pojo, _storageService.getModelStore(dataStore), _domain, null);

        Object newId = _storageService.commitDataStore(dataStore, storageContext, contentContext, caller);

        synchronized (this)
        {
            // A null id means no committable entry is expected, so none is removed;
            // commitPojoInNewStore passes null and leaves any committable entry in place.
            if (id != null)
            {
                _committablePojoIds.remove(new StrongPojoWrapper(pojo));
            }

            // If the POJO already has an entry here, HashMap keeps the existing key and replaces
            // only its value with newId.
            _pojoIds.put(new WeakPojoWrapper(pojo, _pojoIdsReferenceQueue), newId);
        }

        return newId;
    }

    public Object commitPojo(Object pojo, Object storageContext, Object caller)
            throws Exception
    {
        // Only the committable map is consulted, so a POJO obtained through getPojo has no entry
        // here and is committed into a newly created data store.
        Object id = getPojoId(pojo, _committablePojoIds);
        Object dataStore;

        if (id == null)
        {
            dataStore = _storageService.createDataStore(storageContext, caller);
        }
        else
        {
            dataStore = _storageService.getCommittableDataStore(id,
                                                                storageContext,
                                                                caller);
        }

        return savePojo(pojo, id, dataStore, storageContext, null, caller);
    }

    /**
     * Create a new store file. Set a specific input template for content
     * creation.
     */
    public Object commitPojoInNewStore(Object pojo, Object storageContext, Object contentContext,
            Object caller) throws Exception
    {
        Object dataStore;

        dataStore = _storageService.createDataStore(storageContext, caller);

        return savePojo(pojo, null, dataStore, storageContext, contentContext, caller);
    }

    public Object getId(Object pojo)
    {
        // The read map is checked first, so a POJO in both maps reports its read-map ID.
        Object id = getPojoId(pojo, _pojoIds);

        if (id == null)
            id = getPojoId(pojo, _committablePojoIds);

        return id;
    }

    public ModelType getPojoType(Object pojo)
    {
        ModelType type = null;

        // Model instances report their own type; other objects are looked up by class name, and
        // null yields null.
        if (pojo instanceof Model)
            type = ((Model) pojo).getModelType();
        else if (pojo != null)
            type = _domain.getModelType(pojo.getClass().getName());

        return type;
    }

    /** Equal iff object references are equal. */
    static boolean pojoWrapperEquals(Object o1, Object o2)
    {
        // Anything that is not a wrapper compares unequal.
        if (!(o1 instanceof PojoWrapper && o2 instanceof PojoWrapper))
            return false;

        Object pojo1 = ((PojoWrapper) o1).get();
        Object pojo2 = ((PojoWrapper) o2).get();

        // The hash comparison is a cheap mismatch filter; the reference comparison of the wrapped
        // POJOs decides equality.
        return o1.hashCode() == o2.hashCode() && pojo1 == pojo2;
    }

    public Object getDefaultStorageContext()
    {
        return _storageService.getDefaultStorageContext();
    }

    public WeakMapStatistics getWeakMapStatistics()
    {
        return _weakMapStatistics;
    }

}
