/*
 * Serves CMS content reads from an external repository reached through ContentRepositoryAdapter,
 * while every create, update, commit and remove call throws CMSServerException with code 50000. A
 * read builds a fresh adapter context for the caller and asks the adapter for the content.
 * createContentTransfer then turns the result into content info, version info and content data. A
 * missing item becomes a transfer with status 40400 and no parts. Content data is filled by
 * writing the adapted data tree into a model store through one PojoStoreUtilImpl shared by all
 * calls, then given the default input template reference. History and external-id lookups also
 * build a new context per call.
 */
package com.dorvavia.cm.adapter;

import com.dorvavia.model.ModelDomainWithCaller;
import com.dorvavia.model.pojo.impl.PojoStoreUtilImpl;
import com.dorvavia.model.storage.ModelStoreInServiceContent;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.service.cm.standard.content.StdContentHistory;
import com.dorvavia.service.cm.standard.content.StdContentInfo;
import com.dorvavia.service.cm.standard.content.StdContentTransfer;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;
import com.dorvavia.service.cm.standard.content.StdVersionInfo;

import java.util.List;

/**
 * An implementation of a CMS Content Service, that uses an adapter to a
 * non-dorvavia content respository to fetch content.
 */
public class ContentServiceAdapting implements ContentService {

    private final ContentRepositoryAdapter _contentRepositoryAdapter;
    /**
     * Created once in the constructor and reused by every content-data conversion of this service.
     */
    private final PojoStoreUtilImpl<AdapterContext> _storeUtil;
    private final AdapterContextFactory _adapterContextFactory;
    /**
     * Supplies the template reference written into every converted content data.
     */
    private final InputTemplateProvider _inputTemplateProvider;
    /**
     * Only getContentHistory uses this, through createContentInfo, to fill the security slot of
     * the history's content info.
     */
    private final SecurityIdProvider _securityIdProvider;

    public ContentServiceAdapting(
            ContentRepositoryAdapter contentRepositoryAdapter,
            AdapterContextFactory adapterContextFactory,
            InputTemplateProvider inputTemplateProvider,
            SecurityIdProvider securityIdProvider) {
        this._contentRepositoryAdapter = contentRepositoryAdapter;
        this._adapterContextFactory = adapterContextFactory;
        this._inputTemplateProvider = inputTemplateProvider;
        this._securityIdProvider = securityIdProvider;

        this._storeUtil = new PojoStoreUtilImpl<AdapterContext>();
    }

    /**
     * Creating content is not offered here; the call always fails with code 50000, as do commit
     * and both remove methods below.
     */
    public ContentTransferCommand createNewContent(int major,
            boolean versionedData, int maxVersionInfoHistoryHint,
            CMSubject caller) throws CMSServerException,
            CMSSecurityException, CMSNotFoundException, CMSConflictException {
        throw new CMSServerException(
                50000, "Unsupported operation");
    }

    public ContentTransferCommand createContentTransferUpdateCommand(
            RealContentId latestCommitedId,
            ContentDataRead contentDataRead, boolean updateSuppliedContentData,
            CMSubject caller) throws CMSServerException,
            CMSSecurityException, CMSNotFoundException, CMSConflictException {
        throw new CMSServerException(
                50000, "Unsupported operation");
    }

    public ContentTransferFilter createContentTransferFilter(
            boolean includeContentInfo, boolean includeVersionInfo,
            boolean includeContentData) throws CMSServerException {
        // The filter only records the three include flags.
        return new StdContentTransferFilter(includeContentInfo,
                includeVersionInfo, includeContentData);
    }

