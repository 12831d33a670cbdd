/*
 * Persists models to repository content by implementing StorageService on top of the content
 * service. Ids pass through resolveId or getDataStore to load read-only ContentDataRead objects.
 * getCommittableDataStore and createDataStore hand out WritableDataStore objects, which
 * commitDataStore turns into an update command or a new-content command and then commits. Each
 * call takes an optional ContentServiceContext, where null selects the default built in the
 * constructor, and a caller that must be a CMSubject or null. getModelStore wraps either kind of
 * data store in a ModelStoreInServiceContent rooted at the empty group.
 */
package com.dorvavia.model.storage;

import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelStoreGrouped;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;

/**
 * StorageInServiceContent is the service that persists models to Dorvavia Content.
 */
public class StorageInServiceContent implements StorageService {

    /**
     * Group and component of the content reference that holds the input template id.
     * InputTemplateApplicator writes this reference, and commitDataStore copies it over from the
     * previous version when no ContentContext is given.
     */
    public static final String INPUT_TEMPLATE_GROUP = "dorvavia.Content";

    public static final String INPUT_TEMPLATE_COMPONENT = "inputTemplateId";

    final ContentService _contentService;

    final ContentRepository _contentRepository;

    final ContentTransferFilter _contentDataFilter;

    final ContentTransferFilter _nothingFilter;

    final ContentServiceContext _defaultContext;

    private final InputTemplateApplicator _inputTemplateApplicator;

    private final ModelDomain _domain;

    /**
     * Create a StorageInServiceContent that saves content under the "Article" major and with
     * versioned data.
     */
    public StorageInServiceContent(ContentRepository contentRepository, ModelDomain md) {
        // Default context: view 1, view time -1, major "Article", no security parent, versioned
        // data on, and version history 0.
        this(contentRepository, md,
                new ContentServiceContext(1, -1L,
                        "Article", null, true, 0));
    }

    /**
     * Create a StorageInServiceContent that uses the given default context.
     */
    public StorageInServiceContent(ContentRepository contentRepository, ModelDomain domain, ContentServiceContext defaultContext) {
        _contentRepository = contentRepository;
        _domain = domain;
        _contentService = contentRepository.getContentService();
        _inputTemplateApplicator = new InputTemplateApplicator(_contentService);
        // This filter has only its third flag set and is used where the content data itself is
        // returned. _nothingFilter, with all flags false, is used where only the status and the
        // real id are read from the transfer.
        _contentDataFilter = _contentService.createContentTransferFilter(
                false, false, true);
        _nothingFilter = _contentService.createContentTransferFilter(false, false, false);
        _defaultContext = defaultContext;
    }

    @Override
    public Object resolveId(Object id, Object storageContext, Object caller)
            throws CMSServerException, IllegalArgumentException, CMSSecurityException {
        // An id that is already real is returned without calling the repository.
        if (id instanceof RealContentId) {
            return id;
        }

        if (id instanceof ContentId) {
            ContentServiceContext ctx = getContext(storageContext);
            CMSubject subject = getSubject(caller);

            ContentId cid = (ContentId) id;
            ContentTransfer contentTransfer = _contentService.getContent(cid, ctx.getViewId(),
                    ctx.getViewTime(), _nothingFilter, subject);
            int statusCode = contentTransfer.getStatusCode();
            // The real id is taken from the transfer only on an OK status. Otherwise the status
            // code is put into the exception.
            if (StatusCode.isOk(statusCode)) {
                return contentTransfer.getRealContentId();
            } else {
                throw new CMSServerException(statusCode, "Couldn't resolve content ID " + id + ": "
                        + statusCode);
            }
        } else {
            throw new IllegalArgumentException("Not a content ID: " + id);
        }
    }

    @Override
    public Object getDataStoreId(Object dataStore) {
        // A writable store reports its own content id, and loaded data reports its real content
        // id. Any other type, including null, is rejected.
        if (dataStore instanceof WritableDataStore) {
            return ((WritableDataStore) dataStore).getContentId();
        } else if (dataStore instanceof ContentDataRead) {
            return ((ContentDataRead) dataStore).getRealContentId();
        } else {
            throw new IllegalArgumentException("Expected a ContentDataRead or WritableDataStore, "
                    + "but got " + (dataStore != null ? dataStore.getClass().getName() : "null"));
        }
    }

