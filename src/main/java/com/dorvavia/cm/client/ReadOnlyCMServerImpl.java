/*
 * Serves read-only content-management lookups. It turns client ids into service ids, calls the
 * repository's major, content and lock services, and converts the results back to client types.
 * Ids first pass through ensureMajorMinor, which translates external ids and rejects negative
 * parts; symbolic versions are then resolved by translateSymbolicContentIdInternal, and content is
 * fetched, status-checked and wrapped by createContentImpl. getContent runs the configured content
 * filters on top of getContentUnfiltered. Content and lock service calls run as the CMSubject
 * derived from the current caller, and service exceptions are mapped by CMExceptionHandler into
 * finder, permission-denied or runtime exceptions.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.BranchInfo;
import com.dorvavia.cm.ContentHistory;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentInfo;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.TagContentId;
import com.dorvavia.cm.TagInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.WorkflowInfo;
import com.dorvavia.cm.client.filter.ContentFilter;
import com.dorvavia.cm.client.filter.ContentListFilterChain;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.common.lang.DisposableThreadLocal;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.content.MajorService;
import com.dorvavia.service.cm.api.lock.LockService;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;
import com.dorvavia.user.server.Caller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * If a subclass also implements CMServer, the constructor hands that object to the wrapper factory
 * directly instead of a proxy.
 */
class ReadOnlyCMServerImpl implements ReadOnlyCMServer
{

    private final CMExceptionHandler _exceptionHandler = new CMExceptionHandler();
    private final CMObjectConverter _objectConverter = new CMObjectConverter();
    
    /**
     * Holds the caller given to setCurrentCaller; getCurrentCaller reports a null stored value as
     * NOBODY_CALLER, and getCurrentCMSubject converts whatever is stored on each service call.
     */
    private final DisposableThreadLocal _currentCaller = new DisposableThreadLocal();

    /**
     * Wraps every content built by createContentImpl, so callers receive the factory's wrapper
     * rather than the raw read implementation.
     */
    private final ContentWrapperFactory _wrapperFactory;

    final MajorService _majorService;
    private final ContentService _contentService;
    private final LockService _lockService;
    private final ContentRepository _contentRepository;
    
    /**
     * getContentListFilterChain locks on this chain and hands out clones, so the instance itself
     * is never returned.
     */
    private final ContentListFilterChain _contentListFilterChain;
    
    /**
     * ContentFilter instances that getContent applies in iteration order, each of which must
     * accept the content; getContentUnfiltered ignores them.
     */
    private final Collection _contentFilters;

    /**
     * View used when a symbolic id asks for version -6 or -2; the default-stage version always
     * uses view 1 and -8 uses view 0.
     */
    private final int _defaultView;

    public ReadOnlyCMServerImpl(ContentRepository contentRepository, 
            ContentListFilterChain contentListFilterChain, Collection contentFilters, 
            int defaultView)
    {
        // The filter collection is stored as given, and every service is fetched from the
        // repository once here.
        _contentFilters = contentFilters;
        _defaultView = defaultView;

        _contentRepository = contentRepository;
        _majorService = contentRepository.getMajorService();
        _contentService = contentRepository.getContentService();
        _lockService = contentRepository.getLockService();
        _contentListFilterChain = contentListFilterChain;

        // A CMServer subclass is passed to the factory as itself; otherwise the factory gets a
        // CMServer proxy over this object, built by UnsupportedOperationProxy with the read-only
        // message for operations this class does not implement.
        _wrapperFactory = new ContentWrapperFactory(this instanceof CMServer ? (CMServer) this :
            (CMServer) UnsupportedOperationProxy.newInstance(CMServer.class, this, "Operation not supported in read-only mode"));
    }