    public ContentTransfer getContent(ContentId contentId, int searchId,
            long viewTime, ContentTransferFilter contentTransferFilter,
            CMSubject caller) throws CMSServerException, CMSSecurityException {
        // Only viewTime -1 proceeds; a call with viewTime 0 or any real timestamp returns the
        // not-found transfer, with a null id, before any context is created.
        if (viewTime != -1) {
            return notFoundResult(null);
        }
        
        // The adapter receives an id built from the major and minor parts alone, whatever concrete
        // id type was passed in.
        ContentId clean = new StdContentId(contentId.getMajor(), contentId.getMinor());

        // The same context is used for the adapter call and then for converting its result.
        AdapterContextImpl context = _adapterContextFactory
                .newAdapterContext(caller);

        AdaptedContent content = _contentRepositoryAdapter
                .getContentLatestVersion(context, clean, caller);

        // The adapter signals an unknown id by returning null, which maps to a not-found transfer
        // without an id because no version was resolved.
        if (content == null) {
            return notFoundResult(null);
        }

        return createContentTransfer(context, content, caller);
    }

    public ContentTransfer getContent(RealContentId contentId,
            ContentTransferFilter contentTransferFilter,
            CMSubject caller) throws CMSServerException, CMSSecurityException {
        // Unlike the ContentId overload there is no viewTime check and the id reaches the adapter
        // unchanged; a null answer yields a not-found transfer that carries this id.
        AdapterContextImpl context = _adapterContextFactory.newAdapterContext(caller);

        AdaptedContent content = _contentRepositoryAdapter.getContent(context, contentId,
                caller);

        if (content == null) {
            return notFoundResult(contentId);
        }

        return createContentTransfer(context, content, caller);
    }
    
    /**
     * Converts one adapted item into a transfer. The item's own RealContentId becomes both the
     * transfer id and the version info id, and its metadata feeds the content info. Its data tree
     * is converted last, so a not-found there discards the info already built.
     */
    ContentTransfer createContentTransfer(AdapterContext context, AdaptedContent content, CMSubject caller)
        throws CMSServerException, CMSSecurityException {
        RealContentId contentId = content.getRealContentId();

        ContentMetadata metadata = content.getContentMetadata();

        RealContentId latestVersion = metadata.getLatestVersion();
        
        // When the metadata names no latest version the item's own id is used, so an item with id
        // X and no latest version reports X as its latest version.
        ContentInfo contentInfo = new StdContentInfo(new StdContentId(contentId),
                metadata.isVersioned(),
                null,
                null,
                metadata.getCreationTime(),
                null,
                context.getContentAdapter().aspectContentId(contentId.getContentId()),
                latestVersion != null ? latestVersion : contentId);

        VersionMetadata versionMetdata = content.getVersionMetadata();
        
        // The long commit id is cast to int for the version number, and the adapter's version
        // metadata supplies the modification time.
        VersionInfo versionInfo = new StdVersionInfo(contentId,
                (int) contentId.getCommitId(),
                versionMetdata.getModificationTime(), null, null);

        ContentData contentData;

        try {
            contentData = contentDataWithAdaptedContent(context, contentId, content, caller);
        } catch (CMSNotFoundException e) {
            // A not-found while storing the data yields a not-found transfer.
            return notFoundResult(contentId);
        } catch (CMSConflictException e) {
            // A conflict while building the data is rethrown as service-unavailable with code
            // 40920 and the original as cause, since this method does not declare
            // CMSConflictException.
            throw new CMSServiceUnavailableException(
                    40920, "Can't create aspect content", e);
        }

        // The status code comes from the adapted item itself rather than a fixed value.
        return new StdContentTransfer(contentId, contentInfo, versionInfo, contentData,
                content.getStatusCode());
    }