    /**
     * Load content into DataStore.
     *
     * @param id the content's id
     * @param storageContext ServiceContext
     * @param caller this parameter is actually a {@link CMSubject} instance; make sure the user
     * has permission to read the content.
     */
    @Override
    public Object getDataStore(Object id, Object storageContext, Object caller) throws Exception {
        ContentServiceContext ctx = getContext(storageContext);
        CMSubject subject = getSubject(caller);


        // A RealContentId is fetched directly, without the context's view and view time. A plain
        // ContentId is resolved within that view at that time.
        if (id instanceof RealContentId) {
            RealContentId rcid = (RealContentId) id;

            ContentTransfer ct = _contentService.getContent(rcid, _contentDataFilter, subject);

            int statusCode = ct.getStatusCode();

            if (StatusCode.isOk(statusCode)) {
                return ct.getContentData();
            } else {
                throw new CMSServerException(statusCode, "Couldn't get data store for " + id + ": "
                        + statusCode);
            }
        } else if (id instanceof ContentId) {
            ContentId cid = (ContentId) id;

            ContentTransfer ct = _contentService.getContent(cid, ctx.getViewId(),
                    ctx.getViewTime(), _contentDataFilter, subject);

            if (StatusCode.isOk(ct.getStatusCode())) {
                return ct.getContentData();
            } else {
                // Unlike the RealContentId branch, this exception carries only the status code and
                // no message.
                throw new CMSServerException(ct.getStatusCode());
            }
        } else {
            throw new IllegalArgumentException("Expected ID to be a ContentId or RealContentId, "
                    + "but got " + (id != null ? id.getClass().getName() : "null"));
        }
    }

    /**
     * Load content into a writable DataStore.
     * <p/>
     * Nothing is written until a commitDataStore() call has been made.
     *
     * @param id the content's id
     * @param storageContext ServiceContext
     * @param caller this parameter is actually a {@link CMSubject} instance; make sure the user
     * has permission to edit the content.
     */
    @Override
    public Object getCommittableDataStore(Object id, Object storageContext, Object caller)
            throws Exception {
        ContentServiceContext ctx = getContext(storageContext);

        CMSubject subject = getSubject(caller);

        RealContentId rid;

        // A RealContentId is used as is, and a ContentId is first resolved to one, so the writable
        // store is always built from a real id.
        if (id instanceof RealContentId) {
            rid = (RealContentId) id;
        } else if (id instanceof ContentId) {
            // Resolution here passes view -1 and view time -1 instead of the context's view and
            // time, unlike getDataStore and resolveId.
            ContentTransfer ct = _contentService.getContent((ContentId) id, -1, -1L, _nothingFilter,
                    subject);

            if (!StatusCode.isOk(ct.getStatusCode())) {
                throw new CMSServerException(ct.getStatusCode());
            }
            rid = ct.getRealContentId();
        } else {
            throw new IllegalArgumentException("Expected ID to be a RealContentId, but got "
                    + (id != null ? id.getClass().getName() : "null"));
        }

        return createWritableDataStore(rid, ctx, subject);
    }

    WritableDataStore createWritableDataStore(RealContentId rcid, ContentServiceContext ctx,
            CMSubject subject) throws Exception {
        return new WritableDataStore(rcid);
    }

    /**
     * Commit a writable DataStore without a ContentContext.
     */
    @Override
    public Object commitDataStore(Object committableDataStore, Object storageContext, Object caller)
            throws Exception {
        // With a null content context, no external id is set, and an update copies the previous
        // version's input template reference.
        return commitDataStore(committableDataStore, storageContext, null, caller);
    }

    /**
     * Commit a writable DataStore. Updates the content it was loaded from, or creates new content
     * if it has no previous version.
     * <p/>
     * If a ContentContext is given, its external id and input template are applied. Otherwise an
     * update keeps the input template of the previous version.
     *
     * @param committableDataStore the writable data store
     * @param storageContext        the ContentServiceContext, or null for the default
     * @return contentId
     */
    @Override
    public Object commitDataStore(Object committableDataStore, Object storageContext,
                                  Object contentContext, Object subject) throws Exception {
        ContentServiceContext ctx1 = getContext(storageContext);
        CMSubject subject1 = getSubject(subject);

        if (committableDataStore instanceof WritableDataStore) {
            WritableDataStore dataStore = (WritableDataStore) committableDataStore;
            ContentTransferCommand ctc;

            // A store that has a previous version becomes an update command on that version.
            // Otherwise new content is created under the context's major, versioning flag and
            // version history.
            if (dataStore.getPreviousVersion() != null) {
                ctc = _contentService.createContentTransferUpdateCommand(
                        dataStore.getPreviousVersion(), dataStore.getContentData(), true, subject1);
            } else {
                ctc = _contentService.createNewContent(getMajor(ctx1), ctx1.useVersionedData(),
                        ctx1.getVersionHistory(), subject1);

                // Only new content takes the context's security parent, which may be null; update
                // commands get no security id here.
                ctc.setSecurityId(ctx1.getSecurityId());
            }

            // Both branches add the content to the context's view.
            ctc.addToView(ctx1.getViewId());

            // This gives the new-content command its data. For updates, it sets the same store
            // data that was already passed when the update command was created.
            ctc.setContentData(dataStore.getContentData());
            
            // A given ContentContext applies its external id and input template only where they
            // are non-null. When a context is given, the previous version's template is not
            // copied, even if the context names no template.
            if (contentContext != null) {
                applyContentContext(ctc,
                        (ContentContext) contentContext,
                        subject1);
            } else if (dataStore.getPreviousVersion() != null) {
                // The previous version is read with the data filter, and its template reference is
                // written into a StdContentData built from the command's current data. That data
                // object then replaces the command's data.
                ContentTransfer previousVersion = _contentService.getContent(dataStore.getPreviousVersion(), StdContentTransferFilter.DATA_FILTER, subject1);
                StdContentData stdContentData = new StdContentData(ctc.getContentData());
                stdContentData.setContentReference(INPUT_TEMPLATE_GROUP, INPUT_TEMPLATE_COMPONENT, previousVersion.getContentData().getContentReference(INPUT_TEMPLATE_GROUP, INPUT_TEMPLATE_COMPONENT));
                ctc.setContentData(stdContentData);
            }

            // The commit is fetched with _nothingFilter because only the status and the committed
            // real id are used.
            ContentTransfer ct = _contentService.commit(ctc, _nothingFilter, subject1);
            if (StatusCode.isOk(ct.getStatusCode())) {
                return ct.getRealContentId();
            } else {
                throw new CMSServerException(ct.getStatusCode());
            }
        } else {
            throw new IllegalArgumentException("Expected data store to be a "
                    + "ContentTransferCommand, but got " +
                    (committableDataStore != null ? committableDataStore.getClass().getName() : "null"));
        }
    }

