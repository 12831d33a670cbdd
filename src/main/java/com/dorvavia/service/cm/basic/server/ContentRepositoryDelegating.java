/*
 * Routes content repository operations to one of several repositories, chosen by the major number
 * of the content involved. Majors that no listed repository claims go to the main target
 * repository. A table mapping each major to its owning repository is built lazily. The inner
 * content, major, lock, file and management services consult that table on every call through
 * delegate(int). Operations that are not tied to one major, such as cache sync or listing active
 * locks, instead fan out over the whole repository array.
 */
package com.dorvavia.service.cm.basic.server;

import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.cm.client.ContentRepositoryClient;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.cm.ServiceLegacyUtil;
import com.dorvavia.ejb.cm.file.ContentFileIdentifier;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.content.MajorService;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.api.lock.LockService;
import com.dorvavia.service.cm.api.management.ManagementService;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.standard.StdIdFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A content repository that delegates calls depending on major to another
 * content repository.
 */
@SuppressWarnings("deprecation")
public class ContentRepositoryDelegating extends ContentRepositoryIntercepting {

    private static final Logger LOG = LogUtil.getLog();

    /**
     * Repositories that may own majors, kept in constructor order. When two claim the same major
     * the later one wins, and fan-out calls visit them in this order.
     */
    protected final ContentRepository[] _contentRepositories;

    /**
     * Maps each major to its owning repository. It stays null until getMajorLookupTable has built
     * a table with an answer from every repository.
     */
    protected volatile Map<Integer, ContentRepository> _majorLookupTable;

    /**
     * These five services replace the target's own. The base class still forwards the security,
     * batch, search, workflow and legacy services straight to the target.
     */
    protected final ContentService _contentService = new DelegatingContentService();
    protected final MajorService _majorService;
    protected final ManagementService _managementService = new DelegatingManagementService();
    protected final LockService _lockService;
    protected final FileService _fileService;

    public ContentRepositoryDelegating(ContentRepository uncachedMainContentRepository,
            ContentRepositoryClient mainRepository,
            ContentRepository[] repositories) {
        // The uncached main repository becomes the target. It serves every major missing from the
        // lookup table and every call not tied to a major.
        super(uncachedMainContentRepository);

        _majorService = new DelegatingMajorService();
        _lockService = new DelegatingLockService();
        _fileService = new DelegatingFileService();

        this._contentRepositories = repositories;
    }

    /**
     * Looks up the repository owning the major. A major absent from the table, for example 42 when
     * no repository reported it, goes to the target. The first call may query every repository to
     * build the table.
     */
    protected ContentRepository delegate(int major) {
        ContentRepository cr = getMajorLookupTable().get(new Integer(major));

        if (cr == null) {
            cr = getTarget();
        }

        return cr;
    }

    /**
     * Major lookups routed by major, except name lookups, which search the repositories one by
     * one.
     */
    public class DelegatingMajorService implements MajorService {

        protected MajorService delegate(int major) {
            return ContentRepositoryDelegating.this.delegate(major).getMajorService();
        }

        @Override
        public MajorInfo getMajorByName(String name) throws CMSServerException {
            // Asks the target first, then each listed repository in order until one returns
            // non-null. The identity check stops the target being asked twice when it is also in
            // the array. Returns null when no repository knows the name.
            MajorInfo mi = getTarget().getMajorService().getMajorByName(name);
            for (int i = 0; (mi == null) && (i < _contentRepositories.length); i++) {
                if (_contentRepositories[i] != getTarget()) {
                    mi = _contentRepositories[i].getMajorService().getMajorByName(name);
                }
            }
            return mi;
        }

        // Don't want to query the target repository for it's majors.
        @Override
        public MajorInfo[] getHandledMajors() throws CMSServerException {
            // The TreeMap orders results by ascending major: table keys 7, 3 and 12 give the infos
            // for 3, 7 and 12.
            SortedMap<Integer, MajorInfo> mis = new TreeMap<Integer, MajorInfo>();

            Iterator<Entry<Integer, ContentRepository>> iterator = getMajorLookupTable().entrySet().iterator();

            while (iterator.hasNext()) {
                Entry<Integer, ContentRepository> entry = iterator.next();

                ContentRepository cr = entry.getValue();

                Integer key = entry.getKey();

                // Each major's info comes from the repository that owns it, not from the target.
                mis.put(key, cr.getMajorService().getMajorInfo(key));
            }

            return mis.values().toArray(new MajorInfo[0]);
        }

        @Override
        public MajorInfo getMajorInfo(int major) throws CMSServerException {
            return delegate(major).getMajorInfo(major);
        }
    }

