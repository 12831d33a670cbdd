/*
 * Keeps each user's persistent attributes in a content repository, with one content item per user
 * under the major named "UserData". The item's external id is the user's principal id string, and
 * its minor number serves as the user's integer id. Every read goes through getContentId, which
 * resolves that external id, and then through getContentTransfer, which re-reads the item. Every
 * write copies the current data into a StdContentData, edits it, builds an update command against
 * the latest committed id and commits it. An item is created lazily the first time a write or
 * getIntegerId needs it.
 */
package com.dorvavia.user.service2server;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

/**
 * Maps integer ids back to users and gives the inner user objects repository-backed storage. The
 * repository, content service and id factory are fetched once in the constructor and shared by all
 * inner user objects.
 */
public abstract class UserServerContentBased extends UserServerAbstract {
    /**
     * Shared zero-length result for users with no stored data, so callers get an empty array
     * instead of null.
     */
    private static final String[] 
EMPTY_STRING_ARRAY = new String[0];

    /**
     * Name looked up once by getMajor to find the major that holds every user's content item.
     */
    private static final String 
USER_DATA_MAJOR_NAME = "UserData";

    private final ContentRepository _repository;
    private final ContentService _contentService;
    private final IdFactory _idFactory;

    /**
     * Used for every full read and as the result filter of each commit. It is built with all three
     * flags set, while _infoFilter has only the first one.
     */
    private final ContentTransferFilter _allFilter;
    /**
     * Only used by getUserByIntegerId, which needs nothing but the content info and its external
     * id.
     */
    private final ContentTransferFilter _infoFilter;

    /**
     * -1 means not resolved yet; getMajor replaces it on first use.
     */
    private int _userDataMajor = -1;

    /**
     * The id factory and content service must be fetched before the filters are built, because the
     * filters come from the content service.
     */
    protected UserServerContentBased(ContentRepository repository) {
        _repository = repository;
        _idFactory = _repository.getIdFactory();
        _contentService = _repository.getContentService();
                
        _infoFilter =
            _contentService.createContentTransferFilter(true, false, false);
        _allFilter =
            _contentService.createContentTransferFilter(true, true, true);
    }

    /**
     * The integer id is the minor part of a content id under the UserData major. For integerId 42,
     * the id (major, 42) is read with the info filter only. Its external id, which createCommand
     * set to the principal id string, is then turned back into a user.
     */
    @Override
	public User getUserByIntegerId(int integerId)
        throws RemoteException, FinderException
    {
        // make sure a content with the specified id exist
        ContentId cid = _idFactory.createContentId(getMajor(), integerId);
        
        try {
            ContentTransfer ct = getContent(cid, _infoFilter, null);
            // A non-OK status and a missing external id both fall through to the FinderException,
            // which includes the transfer's text.
            if (StatusCode.isOk(ct.getStatusCode())) {
                String userIdString = ct.getContentInfo().getExternalId();
            
                if (userIdString != null) {
                    try {
                        return getUserByUserId(new UserId(userIdString));
                        
                    } catch (CreateException shouldNotHappen) {
                        // getUserByUserId declares CreateException but this method does not, so it
                        // is rethrown unchecked.
                        throw new RuntimeException("This should never happen",
                                shouldNotHappen);
                    }
                }
            } 
            throw new FinderException("Error finding user with id:" + integerId
                    + " resp:" + ct);
            
        } catch (PermissionDeniedException pmd) {
            // The read is made with a null subject; a security failure is reported to the caller
            // as a RemoteException.
            throw new RemoteException("Unable to resolve id " + integerId, pmd);
            
        } 
    }
        
 
    /**
     * Resolves the major id on the first call and reuses the cached value afterwards.
     */
    private int getMajor() {
        if (_userDataMajor < 0) {
            _userDataMajor =
                _repository.getMajorService().getMajorByName(USER_DATA_MAJOR_NAME).getId();
        }
        return _userDataMajor;
    }
    
    /**
     * Security failures become PermissionDeniedException. Other outcomes stay in the returned
     * transfer's status code, so every caller must check it.
     */
    private ContentTransfer getContent(ContentId cid, 
            ContentTransferFilter f, CMSubject subject)
        throws PermissionDeniedException
    {
        try {
            return _contentService.getContent(cid, 0, -1l, f, subject);
            
        } catch (CMSSecurityException snh) {
            throw new PermissionDeniedException(
                    "Unable to read content info " + cid, snh);
        }
    }
    