    private ContentData contentDataWithAdaptedContent(AdapterContext context,
            RealContentId contentId, AdaptedContent content,
            CMSubject caller) throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException {
        ContentData contentData = new StdContentData(contentId);

        // The cast requires the context's model domain to be a ModelDomainWithCaller; any other
        // type fails with ClassCastException.
        ModelDomainWithCaller domain = (ModelDomainWithCaller) context
                .getModelDomain();

        // The caller is filled in only when the domain has none, so a caller already on the domain
        // is never replaced; this must happen before the tree is stored.
        if (domain.getCaller() == null) {
            domain.setCaller(caller);
        }

        ModelStoreInServiceContent store = new ModelStoreInServiceContent(
                domain, contentData, "");

        // Writes the adapted data tree into contentData through the store, passing the context
        // along to the utility.
        _storeUtil.storeTree(content.getContentData(), store, domain, context);

        // Set after the tree is stored, on every conversion; the first call may trigger the
        // provider's one-time external-id lookup.
        contentData.setContentReference("dorvavia.Content", "inputTemplateId",
                _inputTemplateProvider.getDefaultInputTemplateId());

        return contentData;
    }

    /**
     * Not-found transfers carry only the id, which may be null, and status 40400; info, version
     * and data are all null.
     */
    private StdContentTransfer notFoundResult(RealContentId contentId) {
        return new StdContentTransfer(contentId, null, null, null,
                40400);
    }
    
    public ContentTransfer commit(ContentTransferCommand commit,
            ContentTransferFilter contentTransferFilter,
            CMSubject caller) throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException {
        throw new CMSServerException(
                50000, "Unsupported operation");
    }

    public RealContentId[] removeContent(ContentId contentId,
            CMSubject caller) throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException {
        throw new CMSServerException(
                50000, "Unsupported operation");
    }


    public void removeContentVersion(RealContentId rid, CMSubject caller)
            throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException {
        throw new CMSServerException(
                50000, "Unsupported operation");
    }

    public ContentId translateExternalId(String externalId, CMSubject caller)
            throws CMSServerException, CMSSecurityException {
        AdapterContextImpl context = _adapterContextFactory.newAdapterContext(caller);

        // The context's AspectUtil first maps the external string to a content id, then turns that
        // id into its aspect id, the same form createContentTransfer puts into its content info.
        AspectUtil contentAdapter = context.getContentAdapter();
        
        return contentAdapter.aspectContentId(contentAdapter.contentIdFor(externalId));
    }

    public ContentHistory getContentHistory(ContentId contentId, CMSubject caller)
            throws CMSServerException, CMSSecurityException {
        AdapterContextImpl context = _adapterContextFactory.newAdapterContext(caller);

        VersionHistory history;

        try {
            history = _contentRepositoryAdapter.getVersionHistory(context, contentId, caller);
        } finally {
            // The context is cleaned up even if the adapter throws, and before the history is
            // converted, so the conversion below relies only on the returned objects.
            context.cleanUp();
        }

        // Versions are converted in list order; an empty list gives an empty array, and
        // VersionHistory starts with an empty list when none is set.
        List<VersionMetadata> versionsToAdapt = history.getVersions();

        VersionInfo[] versions = new VersionInfo[versionsToAdapt.size()];

        for (int i = 0; i < versions.length; i++) {
            versions[i] = createVersionInfo(versionsToAdapt.get(i));
        }

        // The content info uses the requested id as given rather than a resolved version.
        return new StdContentHistory(createContentInfo(contentId, history.getContentMetadata()), versions);
    }

    private StdContentInfo createContentInfo(ContentId contentId,
            ContentMetadata contentMetadata) throws CMSServerException, CMSSecurityException {
        // The default security id may be looked up remotely on first use and is then cached by
        // SecurityIdProvider.
        return new StdContentInfo(contentId, contentMetadata.isVersioned(),
                null, null, contentMetadata.getCreationTime(), null, _securityIdProvider
                        .getDefaultSecurityId(), contentMetadata.getLatestVersion());
    }

    private StdVersionInfo createVersionInfo(VersionMetadata versionMetadata) {
        // The version's own id serves as the version id and, cast to int, as its number.
        return new StdVersionInfo(versionMetadata.getThisVersion(),
                (int) versionMetadata.getThisVersion().getCommitId(), versionMetadata.getModificationTime(), null, null);
    }
}