    /*
     * Creates an instance without a backing repository.
     */
    ReadOnlyCMServerImpl()
    {
        // Every collaborator is null here, so methods that reach a service, the filters or the
        // wrapper factory need the other constructor; the caller accessors and tag-name mappings
        // use none of them.
        _contentFilters = null;
        _defaultView = 0;

        _contentRepository = null;
        _majorService = null;
        _contentService = null;
        _lockService = null;
        _contentListFilterChain = null;
        _wrapperFactory = null;
    }

    public void setCurrentCaller(Caller caller)
    {
        // Null is normalised to NOBODY_CALLER before it is stored.
        if (caller == null) {
            caller = Caller.NOBODY_CALLER;
        }

        _currentCaller.set(caller);
    }

    public Caller getCurrentCaller()
    {
        // A null stored value falls back to NOBODY_CALLER, so getCurrentCMSubject always has a
        // caller to convert.
        Caller caller = (Caller) _currentCaller.get();

        // TODO: Consider NOBODY_SESSION not nobody caller
        return (caller != null ? caller : Caller.NOBODY_CALLER);
    }

    public int getMajorByName(String name) throws CMException
    {
        // A null result becomes a finder exception naming the requested name; otherwise only the
        // numeric id is returned.
        MajorInfo serviceMajorInfo = _majorService.getMajorByName(name);

        ensureContentNotNull("No major with name " + name + " found",
                serviceMajorInfo);

        return serviceMajorInfo.getId();
    }

    /* (non-Javadoc)
	 * @see com.dorvavia.cm.client.CMServer#getMajorInfo(int)
	 */
    public com.dorvavia.cm.MajorInfo getMajorInfo(int major)
        throws ContentOperationFailedException, CMRuntimeException
    {
        MajorInfo serviceMajorInfo = _majorService.getMajorInfo(major);
    
        ensureContentNotNull("Major " + major + " not found", serviceMajorInfo);
        
        // Converts the service MajorInfo into the client MajorInfo type of the same simple name.
        return _objectConverter.convertMajorInfo(serviceMajorInfo);
    }

    
    public com.dorvavia.cm.MajorInfo[] getHandledMajors() throws CMRuntimeException
    {
        // Converted one-to-one in the same order; an empty service array yields an empty result.
        MajorInfo[] serviceMajorInfos = _majorService.getHandledMajors();
        int length = serviceMajorInfos.length;
        com.dorvavia.cm.MajorInfo[] majorInfos = new com.dorvavia.cm.MajorInfo[length];
        
        for(int i=0; i<length; i++) {
            majorInfos[i] = _objectConverter.convertMajorInfo(serviceMajorInfos[i]);
        }
        
        return majorInfos;
    }

    public ContentHistory getContentHistory(ContentId contentId)
        throws ContentOperationFailedException, CMExceptionHandler.PermissionDeniedException
    {
        try {       
            // External ids are translated first, and ids with a negative major or minor are
            // rejected before the service is asked.
            contentId = ensureMajorMinor(contentId);
            
            com.dorvavia.service.cm.api.content.ContentHistory history =
                _contentService.getContentHistory(
                _objectConverter.convertContentId(contentId), getCurrentCMSubject());
            
            // A null history means not found; only CMSSecurityException is remapped in this
            // method, and other exceptions propagate as thrown.
            ensureContentNotNull("Content with id: '" + contentId + "' not found.", history);
            
            return _objectConverter.convertContentHistory(history);
        } catch (CMSSecurityException cmse) {
            throw _exceptionHandler.createPermissionDeniedException(cmse);
        }
    }
    
    public VersionedContentId findContentIdByExternalId(ExternalContentId externalId) 
            throws ContentOperationFailedException, CMExceptionHandler.PermissionDeniedException
    {
        try {
            // A null translation means no content has this external id; the method then returns
            // null, which ensureMajorMinor turns into a finder exception.
            com.dorvavia.service.cm.api.ContentId translateExternalId = 
                    _contentService.translateExternalId(externalId.getExternalId(), getCurrentCMSubject());
            
            if (translateExternalId == null) {
                return null;
            }
            
            // A major of -1 on the external id accepts any major; otherwise the majors must match,
            // so external major 5 translated to major 7 throws.
            if (externalId.getMajor() != -1 && externalId.getMajor() != translateExternalId.getMajor()) {
                throw _exceptionHandler.createFinderException("External id has wrong major");    
            }

            ContentId id = _objectConverter.convertContentId(translateExternalId);
            
            // The version carried by the external id is kept on the resolved id.
            return new VersionedContentId(id, externalId.getVersion());
        } catch (CMSSecurityException cmse) {
            throw _exceptionHandler.createPermissionDeniedException(cmse);
        }
    }