    /**
     * Delegating content service that delegates most of it's calls depending on
     * major to one of the other content repositories.
     */
    private class DelegatingContentService implements ContentService {

        protected ContentService delegate(int major) {
            return ContentRepositoryDelegating.this.delegate(major).getContentService();
        }

        protected ContentService delegate(ContentId id) {
            return delegate(id.getMajor());
        }

        @Override
        public ContentTransfer commit(ContentTransferCommand command,
                ContentTransferFilter filter, CMSubject subject)
                throws CMSServerException, CMSSecurityException,
                CMSNotFoundException, CMSConflictException {
            // A pre-allocated id wins over the command's major, so the commit goes to the
            // repository owning that id's major.
            ContentId id = command.getPreAllocatedId();

            if (id != null) {
                return delegate(id).commit(command, filter, subject);
            } else {
                return delegate(command.getMajor()).commit(command, filter,
                        subject);
            }

        }

        @Override
        public ContentTransferCommand createContentTransferUpdateCommand(
                RealContentId id, ContentDataRead data, boolean includeContent,
                CMSubject subject) throws CMSServerException,
                CMSSecurityException, CMSNotFoundException,
                CMSConflictException {
            return delegate(id).createContentTransferUpdateCommand(id, data,
                    includeContent, subject);
        }

        @Override
        public ContentTransferCommand createNewContent(int major,
                boolean allocateId, int requestedVersionNumber, CMSubject subject)
                throws CMSServerException, CMSSecurityException,
                CMSNotFoundException, CMSConflictException {
            return delegate(major).createNewContent(major, allocateId,
                    requestedVersionNumber, subject);
        }

        @Override
        public ContentTransfer getContent(ContentId id, int version,
                long requestedChangeNumber, ContentTransferFilter filter,
                CMSubject subject) throws CMSServerException,
                CMSSecurityException {
            return delegate(id).getContent(id, version, requestedChangeNumber,
                    filter, subject);
        }

        @Override
        public ContentTransfer getContent(RealContentId id,
                ContentTransferFilter filter, CMSubject subject)
                throws CMSServerException, CMSSecurityException {
            return delegate(id).getContent(id, filter, subject);
        }

        @Override
        public RealContentId[] removeContent(ContentId id, CMSubject subject)
                throws CMSServerException, CMSSecurityException,
                CMSNotFoundException, CMSConflictException {
            return delegate(id).removeContent(id, subject);
        }

        @Override
        public void removeContentVersion(RealContentId id, CMSubject subject)
                throws CMSServerException, CMSSecurityException,
                CMSNotFoundException, CMSConflictException {
            delegate(id).removeContentVersion(id, subject);
        }

        @Override
        public ContentHistory getContentHistory(ContentId id, CMSubject caller)
                throws CMSServerException, CMSSecurityException {
            return delegate(id).getContentHistory(id, caller);
        }

        @Override
        public ContentTransferFilter createContentTransferFilter(boolean headersOnly, boolean includeHistory, boolean includeLocks) {
            // Filters do not depend on a major, so the target builds them.
            return getTarget().getContentService().createContentTransferFilter(headersOnly, includeHistory, includeLocks);
        }

        @Override
        public ContentId translateExternalId(String externalId, CMSubject caller)
                throws CMSServerException, CMSSecurityException {

            // External ids of the form p.adapterId:<major>:<rest> carry their own major. Example:
            // for p.adapterId:17:abc the prefix length is 12 and the next colon is at 14. That
            // gives major 17, and abc is translated by the repository owning major 17.
            int prefixLength = "p.adapterId:".length();

            if (externalId != null && externalId.startsWith("p.adapterId:")) {

                int endOfMajor = externalId.indexOf(':', prefixLength);

                String major = externalId.substring(prefixLength, endOfMajor);

                String adapterId = externalId.substring(endOfMajor + 1);

                int majorId = Integer.parseInt(major);

                return delegate(majorId).translateExternalId(adapterId, caller);
            } else {
                // Any other id, including null, is passed unchanged to the target.
                return getTarget().getContentService().translateExternalId(externalId, caller);
            }
        }
    }

    /**
     * Management calls, either routed by major or sent to every listed repository.
     */
    private class DelegatingManagementService implements ManagementService {

        protected ManagementService delegate(int major) {
            return ContentRepositoryDelegating.this.delegate(major).getManagementService();
        }

