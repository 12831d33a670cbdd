/*
 * Extends the caching repository so that its services are wrapped in listeners that keep related
 * caches consistent. The content listener clears workflow info whenever it drops or updates lookup
 * entries. The workflow listener drops lookup entries after workflow changes. The management
 * listener also clears the workflow cache when it invalidates caches. The legacy listener evicts
 * metadata after saves and fills caches after batch commits. The legacy and workflow wrappers
 * exist only when the wrapped repository supplies those services; otherwise they are null and
 * every workflow step is skipped. The listeners are inner classes and reach the enclosing
 * repository's _contentService, _managementService and _workflowService.
 */
package com.dorvavia.service.cm.legacy;

import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.cm.client.FilenameEncoding;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.ServiceControl;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.management.ManagementService;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.basic.content.ContentServiceCaching;
import com.dorvavia.service.cm.basic.server.ContentRepositoryCaching;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class LegacyContentRepositoryCaching
        extends ContentRepositoryCaching {
    /**
     * Null when the wrapped repository supplies no legacy service.
     */
    protected final LegacyServiceListener _legacyService;
    protected final WorkflowServiceListener _workflowService;

    public LegacyContentRepositoryCaching(ContentRepository repository,
            ServiceControl serviceControl, String beanGroup,
            int primaryView,
            int contentMemoryCacheSize,
            long contentMemoryCacheTimeout,
            int lookupMemoryCacheSize,
            long lookupMemoryCacheTimeout,
            long contentCacheUpdateInterval,
            File contentDiskCache,
            int maxPersistentVersions,
            int externalIdMemoryCacheSize,
            long externalIdMemoryCacheTimeout,
            boolean preAllocIds,
            int lockMemoryCacheSize,
            long lockMemoryCacheTimeout,
            File filesDiskCache,
            long filesCacheTimeout,
            int fileInfoMemoryCacheSize,
            FilenameEncoding filenameEncoding,
            int workflowCacheSize)
            throws IOException {
        super(repository, serviceControl, beanGroup, primaryView,
                contentMemoryCacheSize,
                contentMemoryCacheTimeout,
                lookupMemoryCacheSize,
                lookupMemoryCacheTimeout,
                contentCacheUpdateInterval,
                contentDiskCache,
                maxPersistentVersions,
                externalIdMemoryCacheSize,
                externalIdMemoryCacheTimeout,
                preAllocIds,
                lockMemoryCacheSize,
                lockMemoryCacheTimeout,
                filesDiskCache,
                filesCacheTimeout,
                fileInfoMemoryCacheSize,
                filenameEncoding);

        // The repository must return a LegacyService or null here; any other object makes the cast
        // throw ClassCastException.
        LegacyService originalLegacyService = (LegacyService)repository.getLegacyService();

        _legacyService = originalLegacyService != null ? new LegacyServiceListener(originalLegacyService) : null;

        WorkflowService originalWorkflowService = (WorkflowService)repository.getWorkflowService();

        // workflowCacheSize is passed to WorkflowServiceCaching as its cache size.
        _workflowService = originalWorkflowService != null ? new WorkflowServiceListener(originalWorkflowService,
                workflowCacheSize) : null;
    }

    /**
     * Returns the listener subclass so that content-cache events also clear cached workflow info.
     */
    @Override
    protected ContentServiceCaching createContentService(ContentService contentService,
            int contentMemorySize,
            long contentMemoryTimeout,
            int lookupMemorySize,
            long lookupMemoryTimeout,
            File contentRootDirectory,
            int maxPersistentVersions,
            int externalIdMemorySize,
            long externalIdMemoryTimeout,
            boolean preAllocIds)
            throws IOException {
        return new ContentLegacyServiceListener(
                contentService,
                contentMemorySize,
                contentMemoryTimeout,
                lookupMemorySize,
                lookupMemoryTimeout,
                externalIdMemorySize,
                externalIdMemoryTimeout,
                contentRootDirectory,
                maxPersistentVersions,
                preAllocIds);
    }

    /**
     * Returns the listener subclass so that invalidating caches also clears the workflow cache.
     */
    @Override
    protected ManagementServiceListener createManagementService(
            ManagementService originalService,
            int primaryViewId, long cacheUpdateInterval,
            File contentRootDir)
            throws IOException {
        return new ManagementLegacyServiceListener(originalService, primaryViewId, cacheUpdateInterval, contentRootDir);
    }

    @Override
    public final Object getLegacyService() {
        return _legacyService;
    }

    @Override
    public final Object getWorkflowService() {
        return _workflowService;
    }

    @Override
    public DescriptiveManagedBean[] getDetailedManagedBeans() {
        // Copies the parent's beans into a growable list so the workflow bean can be appended.
        ArrayList<DescriptiveManagedBean> beans = new ArrayList<DescriptiveManagedBean>(
                Arrays.asList(super.getDetailedManagedBeans()));

        if (_workflowService != null) {
            // The workflow memory statistics bean is added only when a workflow service exists, at
            // FINE detail.
            addMBean(beans, null, _workflowService.getMemoryStatistics(), "MemoryContentWorkflowInfoCache",
                    DetailLevel.FINE);
        }

        return beans.toArray(new DescriptiveManagedBean[beans.size()]);
    }

    @Override
    public void clearWorkflowInfoCache(ContentId cid) {
        // A no-op when no workflow service exists, so the content listener can call it
        // unconditionally.
        if (_workflowService != null) {
            _workflowService.removeFromCache(cid);
        }
    }

    public class ContentLegacyServiceListener
            extends ContentServiceListener {
        public ContentLegacyServiceListener(ContentService contentService,
                int contentMemoryCacheSize,
                long contentMemoryCacheTimeout, int lookupMemoryCacheSize,
                long lookupMemoryCacheTimeout,
                int externalIdMemeoryCacheSize,
                long externalIdMemoryTimeoutTime,
                File contentRootDir,
                int maxPersistentVersions,
                boolean preAllocIds)
                throws IOException {
            super(contentService, contentMemoryCacheSize, contentMemoryCacheTimeout, lookupMemoryCacheSize,
                    lookupMemoryCacheTimeout, externalIdMemeoryCacheSize,
                    externalIdMemoryTimeoutTime, contentRootDir, maxPersistentVersions, preAllocIds);
        }

        @Override
        public void contentGone(ContentId cid) {
            // Parent cleanup runs first, then cached workflow info for the same id is cleared.
            super.contentGone(cid);

            clearWorkflowInfoCache(cid);
        }

        @Override
        public void removeFromLookupCache(ContentId cid) {
            super.removeFromLookupCache(cid);

            clearWorkflowInfoCache(cid);
        }

        @Override
        public void updateLookupCache(RealContentId rcid, Integer viewId, int statusCode) {
            super.updateLookupCache(rcid, viewId, statusCode);

            // The real content id is passed directly as the id whose workflow info is cleared.
            clearWorkflowInfoCache(rcid);
        }
    }

    public class WorkflowServiceListener extends WorkflowServiceCaching {
        public WorkflowServiceListener(WorkflowService original, int workflowServiceCacheSize) {
            super(original, workflowServiceCacheSize);
        }

        @Override
        public void setContentWorkflowId(RealContentId rcid, RealContentId wrcid, CMSubject subject)
                throws CMSServerException, CMSSecurityException, CMSConflictException,
                CMSNotFoundException {
            // The lookup entry is dropped only after the workflow change returns; if the parent
            // call throws, the lookup cache is left as it was.
            super.setContentWorkflowId(rcid, wrcid, subject);
            _contentService.removeFromLookupCache(rcid.getContentId());
        }

        @Override
        public void doContentWorkflowAction(RealContentId rcid,
                WorkflowAction action, CMSubject subject) throws CMSServerException,
                CMSSecurityException, CMSConflictException, CMSNotFoundException {
            super.doContentWorkflowAction(rcid, action, subject);
            _contentService.removeFromLookupCache(rcid.getContentId());
        }
    }

    protected class ManagementLegacyServiceListener extends ManagementServiceListener {
        public ManagementLegacyServiceListener(ManagementService target, int primaryView,
                long cacheUpdateInterval, File cacheRootDir) throws IOException {
            super(target, primaryView, cacheUpdateInterval, cacheRootDir);
        }

        @Override
        public void invalidateCaches(CMSubject subject) {
            super.invalidateCaches(subject);

            if (_workflowService != null) {
                _workflowService.clearCache();
            }
        }
    }

    public class LegacyServiceListener extends LegacyServiceInterceptor {
        public LegacyServiceListener(LegacyService legacyService) {
            super(legacyService);
        }

        private ContentTransfer legacySaveInternal(ContentTransferCommand content,
                ContentTransferFilter filter, CMSubject subject) throws CMSServerException,
                CMSSecurityException, CMSNotFoundException, CMSConflictException {
            // INFO_FILTER is combined with the caller's filter so the result carries the
            // ContentInfo that the next line needs.
            ContentTransfer ct = super.legacySave(content,
                    StdContentTransferFilter.INFO_FILTER.and(filter), subject);

            // Evicts the saved content's metadata from the management cache so later reads see the
            // save.
            _managementService.removeContentFromCache(ct.getContentInfo());

            return ct;
        }

        @Override
        public ContentTransfer legacySave(ContentTransferCommand content, ContentTransferFilter filter,
                CMSubject subject) throws CMSServerException, CMSSecurityException,
                CMSNotFoundException, CMSConflictException {
            String externalId = content.getExternalId();

            if (null != externalId) {
                // The lock is obtained per external id, so saves for the same external id run one
                // at a time here.
                Object lock = _contentService.getSharedExternalIdLock(externalId);
                ContentTransfer transfer;

                synchronized (lock) {
                    try {
                        transfer = legacySaveInternal(content, filter, subject);
                    } catch (CMSSecurityException e) {
                        _contentService.removeFromExternalIdCache(externalId);
                        throw e;
                    } catch (CMSConflictException e) {
                        _contentService.removeFromExternalIdCache(externalId);
                        throw e;
                    }
                }

                return transfer;
            }

            return legacySaveInternal(content, filter, subject);
        }

        @Override
        public ContentTransfer[] batchCommit(ContentTransferCommand[] cmds,
                ContentTransferFilter filter, CMSubject caller) throws CMSSecurityException,
                CMSNotFoundException, CMSConflictException {
            // A single command is routed to the content service's commit with the caller's filter,
            // instead of the batch path below.
            if (cmds.length == 1) {
                return new ContentTransfer[] { _contentService.commit(cmds[0], filter, caller) };
            } else {
                // The batch runs with ALL_FILTER rather than the caller's filter, so results hold
                // full transfers for the cache; the caller's filter is not applied to what is
                // returned.
                ContentTransfer[] result = super.batchCommit(cmds, StdContentTransferFilter.ALL_FILTER, caller);

                // Only OK results update caches. For example, with three commands of which one
                // fails, two versions are marked updated, cached, and dropped from the lookup
                // cache.
                for (ContentTransfer ct : result) {
                    if (StatusCode.isOk(ct.getStatusCode())) {
                        RealContentId rcid = ct.getRealContentId();

                        _managementService.contentUpdated(rcid);
                        _contentService.addContentVersionToCache(ct);
                        _contentService.removeFromLookupCache(rcid.getContentId());
                    }
                }

                return result;
            }
        }

        @Override
        public ContentId translateExternalId(int major, String externalId, CMSubject caller)
                throws CMSServerException, CMSSecurityException {
            // The major argument is not used; translation goes through the content service and its
            // external id cache.
            return _contentService.translateExternalId(externalId, caller);
        }
    }
}