    /**
     * <p>Returns a copy of the content list filter chain for this CMServer
     * instance.</p>
     */
    public ContentListFilterChain getContentListFilterChain()
    {
        // Locking on the chain keeps the clone from being taken while other code holding the same
        // lock changes it; callers may change their copy freely.
        synchronized(_contentListFilterChain) {
            return (ContentListFilterChain) _contentListFilterChain.clone();
        }
    }

    // Implementation for ReadOnlyCMServer

    /* (non-Javadoc)
	 * @see com.dorvavia.cm.client.CMServer#contentExists(com.dorvavia.cm.ContentId)
	 */
    public boolean contentExists(ContentId contentId)
    throws CMException
    {
        // A null id reports false without contacting the service.
        if (contentId == null) {
            return false;
        }

        try {
            // Existence is tested through the filtered getContent, so a
            // ContentOperationFailedException, including a filter rejection, reports false; other
            // CMException types propagate.
            getContent(contentId);
            return true;
        } catch (ContentOperationFailedException e) {
            return false;
        }
    }

    public ContentRead getContent(ContentId contentId)	throws CMException
    {
        // Resolution, the permission check and wrapping all happen in getContentUnfiltered, so the
        // filters only see content that has already loaded.
        ContentRead content = getContentUnfiltered(contentId);
        
        Iterator i = _contentFilters.iterator();
        
        // The first filter that rejects ends the loop with a finder exception naming that filter;
        // an empty filter collection accepts everything.
        while (i.hasNext()) {
            ContentFilter filter = (ContentFilter) i.next();
            
            if (!filter.accept(this, content)) {
                throw _exceptionHandler.createFinderException("Content " + contentId +
                        " not accepted by filter " + filter.toString());
            }
        }
    
        return content;
    }

    public VersionedContentId translateSymbolicContentId(ContentId contentId)
        throws ContentOperationFailedException, CMExceptionHandler.PermissionDeniedException
    {
        // true lets a missing symbolic version resolve to -99 instead of failing; see
        // translateSymbolicContentIdInternal.
        return translateSymbolicContentIdInternal(contentId, true);
    }

    public ContentInfo getContentInfo(ContentId contentId)
        throws ContentOperationFailedException, CMExceptionHandler.PermissionDeniedException
    {
        // will throw exception if no such content
        contentId = ensureMajorMinor(contentId);
        // ensureMajorMinor runs before the try, so its exceptions reach the caller unchanged; view
        // 0 with INFO_FILTER fetches only the info, and a bad status from getContentTransfer
        // becomes a finder exception.
        try {
            ContentTransfer content = getContentTransfer(
                    _objectConverter.convertContentId(contentId), 0,
                    StdContentTransferFilter.INFO_FILTER);

            return _objectConverter.convertContentInfo(content.getContentInfo());
        } catch (CMSSecurityException e) {
            throw _exceptionHandler.createPermissionDeniedException(e);
        } catch (CMSNotFoundException e) {
            throw _exceptionHandler.createFinderException(e);
        }
    }

