package com.dorvavia.cm.adapter;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;

/**
 * Maps ids from an external system to alias contents in the alias major. An alias and its adapter
 * content id share the same minor, and only the major differs.
 */
public class AspectUtil {

    public static final String MAIN_CONTENT_NAME = "mainContent";

    public static final String DELETED_STATE = "DELETED";

    public static final String DELETED_NAME = "deleted";

    public static final String ASPECT_GROUP = "p.AspectContent";

    private final ContentService _contentService;

    private final int _adapterMajor;
    
    private final String _extIdPrefix;

    private final int _aliasMajor;
    
    private final SecurityIdProvider _securityIdProvider;

    // -- Constructors

    public AspectUtil(ContentService contentService, SecurityIdProvider securityIdProvider, 
            int aliasMajor, int adapterMajor) {
        this._contentService = contentService;
        this._securityIdProvider = securityIdProvider;
        this._aliasMajor = aliasMajor;
        this._adapterMajor = adapterMajor;
        // For example, adapter major 17 gives "_p.extId:17:". aliasExternalId builds the same
        // string.
        this._extIdPrefix = String.format("_p.extId:%d:", _adapterMajor);
    }

    // -- Methods

    /**
     * Returns the ContentId that is stored in the ContentRepository, connected to 
     * an id from an external repository.
     * Entries will be deleted from the repository when {@link #unregister(String)} is called.
     * 
     * @param id
     *            the id in the external repository.
     * @return the content id, or null if the id is unknown.
     * @throws CMSServerException if a CMS error occurs.
     * @throws CMSSecurityException if user lacks read permission for alias content.
     */
    public ContentId lookup(String id) throws CMSServerException, CMSSecurityException {
        ContentTransfer aliasContent = getAliasContent(id);
        if (aliasContent == null || isDeleted(aliasContent)) {
            return null;
        }
        // Returns the adapter-major id, not the alias id, by reusing the alias minor.
        return new StdContentId(_adapterMajor, aliasContent.getRealContentId().getMinor());
    }

    /**
     * Returns the ContentId for the alias content with the given id from the native module.
     * @param id
     *            the id in the native module.
     * @return the alias content id, or null if the id is unknown or deleted.
     * @throws CMSServerException
     *             if a CMS error occurs.
     * @throws CMSSecurityException
     *             if reading the alias content is not permitted.
     */
    public ContentId lookupAlias(String id) throws CMSServerException,
            CMSSecurityException {
        ContentTransfer aliasContent = getAliasContent(id);
        if (aliasContent == null || isDeleted(aliasContent)) {
            return null;
        }

        return aliasContent.getRealContentId().getContentId();
    }

    public static String aliasExternalId(int adapterMajor, String adapterId) {
        return "_p.extId:" + adapterMajor + ":" + adapterId;
    }

    /**
     * Returns an id from the external system for a given ContentId in the Dorvavia content
     * repository.
     * 
     * @param cid
     *            an ContentId in the Dorvavia content repository.
     * @return the id used by the external system, or null if the id is not known.
     * @throws CMSServerException
     *             if a CMS error occurs.
     * @throws CMSSecurityException
     *             if reading the alias content is not permitted.
     */
    public String lookup(ContentId cid) throws CMSServerException,
            CMSSecurityException {
        // The caller's minor is reused in the alias major to find the alias.
        ContentId id = new StdContentId(_aliasMajor, cid.getMinor());
        ContentTransfer aliasContent = getAliasContent(id);
        if (aliasContent == null || isDeleted(aliasContent)) {
            return null;
        }

        String externalId = aliasContent.getContentInfo().getExternalId();

        if (externalId == null) {
            return null;
        }
        
        // Assumes the stored external id begins with this adapter's prefix, and strips it by
        // length only.
        return externalId.substring(_extIdPrefix.length());
    }