        @Override
        public void forceContentRefresh(ContentId cid, boolean broadcast,
                CMSubject subject)
                throws CMSSecurityException, CMSServerException {
            // Without broadcast this does nothing. With it, only the repository owning the id's
            // major (or the target) is refreshed.
            if (broadcast) {
                delegate(cid.getMajor()).forceContentRefresh(cid, broadcast,
                        subject);
            }
        }

        @Override
        public void syncCache(boolean broadcast, CMSubject subject)
                throws CMSSecurityException, CMSServerException {
            if (broadcast) {
                // Sent to every listed repository, and to the target only if it is also in the
                // array. Nothing happens when broadcast is false.
                for (int cr = 0; cr < _contentRepositories.length; cr++) {
                    _contentRepositories[cr].getManagementService().syncCache(broadcast, subject);
                }
            }
        }

        @Override
        @Deprecated
        @SuppressWarnings("deprecation")
        public void invalidateCaches(boolean broadcast, CMSubject subject) {
            if (broadcast) {
                // Same fan-out rule as syncCache.
                for (int cr = 0; cr < _contentRepositories.length; cr++) {
                    _contentRepositories[cr].getManagementService().invalidateCaches(broadcast, subject);
                }
            }
        }

    }

    private class DelegatingLockService implements LockService {

        protected LockService delegate(int major) {
            return ContentRepositoryDelegating.this.delegate(major).getLockService();
        }

        protected LockService delegate(ContentId id) {
            return delegate(id.getMajor());
        }

        /**
         * The whole batch goes to the repository owning the first id's major, so ids of other
         * majors in the same array travel with it. Null or empty input falls back to the base
         * class getter, which returns the target's lock service. Calling this class's
         * getLockService would return this delegating service again, and the call would loop back
         * here.
         */
        protected LockService delegate(ContentId[] ids) {
            if ((ids != null) && (ids.length > 0)) {
                return delegate(ids[0]);
            } else {
                LOG.log(Level.WARNING, "No contentId to delegate on, using default");
                return ContentRepositoryDelegating.super.getLockService();
            }
        }

        /**
         * Same rule as above, keyed on the locked content id of the first lock.
         */
        protected LockService delegate(LockInfo[] ids) {
            if ((ids != null) && (ids.length > 0)) {
                return delegate(ids[0].getLocked());
            } else {
                LOG.log(Level.WARNING, "No contentId to delegate on, using default");
                return ContentRepositoryDelegating.super.getLockService();
            }
        }

        @Override
        public void lock(ContentId[] ids, long expireTimeoutMillis,
                CMSubject subject)
                throws CMSServerException, CMSSecurityException, CMSConflictException {
            delegate(ids).lock(ids, expireTimeoutMillis, subject);
        }

        @Override
        public void unlock(ContentId[] ids, CMSubject caller)
                throws CMSServerException, CMSSecurityException,
                CMSConflictException {
            delegate(ids).unlock(ids, caller);
        }

        @Override
        public void stealLocks(LockInfo[] ids, CMSubject caller)
                throws CMSServerException, CMSSecurityException,
                CMSConflictException {
            delegate(ids).stealLocks(ids, caller);
        }

        @Override
        public LockInfo getLock(ContentId contentId, CMSubject caller)
                throws CMSServerException, CMSSecurityException {
            return delegate(contentId).getLock(contentId, caller);
        }

        @Override
        public LockInfo[] getLocks(ContentId[] ids, CMSubject caller)
                throws CMSServerException, CMSSecurityException {
            return delegate(ids).getLocks(ids, caller);
        }

        @Override
        public LockInfo[] getActiveLocks(CMSubject caller)
                throws CMSServerException, CMSSecurityException {
            // Collects the active locks of each listed repository in array order. The target's
            // locks appear only if the target is in the array.
            ArrayList<LockInfo> locks = new ArrayList<LockInfo>();

            for (ContentRepository repo : _contentRepositories) {
                locks.addAll(Arrays.asList(repo.getLockService().getActiveLocks(caller)));
            }

            return locks.toArray(new LockInfo[locks.size()]);
        }

        @Override
        public void assertLocked(ContentId[] contentIds, CMSubject caller) throws CMSServerException, CMSSecurityException, CMSConflictException {
            delegate(contentIds).assertLocked(contentIds, caller);
        }

    }

    public class DelegatingFileService implements FileService {

        @Override
        public FileInfo getFileInfo(String externalId, CMSubject subject)
                throws CMSServerException, CMSSecurityException {
            return delegate(externalId).getFileInfo(externalId, subject);
        }