    public LockInfo getLockInfo(ContentId contentId)
        throws CMException
    {
        // Only major and minor go to the lock service; the version of the original id is passed
        // separately to the converter.
        ContentId resolvedId = ensureMajorMinor(contentId).getContentId();
        
        try {
            LockInfo lockInfo = 
                _objectConverter.convertLockInfo(
                    _lockService.getLock(_objectConverter.convertContentId(resolvedId), 
                            getCurrentCMSubject()),
                        contentId.getVersion());
            
            // When there is no lock, content that is not versioned gets a synthesised unversioned
            // lock for its id, while versioned content returns null.
            if (lockInfo == null && !getContentInfo(contentId).isVersionedContent()) {
                if (getContentInfo(contentId).isVersionedContent()) {
                    throw _exceptionHandler.createFinderException("No content found '" +
                            contentId + "'");
                }
                lockInfo = LockInfo.createUnversionedLock(contentId.getContentId());
            }
            
            return lockInfo;
        } catch (CMSSecurityException cmse) {
            // Security failures here become a runtime exception, not the permission-denied
            // exception most other lookups use.
            throw _exceptionHandler.createCMRuntimeException(cmse);
        }
    }

    public ContentRead getContentUnfiltered(ContentId contentId)
        throws ContentOperationFailedException, CMExceptionHandler.PermissionDeniedException,
        CMException
    {
        // With false, only version -6 can fall back to -99, and only for statuses other than 40402
        // and 40410; other missing versions fail.
        VersionedContentId resolvedId = translateSymbolicContentIdInternal(contentId, false);

        try {
            RealContentId serviceId = _objectConverter.convertVersionedContentId(resolvedId);

            // this call loads content info and checks permission
            try {
                ContentTransfer ct = _contentService.getContent(serviceId, StdContentTransferFilter.NOTHING_FILTER, getCurrentCMSubject());
                
                // A non-ok status raises CMSNotFoundException, which the outer catch turns into a
                // finder exception.
                ensureStatusOk(serviceId, ct.getStatusCode());
            }
            catch (CMSServiceUnavailableException e) {
                // Unavailability is remapped to CMSNotFoundException, so it also surfaces as a
                // finder exception through the outer catch.
                throw _exceptionHandler.createCMSNotFoundException(e);
            }

            // Built from the resolved id, not the symbolic id passed in.
            return createContentImpl(serviceId);
        } catch (CMSSecurityException e) {
            throw _exceptionHandler.createPermissionDeniedException(e);
        } catch (CMSNotFoundException e)
        {
            throw _exceptionHandler.createFinderException(e);
        }
    }

    /* (non-Javadoc)
	 * @see com.dorvavia.cm.client.CMServer#getTagIdByName(java.lang.String)
	 */
    public int getTagIdByName(String name)
    {
        // Only two names are known: DEFAULT_STAGE maps to 1 and HEAD to 0, the same tag codes
        // translateSymbolicContentIdInternal accepts; a null name throws NullPointerException.
        if (name.equals("DEFAULT_STAGE")) {
            return 1;
        } else if (name.equals("HEAD")) {
            return 0;
        } else {
            throw new UnsupportedOperationException("Only HEAD and DEFAULT_STAGE are " +
                    "supported at the moment.");
        }
    }

    /* (non-Javadoc)
	 * @see com.dorvavia.cm.client.CMServer#getTagNameById(int)
	 */
    public String getTagNameById(int tagId)
    {
        // Inverse of getTagIdByName; any other id throws.
        if (tagId == 1) {
            return "DEFAULT_STAGE";
        } else if (tagId == 0) {
            return "HEAD";
        } else {
            throw new UnsupportedOperationException("Only HEAD and DEFAULT_STAGE are " +
                    "supported at the moment.");
        }
    }

    public VersionInfo getVersionInfo(VersionedContentId contentId)
    throws CMException
    {
        // Goes through the filtered getContent, so a filter rejection fails here too.
        ContentRead content = getContent(contentId);
        
        return content.getVersionInfo();
    }