    /**
     * 
     * Creates content for an item in an external ContentManagement System, and sets an
     * external id on the content created.
     * 
     * When the aspect is no longer needed, unregister must be called with the same id.
     * 
     * @param nativeId
     *            the external id of the content in the external ContentManagementSystem
     * @return the id of the new Dorvavia content created.
     * @throws CMSServerException
     *             if an unexpected error occurs.
     * @throws CMSSecurityException
     *             if the alias content may not be accessed.
     * @throws CMSConflictException
     *             if the alias content could not be committed due to a conflict.
     */
    public ContentId create(String nativeId) throws CMSServerException, CMSSecurityException,
            CMSConflictException {
        ContentTransfer aliasContent;
        ContentTransferCommand update;
        try {
            aliasContent = getAliasContent(nativeId);
            // Only a deleted alias is revived in place. In every other case a new alias with this
            // external id is created.
            if (aliasContent == null || !isDeleted(aliasContent)) {
                // Create alias content.
                update = _contentService.createNewContent(
                        _aliasMajor, true, 0, StdCMSubject.NOBODY_CALLER);

                update.setExternalId(_extIdPrefix + nativeId);
                update.setSecurityId(_securityIdProvider.getDefaultSecurityId());

                addToViews(update);

                ContentId aliasContentId = null;
                // Without a pre-allocated id, commit first to obtain one.
                if (update.getPreAllocatedId() == null) {

                    // ALL_FILTER returns the data needed to build the follow-up update command. A
                    // status other than 20000, or no result, throws, using 50000 when there is no
                    // status.
                    aliasContent = _contentService.commit(update,
                            StdContentTransferFilter.ALL_FILTER,
                            StdCMSubject.NOBODY_CALLER);
                    if (aliasContent == null
                            || aliasContent.getStatusCode() != 20000) {
                        throw new CMSServerException(aliasContent != null ? aliasContent.getStatusCode()
                                : 50000,
                                "Could not create alias");
                    }

                    aliasContentId = aliasContent.getRealContentId().getContentId();
                    update = _contentService.createContentTransferUpdateCommand(
                            aliasContent.getRealContentId(), aliasContent.getContentData(),
                            true, StdCMSubject.NOBODY_CALLER);
                } else {
                    aliasContentId = update.getPreAllocatedId().getContentId();
                }

                // The main content reference needs the alias id, which is why it is set in a
                // second commit.
                addMainContentReference(update, aliasContentId);

                aliasContent = _contentService.commit(update,
                        StdContentTransferFilter.NOTHING_FILTER,
                        StdCMSubject.NOBODY_CALLER);

                if (aliasContent == null
                        || aliasContent.getStatusCode() != 20000) {
                    throw new CMSServerException(aliasContent != null ? aliasContent.getStatusCode()
                            : 50000,
                            "Could not add reference to main content aspect");
                }
            } else {
                // Undelete keeps the existing minor, so the same adapter content id comes back.
                undelete(aliasContent);
            }
        } catch (CMSNotFoundException e) {
            // This is internal error, we just created the objects.
            throw new CMSServerException(50000, e);
        }

        // In both branches aliasContent now holds the alias whose minor the adapter id reuses.
        return new StdContentId(_adapterMajor, aliasContent.getRealContentId().getMinor());
    }

    /**
     * The reference points at the adapter-major id with the alias minor.
     */
    private void addMainContentReference(ContentTransferCommand update, ContentId aliasContentId)
            throws CMSSecurityException, CMSNotFoundException, CMSConflictException {
        ContentData cd = update.copyContentData();
        addToViews(update);

        ContentId ref = new StdContentId(_adapterMajor, aliasContentId.getMinor());
        
        cd.setContentReference(ASPECT_GROUP, MAIN_CONTENT_NAME, ref);
        update.setContentData(cd);
    }

    public ContentId contentIdFor(String id) throws CMSServerException, CMSSecurityException {
        // A conflict means the alias was created concurrently; look it up again.
        ContentId registered = lookup(id);
        if (registered == null) {
            try {
                registered = create(id);
            } catch (CMSConflictException e) {
                // Retries the whole lookup-or-create path; there is no limit on the number of
                // retries.
                registered = contentIdFor(id);
            }
        }
        return registered;
    }

    /**
     * Returns the alias-major id. After creating the alias it looks it up again, because create
     * returns the adapter-major id.
     */
    public ContentId aliasIdFor(String id) throws CMSServerException, CMSSecurityException {
        // A conflict means the alias was created concurrently; look it up again.
        ContentId registered = lookupAlias(id);
        if (registered == null) {
            try {
                create(id);
                registered = aliasIdFor(id);
            } catch (CMSConflictException e) {
                registered = aliasIdFor(id);
            }
        }
        return registered;
    }