        /**
         * Parses the external id as a URI into a file identifier, then routes by the major of its
         * real content id. An unparseable URI raises CMSServerException with code 50100.
         */
        private FileService delegate(String uri) {
            ContentFileIdentifier fileIdentifier;

            try {
                fileIdentifier = ServiceLegacyUtil.parseURI(new StdIdFactory(), new URI(uri));
            } catch (URISyntaxException e) {
                throw new CMSServerException(50100);
            }

            FileService fileService = ContentRepositoryDelegating.this.delegate(fileIdentifier.getRealContentId().getMajor()).getFileService();

            return fileService;
        }

        @Override
        public FileInfo[] getFileInfos(String[] externalIds, CMSubject subject)
                throws CMSServerException, CMSSecurityException {
            // Each id is resolved and routed on its own, so one array may span several
            // repositories. Results keep the input order, and an empty array gives an empty
            // result.
            FileInfo[] infos = new FileInfo[externalIds.length];

            for (int i = 0; i<externalIds.length; i++) {
                infos[i] = getFileInfo(externalIds[i], subject);
            }

            return infos;
        }

        @Override
        public InputStream getFile(String externalId, CMSubject subject)
                throws CMSServerException, CMSSecurityException {
            return delegate(externalId).getFile(externalId, subject);
        }

        @Override
        public FileInfo uploadFile(String scheme, String host, String path,
                InputStream data, String mimeType, CMSubject subject)
                throws CMSServerException, CMSSecurityException,
                CMSConflictException, IOException {

            try {
                // Builds a URI from scheme, host and path, with no fragment, only to pick the
                // repository. The original parts are then passed on, and a syntax error becomes
                // code 50000.
                return delegate(new URI(scheme, host, path, null).toString()).uploadFile(scheme, host, path, data, mimeType, subject);
            } catch (URISyntaxException e) {
                throw new CMSServerException(50000);
            }
        }

        @Override
        public FileInfo removeFile(String externalId, CMSubject subject)
                throws CMSServerException, CMSSecurityException,
                CMSNotFoundException, CMSConflictException {
            return delegate(externalId).removeFile(externalId, subject);
        }
    }

    /**
     * These getters hand out the routing services instead of the target's.
     */
    @Override
    public ContentService getContentService() {
        return _contentService;
    }

    @Override
    public MajorService getMajorService() {
        return _majorService;
    }

    @Override
    public ManagementService getManagementService() {
        return _managementService;
    }

    @Override
    public LockService getLockService() {
        return _lockService;
    }

    @Override
    public FileService getFileService() {
        return _fileService;
    }

    /**
     * Exposes no managed beans of its own.
     */
    public DescriptiveManagedBean[] getManagedBeans() {
        return new DescriptiveManagedBean[0];
    }

    /**
     * Synchronized, so only one thread builds the table at a time. Each repository's handled
     * majors map to that repository, and a repository returning null adds nothing. If one
     * repository throws, the partial table is returned but not stored, so the next call asks every
     * repository again.
     */
    private synchronized Map<Integer, ContentRepository> getMajorLookupTable() {
        if (_majorLookupTable != null) {
            return _majorLookupTable;
        }

        Map<Integer, ContentRepository> majorLookupTable = new HashMap<Integer, ContentRepository>();

        boolean complete = true;

        for (int cr = 0; cr < _contentRepositories.length; cr++) {
            ContentRepository contentRepository = _contentRepositories[cr];
            int[] handledMajors;

            try {
                handledMajors = contentRepository.getHandledMajorsIds();

                for (int hm = 0; (handledMajors != null) && (hm < handledMajors.length); hm++) {
                    Integer major = new Integer(handledMajors[hm]);

                    majorLookupTable.put(major, contentRepository);
                }
            } catch (CMSServerException e) {
                LOG.log(Level.WARNING ,"Failed to get handled majors from repository" + contentRepository);
                complete = false;
            }
        }

        if (complete) {
            _majorLookupTable = majorLookupTable;
            return _majorLookupTable;
        } else {
            return majorLookupTable;
        }
    }

    @Override
    public int[] getHandledMajorsIds() throws CMSServerException {
        // Keys come out in HashMap order, so the result is unsorted. Majors handled only by the
        // target are absent.
        Set<Integer> keySet = getMajorLookupTable().keySet();

        Iterator<Integer> keys = keySet.iterator();

        int[] majors = new int[keySet.size()];

        int i = 0;

        while (keys.hasNext()) {
            majors[i] = keys.next();

            i++;
        }

        return majors;
    }

    /**
     * Returns the same array the constructor received.
     */
    public ContentRepository[] getRepositories() {
        return _contentRepositories;
    }

}