    public TagInfo[] getAllTagInfos(ContentId contentId) throws CMException
    {
        // ensureMajorMinor throws for unresolved external ids or negative parts before any service
        // call.
        com.dorvavia.service.cm.api.ContentId serviceId = 
            _objectConverter.convertContentId(ensureMajorMinor(contentId));

        try {
            // Filled in order, default stage first and then HEAD, with each entry present only
            // when its lookup status is ok.
            List tagInfos = new ArrayList(2);
            
            // View 1 gives the default-stage version; its commit id, narrowed to int, becomes the
            // tag's version.
            ContentTransfer defaultStage = _contentService.getContent(serviceId,
                    1, -1,
                    StdContentTransferFilter.NOTHING_FILTER, getCurrentCMSubject());
            
            if (StatusCode.isOk(defaultStage.getStatusCode())) {
                int version = (int) defaultStage.getRealContentId().getCommitId();
        
                tagInfos.add(TagInfo.createDefaultStageTag(version));
            }

            // View 0 gives the version for the HEAD entry, which is used for both version
            // arguments of the BranchInfo.
            ContentTransfer latestCommitted = _contentService.getContent(serviceId,
                    0, -1,
                    StdContentTransferFilter.NOTHING_FILTER, getCurrentCMSubject());
            
            if (StatusCode.isOk(latestCommitted.getStatusCode())) {
                int version = (int) latestCommitted.getRealContentId().getCommitId();
                
                // Hack.
                tagInfos.add(new BranchInfo(0, "HEAD", -99,
                        version,
                        version));
            }
        
            // With no tag at all, a missing major throws, while an existing major returns null
            // rather than an empty array.
            if (tagInfos.size() == 0) {
                int major = contentId.getMajor();
    
                if (_majorService.getMajorInfo(major) == null) {
                    throw new ContentOperationFailedException("No such major '" + major + "'");
                } else {
                    return null;
                }
            } else {
                return (TagInfo[]) tagInfos.toArray(new TagInfo[] {});
            }
        } catch (CMSSecurityException cmse) {
            // Security failures become CMRuntimeException here, as in getLockInfo.
            throw this._exceptionHandler.createCMRuntimeException(cmse);
        }
    }

    /**
     * (non-Javadoc)
     * @see com.dorvavia.cm.client.ReadOnlyCMServer#countContentIdsBySearchExpression
     */
    @Deprecated
    public int countContentIdsBySearchExpression(SearchExpression searchExpr)
        throws UnsupportedOperationException
    {
        // This and the search-expression methods below throw whatever the arguments are; nothing
        // is queried.
        throw new UnsupportedOperationException("Search expressions not supported in read " +
                "only environment");
    }