    /**
     * 
     * Removes the association between a content in the Dorvavia content repository and an id
     * in an external system. The content is marked as deleted.
     * 
     * A new id may be added by calling create with the same id given.
     * 
     * @param nativeId
     *            an external id.
     * @throws CMSServerException
     *             if a CMS error occurs.
     * @throws CMSSecurityException
     *             if the alias content may not be accessed.
     */
    public void unregister(String nativeId) throws CMSServerException, CMSSecurityException,
            CMSConflictException {

        // An unknown id is ignored. A repeated call rewrites the deleted state.
        ContentTransfer aliasContent = getAliasContent(nativeId);
        if (aliasContent != null) {
            try {
                delete(aliasContent);
            } catch (CMSNotFoundException e) {
                // ignored, it's already deleted.
            }
        }
    }

    private boolean isDeleted(ContentTransfer aliasContent) throws CMSServerException,
            CMSSecurityException {
        // Only the p.Content.state component decides whether an alias is deleted. The aspect
        // "deleted" flag is written but never read here.
        String deletedState = aliasContent.getContentData().getComponent("p.Content.state",
                "state");
        return DELETED_STATE.equals(deletedState);
    }

    private void delete(ContentTransfer aliasContent) throws CMSServerException,
            CMSSecurityException, CMSNotFoundException, CMSConflictException {
        setDeleteState(aliasContent, DELETED_STATE);
    }

    private void undelete(ContentTransfer aliasContent) throws CMSServerException,
            CMSSecurityException, CMSNotFoundException, CMSConflictException {
        setDeleteState(aliasContent, null);
    }

    /**
     * A null state means undelete and writes "false" to the aspect flag. Any other value writes
     * "true".
     */
    private void setDeleteState(ContentTransfer aliasContent, String deleted)
            throws CMSServerException, CMSSecurityException, CMSNotFoundException,
            CMSConflictException {
        StdContentData stdContentData = new StdContentData();
        stdContentData.setComponent("p.Content.state", "state", deleted);
        stdContentData.setComponent(ASPECT_GROUP, DELETED_NAME, deleted
                == null ? String.valueOf(false)
                : String.valueOf(true));

        ContentTransferCommand updateCommand = _contentService.createContentTransferUpdateCommand(
                aliasContent.getRealContentId(), stdContentData, true, StdCMSubject.NOBODY_CALLER);

        addToViews(updateCommand);
        ContentTransfer commit = _contentService.commit(updateCommand,
                StdContentTransferFilter.NOTHING_FILTER, StdCMSubject.NOBODY_CALLER);

        if (commit == null || commit.getStatusCode() != 20000) {
            throw new CMSServerException(commit != null ? commit.getStatusCode()
                    : 50000,
                    "Could not update alias");
        }
    }

    private ContentTransfer getAliasContent(String id) throws CMSSecurityException {
        // Returns null, through the overload, when the prefixed external id is not registered.
        ContentId aliasId = _contentService.translateExternalId(_extIdPrefix + id, StdCMSubject.NOBODY_CALLER);
        return getAliasContent(aliasId);
    }

    private ContentTransfer getAliasContent(ContentId id) throws CMSSecurityException
    {
        if (id != null) {
            ContentTransfer aliasContent = _contentService.getContent(id, 0, -1L,
                    StdContentTransferFilter.INFO_FILTER.and(StdContentTransferFilter.DATA_FILTER),
                    StdCMSubject.NOBODY_CALLER);

            // Any status other than 20000 is treated like an unknown id, and the method returns
            // null.
            if ((aliasContent != null) && (aliasContent.getStatusCode() == 20000)) {
                return aliasContent;
            } 
        }

        return null;
    }

    private void addToViews(ContentTransferCommand aliasContent) {
        // Main view and main public view.
        aliasContent.addToView(0);
        aliasContent.addToView(1);
    }

    /**
     * The inverse of lookup's mapping. It throws IllegalArgumentException for ids from any other
     * major.
     */
    public ContentId aspectContentId(ContentId id) {
        if (id.getMajor() != _adapterMajor) {
            throw new IllegalArgumentException(
                    "Can't get aspect content ID for content not belonging to major "
                            + _adapterMajor);
        }

        return new StdContentId(_aliasMajor, id.getMinor());
    }

    public int getAdapterMajor() {
        return _adapterMajor;
    }
}