    /**
     * Create an unpersisted DataStore, whose corresponding Content will be created upon
     * commitDataStore()
     */
    @Override
    public Object createDataStore(Object storageContext, Object caller)
            throws Exception {
        // The store is built with a null id, whereas getCommittableDataStore builds it from a real
        // id.
        WritableDataStore dataStore = new WritableDataStore(null);
        ContentServiceContext ctx = getContext(storageContext);

        // Without a security parent in the context, no security id is set on the store.
        if (ctx.getSecurityId() != null) {
            dataStore.setSecurityId(ctx.getSecurityId());
        }

        return dataStore;
    }

    @Override
    public ModelStoreGrouped getModelStore(Object dataStore) {
        if (dataStore instanceof WritableDataStore) {
            return getModelStore(((WritableDataStore) dataStore).getContentData());
        } else if (dataStore instanceof ContentDataRead) {
            return getModelStore((ContentDataRead) dataStore);
        } else {
            throw new IllegalArgumentException("Expected a ContentDataRead or "
                    + "ContentTransferCommand, but got "
                    + (dataStore != null ? dataStore.getClass().getName() : "null"));
        }
    }

    private ModelStoreGrouped getModelStore(ContentDataRead dataStore) {
        // Each call creates a new ModelStoreInServiceContent rooted at the empty group, so its
        // cached attribute and group names are not shared between calls.
        return new ModelStoreInServiceContent(_domain, dataStore, "");
    }

    private ContentServiceContext getContext(Object storageContext) {
        // Null selects the default context; any object that is not a ContentServiceContext is
        // rejected.
        if (storageContext == null) {
            return _defaultContext;
        } else if (storageContext instanceof ContentServiceContext) {
            return (ContentServiceContext) storageContext;
        } else {
            throw new IllegalArgumentException("Expected a ContentServiceContext, but got " +
                    (storageContext != null ? storageContext.getClass().getName() : "null"));
        }
    }

    /**
     * The major id is looked up by name on first use and cached in the context. A major that
     * doesn't exist therefore fails only when new content is first committed with that context.
     */
    private int getMajor(ContentServiceContext ctx) {
        return ctx.getMajor(_contentRepository);
    }

    public ContentServiceContext getDefaultContext() {
        return _defaultContext;
    }

    @Override
    public Object getDefaultStorageContext() {
        return getDefaultContext();
    }

    private CMSubject getSubject(Object caller) {
        // A null caller is allowed and passed on to the content service as a null subject.
        if (caller != null && !(caller instanceof CMSubject)) {
            throw new IllegalArgumentException("Expected a CMSubject, but got " + caller.getClass().getName());
        }

        return (CMSubject) caller;
    }

    /**
     * The external id is set first, then the input template is resolved and applied; the
     * applicator skips a null template name.
     */
    private void applyContentContext(ContentTransferCommand contentTransferCommand, ContentContext contentContext, CMSubject subject) throws CMSSecurityException {
        ContentContext serviceContentContext = contentContext;
        setExternalIdFromContentContext(contentTransferCommand, serviceContentContext);
        _inputTemplateApplicator.setInputTemplate(contentTransferCommand, serviceContentContext.getInputTemplate(), subject);
    }

    private void setExternalIdFromContentContext(ContentTransferCommand contentTransferCommand, ContentContext serviceContentContext) {
        String externalId = serviceContentContext.getExternalId();
        if (externalId != null) {
            contentTransferCommand.setExternalId(externalId);
        }
    }
}