    /**
     * A null caller gives a null subject. A caller without a user id still gets a subject carrying
     * its session key, with a null principal.
     */
    private CMSubject toSubject(Caller caller) {
        if (caller != null) {
            UserId uid = caller.getUserId();
            return _idFactory.createCMSubject(uid != null ? uid.getPrincipalIdString() : null, 
                    caller.getSessionKey(), null);
        }
        return null;
    }

    /**
     * Per-user state: _cid caches the resolved content id, and _contentTransfer holds the last
     * successful read or commit result. _contentSyncLock keeps each read-modify-commit sequence on
     * this object from interleaving with another.
     */
    protected abstract class UserContentBased extends UserAbstract {
        /**
         * Zero-length array used only as a monitor.
         */
        private final Object[] _contentSyncLock = new Object[0];

        /**
         * Both cached fields are volatile because getContentTransfer returns _contentTransfer
         * after releasing the lock. removeData resets both fields to null.
         */
        private volatile ContentId _cid;
        private volatile ContentTransfer _contentTransfer;

        public UserContentBased(UserId userId) {
            super(userId);
        }

        /**
         * Creates the user's content item if none exists yet and returns its minor number. That
         * value is the integer id that getUserByIntegerId later accepts.
         */
        @Override
		public int getIntegerId(Caller caller)
            throws RemoteException, PermissionDeniedException
        {
            CMSubject subject = toSubject(caller);
            synchronized (_contentSyncLock) {
                // Check if the user already have some persistent data, in
                // case not it is necessary to create a data element to
                // mirror the user.
                ContentId cid = getContentId(subject);
                if (cid == null) {
                    ContentTransferCommand ctc = createCommand(subject, null);
                    commitChanges(ctc, subject);
                    // _cid is still null here, so translateExternalId runs again and finds the new
                    // item by the external id that createCommand set.
                    cid =  getContentId(subject);
                    if (cid == null) {
                        throw new RemoteException(
							"Unable to create user data");
                    }
                }
                return cid.getMinor();
            }
        }

        /**
         * Copies the source user's stored data into an editable copy of this user's data and
         * commits it as an update. Both reads use the target caller's subject. The
         * IllegalArgumentException is not caught, so it reaches the caller unchanged.
         */
        @Override
		public void mergeAnonymousData(Caller srcCaller, Caller caller)
            throws RemoteException
        {
            CMSubject subject = toSubject(caller);
            try {
                if (srcCaller == null) {
                    throw new IllegalArgumentException("Anonymous caller may not be null");
                }
                // Assumes the lookup yields a UserContentBased; any other user type throws
                // ClassCastException.
                UserContentBased srcUser =
                    (UserContentBased) getUserByUserId(srcCaller.getUserId());
                ContentDataRead srcData = srcUser.getContentDataRead(subject);
                // If the source has no stored data, nothing is written and this user's item is not
                // created.
                if (srcData != null) {
                    synchronized (_contentSyncLock) {
                        StdContentData contentData =
                            createNewContentData(subject);
                        contentData.copy(srcData);
                        ContentTransferCommand ctc = createCommand(subject, contentData);
                        if (ctc != null) {
                        	commitChanges(ctc, subject);
                        }
                    }
                }
            } catch (PermissionDeniedException pmd) {
                throw new RemoteException("Permission denied", pmd);
            } catch (CreateException ce) {
                // A CreateException from the source lookup is reported without its cause.
                throw new RemoteException("Unable to find anonymous user");
            }                            
        }

        /**
         * Read only: returns the empty array when the user has no item, and creates nothing.
         */
        @Override
		public String[] getPersistentGroupNames(Caller caller)
            throws RemoteException 
        {
            try {
                ContentDataRead cdr =
                    getContentDataRead(toSubject(caller));
                return (cdr != null ? 
                        cdr.getComponentGroupNames() :
                        EMPTY_STRING_ARRAY);
            } catch (PermissionDeniedException pmd) {
                throw new RemoteException("Permission denied", pmd);
            } 
        }
 
        @Override
		public String[] getPersistentAttributeNames(String group, Caller caller)
            throws RemoteException
        {
            try {
                ContentDataRead cdr =
                    getContentDataRead(toSubject(caller));
                return (cdr != null ?
                        cdr.getComponentNames(group) :
                    	EMPTY_STRING_ARRAY);
            } catch (PermissionDeniedException pmd) {
                throw new RemoteException("Permission denied", pmd);
            } 
        }