    /**
     * (non-Javadoc)
     * @see com.dorvavia.cm.client.ReadOnlyCMServer#findContentIdsBySearchExpression
     */
    @Deprecated
    public VersionedContentId[] findContentIdsBySearchExpression(SearchExpression searchExpr)
        throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("Search expressions not supported in read " +
                "only environment");
    }

    /**
     * (non-Javadoc)
     * @see com.dorvavia.cm.client.ReadOnlyCMServer#findContentIdsBySearchExpression
     */
    @Deprecated
    public VersionedContentId[] findContentIdsBySearchExpression(SearchExpression searchExpr,
                                                                 int limit)
        throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("Search expressions not supported in read " +
                "only environment");
    }

    /**
     * (non-Javadoc)
     * @see com.dorvavia.cm.client.ReadOnlyCMServer#findContentIdsBySearchExpression
     */
    @Deprecated
    public VersionedContentId[] findContentIdsBySearchExpression(SearchExpression searchExpr,
                                                                 int limit, int offset)
        throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("Search expressions not supported in read " +
                "only environment");
    }

    public ContentId[] getSecurityChildren(ContentId contentId)
        throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("Search expressions not supported in read " +
                "only environment");
    }

    /**
     * (non-Javadoc)
     * @see com.dorvavia.cm.client.ReadOnlyCMServer#getReferringContentIds
     */
    public ContentId[] getReferringContentIds(ContentId contentId,
            int versionFlag)
            throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("Search expressions not supported in read " +
                "only environment");
    }

    /**
     * (non-Javadoc)
     * @see com.dorvavia.cm.client.ReadOnlyCMServer#getReferringContentIds
     */
    public ContentId[] getReferringContentIds(ContentId contentId,
            int versionFlag,
            String groupName,
            String name)
            throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("Search expressions not supported in read " +
                "only environment");
    }

    /**
     * (non-Javadoc)
     * @see com.dorvavia.cm.client.ReadOnlyCMServer#checkPermission
     */
    public boolean checkPermission(ContentId contentId,
            String permission,
            boolean checkSessionKey)
            throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("Permission checks not supported in read " +
                "only environment");
    }
    
    public WorkflowInfo getWorkflowInfo(VersionedContentId contentId)
    throws CMException
    {
        throw new UnsupportedOperationException("Workflow not supported in read only environment");
    }
    
    // utility methods ///////////////////////////////////////////////////////////////////

    
    protected ContentRead createContentImpl(RealContentId realContentId)
        throws CMException
    {
        // The read implementation is presented as a full Content through
        // UnsupportedOperationProxy, and the wrapper factory then returns the object callers
        // receive.
        Content content = (Content) 
            UnsupportedOperationProxy.newInstance(
                Content.class,
                new ContentReadImpl(realContentId, _contentRepository, this),
                "Operation not supported in read-only mode");
        
        return _wrapperFactory.wrapContent(content);
    }
    
    private ContentId ensureMajorMinor(ContentId contentId) throws ContentOperationFailedException, CMExceptionHandler.PermissionDeniedException
    {
        ContentId resolvedId = contentId;
        
        // Only external ids are translated; any other id is returned as the same object, including
        // its version.
        if (contentId instanceof ExternalContentId) {
            resolvedId = findContentIdByExternalId((ExternalContentId) contentId);
        }
        
        // null arises when an external id has no match.
        if (resolvedId == null) 
        {
            throw _exceptionHandler.createFinderException("No such content '" +
                contentId + "'");
        }
        else if (resolvedId.getMajor() < 0 || resolvedId.getMinor() < 0)
        {
            // Rejects ids with a negative major or minor, e.g. major 3 with minor -1.
            throw _exceptionHandler.createFinderException("Invalid content id '" +
                    contentId + "'");
        }

        return resolvedId;
    }
    
    private void ensureStatusOk(com.dorvavia.service.cm.api.ContentId contentId, int statusCode)
    	throws CMSNotFoundException
    {
    	// Status 40420 gets its own unavailability message, and every other non-ok status gets a
    	// plain not-found message; both pass the code along for translateSymbolicContentIdInternal
    	// to inspect.
    	if (statusCode == 40420) {
            throw _exceptionHandler.createCMSNotFoundException(
                "Content '" + contentId + "' not found due to server unavailability",
                statusCode);
    	} else if (!StatusCode.isOk(statusCode)) {
            throw _exceptionHandler.createCMSNotFoundException(
                "Content '" + contentId + "' not found.", statusCode);
        }
    }

    private void ensureContentNotNull(String message, Object object) throws
            ContentOperationFailedException {
        // Shared null check for service results; a null becomes a finder exception with the given
        // message.
        if (object == null) {
            throw _exceptionHandler.createFinderException(message);
        }
    }

    /**
     * Converts the current caller afresh on every call, so a change made through setCurrentCaller
     * applies to the next service call.
     */
    CMSubject getCurrentCMSubject()
    {
        Caller currentCaller = getCurrentCaller();

        CMSubject subject = _objectConverter.convertCaller(currentCaller);

        return subject;
    }

    private ContentTransfer getContentTransfer(
    		com.dorvavia.service.cm.api.ContentId contentId, 
    		int view, 
    		ContentTransferFilter filter)
    	throws CMSSecurityException, CMSNotFoundException
    {
        try {
        	// -1 is passed unchanged on each call; only the view and the filter vary by caller.
        	ContentTransfer ct = _contentService.getContent(
        			contentId,
        			view,
        			-1,
        			filter,
        			getCurrentCMSubject());
        	
            // A non-ok status becomes CMSNotFoundException, and unavailability is remapped to the
            // same type, so callers handle a single not-found case.
            ensureStatusOk(contentId, ct.getStatusCode());
            
            return ct;
        } catch (CMSServiceUnavailableException e) {
            throw _exceptionHandler.createCMSNotFoundException(e);
        }
    }

    /**
     * @param useNoExistingVersionWhenNoSuchVersion If this is set, this method
     * will return the version -99 if no such version exists. Otherwise it
     * will throw a finder exception if the version does not exist for this 
     * content id.
     */
    private VersionedContentId translateSymbolicContentIdInternal(
    		ContentId contentId,
    		boolean useNoExistingVersionWhenNoSuchVersion)
        throws ContentOperationFailedException,
    		CMExceptionHandler.PermissionDeniedException
    {
        try {
            // External ids are resolved and negative parts rejected first; the version is still
            // read from the original id.
            ContentId resolvedId = ensureMajorMinor(contentId);
            
            int version = contentId.getVersion();

            // Non-symbolic ids keep their given version without asking the service.
            if (! resolvedId.isSymbolicId()) {
                return new VersionedContentId(resolvedId, version);
            }
            
            // Tag versions are rewritten: tag code 1 becomes DEFAULT_STAGE_VERSION and code 0
            // becomes -8; any other code fails.
            if (TagContentId.isTagVersion(version)) {
            	int tagId = TagContentId.code(version);
            	
            	if (tagId == 1 ||
            			tagId == 0)
            	{
                	version = tagId == 1 ? 
                			VersionedContentId.DEFAULT_STAGE_VERSION :
                			-8;            		
            	}
                else {                	
                    throw _exceptionHandler.createFinderException("Unsupported TAG version '" +
                            tagId + "'");
            	}
            }
            
            // After rewriting, only these four versions are accepted; any other version on a
            // symbolic id fails.
            if (version != VersionedContentId.DEFAULT_STAGE_VERSION &&
            	version != -8 &&
            	version != -6 &&
            	version != -2) 
            {
                throw _exceptionHandler.createFinderException("Bad version (was " +
                        VersionedContentId.versionString(version) + ")");
            }

            int view;
            
            // Example: the HEAD tag becomes version -8 and so view 0, the DEFAULT_STAGE tag gets
            // view 1, and -6 or -2 use _defaultView.
            if (version == VersionedContentId.DEFAULT_STAGE_VERSION) {
            	view = 1;
            } else {
                if (version == -8) {
                	view = 0;
                } else {
                	view = _defaultView;
                }
            }
            
            try {
				// this call loads content info and checks permission
				RealContentId result = 
					getContentTransfer(
						_objectConverter.convertContentId(resolvedId), 
						view, 
						StdContentTransferFilter.NOTHING_FILTER).getRealContentId();
				
				// The real id returned by the service becomes the versioned result.
				return _objectConverter.convertRealContentId(result);
            } catch (CMSNotFoundException e)
            {
            	// A not-found status other than 40402 or 40410 yields version -99 when the
            	// fallback flag is set or the version is -6. With the flag false and status 40420,
            	// version -6 returns -99, while version -2 rethrows.
            	int statusCode = e.getStatusCode();
            	
            	if (statusCode != 40402 &&
            	    statusCode != 40410 &&            			
            			(useNoExistingVersionWhenNoSuchVersion ||
            				version == -6)) 
            	{
            		// this is a hack
            		return new VersionedContentId(resolvedId, -99);
            	} else {
            		// symbolic versions are supported, if they do not exist we fail
            		throw e;
            	}
            }
        } catch (CMSNotFoundException e) {
            // Both rethrown and direct not-found failures end here as finder exceptions.
            throw _exceptionHandler.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw _exceptionHandler.createPermissionDeniedException(e);
        }
    }
}