        /**
         * Builds a new HashMap on each call and returns it empty when no data exists. Unlike the
         * name getters, it lets PermissionDeniedException propagate unwrapped.
         */
        @Override
		public Map getPersistentGroup(String group, Caller caller)
            throws PermissionDeniedException, RemoteException
		{
            Map components = new HashMap();
            ContentDataRead cdr = 
                getContentDataRead(toSubject(caller));
            if (cdr != null) {
                String names[] = cdr.getComponentNames(group);
                for (int i = 0; i < names.length; i++) {
                    components
                    				.put(names[i], 
                                    		 cdr.getComponent(group, 
                                    		  				  names[i]));
                }
            }
            return components;
        }

        /**
         * Returns null both when the user has no item and when the content data has no such
         * component.
         */
        @Override
		public String getPersistent(String group, String name, Caller caller)
            throws PermissionDeniedException, RemoteException
		{
            ContentDataRead cdr =
                getContentDataRead(toSubject(caller));
            return (cdr != null ?
                    cdr.getComponent(group, name) : 
                    null);
        }


        /**
         * The whole read-modify-commit runs under the lock. For example, suppose the stored group
         * has a and b, data is {b:"2", c:"3"} and clearOldData is true. Then a is set to null, b
         * becomes "2", c becomes "3", and one update is committed. With clearOldData false, a
         * keeps its value.
         */
        @Override
		public void setPersistentGroup(String group,
                                       Map data,
                                       boolean clearOldData,
                                       Caller caller)
            throws PermissionDeniedException, RemoteException
		{
            synchronized (_contentSyncLock) {
                CMSubject subject = toSubject(caller);
                StdContentData contentData = createNewContentData(subject);
                if (clearOldData) {
                    String oldNames[] = contentData.getComponentNames(group);
                    for (int i = 0; i < oldNames.length; i++) {
                        contentData.setComponent(group, oldNames[i], null);
                    }
                }
                // The map is raw, so every key and value is cast to String; any other type throws
                // ClassCastException.
                Set dataKeySet = data.keySet();
                Iterator names = dataKeySet.iterator();
                while (names.hasNext()) {
                    String attr = (String) names.next();
                    contentData
                    				.setComponent(group, attr, 
                                                  (String) data.get(attr));
                }
                ContentTransferCommand ctc = createCommand(subject, contentData);
                commitChanges(ctc, subject);
            }
        }

        /**
         * Same read-modify-commit as setPersistentGroup, for a single attribute.
         */
        @Override
		public void setPersistent(String group,
                                  String name,
                                  String value,
                                  Caller caller)
            throws PermissionDeniedException, RemoteException
		{
            synchronized (_contentSyncLock) {
                CMSubject subject = toSubject(caller);
                StdContentData contentData = createNewContentData(subject);
                contentData.setComponent(group, name, value);
                ContentTransferCommand ctc = createCommand(subject, contentData);
                commitChanges(ctc, subject);
            }
        }

        /**
         * Guarantees an item exists. If none can be read, a create command with no data is
         * committed and the item is read again. Edits made to the returned copy only reach the
         * repository through a later createCommand and commitChanges.
         */
        private StdContentData createNewContentData(CMSubject subject) 
            throws RemoteException, PermissionDeniedException
		{
            ContentTransfer contentTransfer = getContentTransfer(subject);
            if (contentTransfer == null) {
                commitChanges(createCommand(subject, null), subject);
                contentTransfer = getContentTransfer(subject);
            }
            StdContentData contentData =
            new StdContentData(contentTransfer.getContentData());
            return contentData;
        }

        /**
         * Public entry point; holds the lock so a removal cannot interleave with a write on this
         * object.
         */
        public void removeData(Caller caller) 
            throws PermissionDeniedException, RemoteException
		{
            synchronized (_contentSyncLock) {
                removeData(toSubject(caller));
            }
        }

        /**
         * The caches are cleared before removeContent runs, so a later access resolves the id
         * again, even if the removal throws.
         */
        private void removeData(CMSubject subject) 
            throws RemoteException, PermissionDeniedException
		{
            try {
                ContentId cid = getContentId(subject);
                if (cid != null) {
                    _cid = null;
                    _contentTransfer = null;
                    _contentService.removeContent(cid, subject);
                }
            } catch (CMSNotFoundException snh) {
                throw new RemoteException("No such content", snh);
                
            } catch (CMSConflictException ce) {
                throw new RemoteException("Server conflict detected", ce);
                
            } catch (CMSSecurityException se) {
                throw new PermissionDeniedException("Permission denied", se);
                
            }   
        }

        /**
         * Stores the commit result, read through _allFilter, as the new cached transfer.
         * Repository exceptions are mapped to RemoteException or PermissionDeniedException.
         */
        private void commitChanges(ContentTransferCommand ctc, CMSubject subject) 
            throws RemoteException, PermissionDeniedException
		{
            try {
                _contentTransfer =
                    _contentService.commit(ctc, _allFilter, subject);
                
            } catch (CMSConflictException ce) {
                throw new RemoteException("Conflict detected", ce);
                
            } catch (CMSNotFoundException nfe) {
                throw new RemoteException("Content missing (no create)", nfe);
                
            } catch (CMSSecurityException se) {
                throw new PermissionDeniedException("Permission denied", se);
                
            } 
        }
 
        /**
         * Null when the user has no readable content item.
         */
        private ContentDataRead getContentDataRead(CMSubject subject)
            throws RemoteException, PermissionDeniedException
		{
            ContentTransfer ct = getContentTransfer(subject);
            return (ct != null ?
                    ct.getContentData() :
                    null);
        }

        /**
         * Re-reads the item on every call once its id is known, and caches the result when the
         * status is OK. A not-found status keeps the previous cached value, and any other status
         * throws. With no id, it returns whatever is cached, which may be null.
         */
        private ContentTransfer getContentTransfer(CMSubject subject) 
            throws RemoteException, PermissionDeniedException
		{
            synchronized (_contentSyncLock) {
                ContentId cid = getContentId(subject);
                if (cid != null) {
                    ContentTransfer ct =
                        UserServerContentBased.this.getContent(cid, _allFilter, subject);
                    int status = ct.getStatusCode();
                    if (StatusCode.isOk(status)) {
                        _contentTransfer = ct;
                    } else if (!StatusCode.isNotFoundException(status))
                    {
                        throw new RemoteException("Error in transfer:" + ct);
                    }
                }
            }
            return _contentTransfer;
        }

        /**
         * If a readable item has a latest committed id, the command updates that revision with
         * data. Otherwise it creates a new item under the UserData major and ignores data. In that
         * case the external id is set to the principal id string, which getContentId and
         * getUserByIntegerId rely on. So callers that need to store data first commit the create
         * command, then build an update.
         */
        private ContentTransferCommand createCommand(CMSubject subject, ContentDataRead data) 
            throws RemoteException, PermissionDeniedException 
		{
            try {
                RealContentId latestRcid = null;
                ContentTransfer ct = getContentTransfer(subject);
                if (ct != null) {
                    ContentInfo ci = ct.getContentInfo();
                    latestRcid = ci.getLatestCommittedId();
                }

                if (latestRcid != null) {
                    return _contentService.createContentTransferUpdateCommand(latestRcid,
                                                                              data,
                            												  false, 
                                                                              subject);
                } else {
	                ContentTransferCommand newCt =
	                	_contentService.createNewContent(getMajor(), 
                                                         false, 
                                                         1, 
						                                 subject);
	                newCt.setExternalId(getUserId().getPrincipalIdString());
	                return newCt;
                }
            } catch (CMSConflictException ce) {
                throw new RemoteException("Conflict detected", ce);
                
            } catch (CMSNotFoundException nfe) {
                throw new RemoteException("Unable to locate old data", nfe);
                
            } catch (CMSSecurityException se) {
                throw new PermissionDeniedException("Permission denied", se);
                
            } 
        }

        /**
         * A translated id is cached once found. A null result is not cached, so each call retries
         * the lookup until the item exists.
         */
        private ContentId getContentId(CMSubject subject)
            throws PermissionDeniedException
		{
            try {
                if (_cid == null) {
                    String id = _userId.getPrincipalIdString();
                    _cid = _contentService.translateExternalId(id, subject);
                }
                return _cid;
            } catch (CMSSecurityException se) {
                throw new PermissionDeniedException("Permission denied", se);
            } 
        }        
    }
}
