/*
 * Routes legacy and workflow service calls across several content repositories by content major
 * number. The constructor builds a delegating service for each kind only when the default
 * repository or some listed repository exposes that service; otherwise the matching getter returns
 * null. Each inner service picks a repository through the outer class's delegate(major), fetches
 * that repository's service and forwards the call with its arguments unchanged. The legacy service
 * can also derive a major from a search expression. When no major is found, it falls back to the
 * superclass's legacy service.
 */
package com.dorvavia.service.cm.legacy;

import com.dorvavia.cm.client.ContentRepositoryClient;
import com.dorvavia.cm.search.db.Major;
import com.dorvavia.cm.search.db.ReferringTo;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.basic.server.ContentRepositoryDelegating;

import java.util.logging.Logger;

public class LegacyContentRepositoryDelegating extends
        ContentRepositoryDelegating {
    @SuppressWarnings("unused")
    private static final Logger LOG = LogUtil.getLog();

    protected WorkflowService _workflowService;
    protected LegacyService _legacyService;

    /**
     * Requires a non-null default repository and at least one repository in the array, since
     * repositories[0] and defaultRepository are read unconditionally; the first array element
     * becomes the superclass's first argument.
     */
    public LegacyContentRepositoryDelegating(
            ContentRepositoryClient defaultRepository, ContentRepository[] repositories) {
        super(repositories[0], defaultRepository, repositories);
        
        // The default repository is checked first, and the loop condition stops scanning at the
        // first repository that has the service, so the loop may not run at all.
        boolean hasWorkflowService = defaultRepository.getContentRepository().getWorkflowService() != null;

        for (int i = 0; !hasWorkflowService && i < repositories.length; i++) {
            hasWorkflowService = repositories[i].getWorkflowService() != null;
        }

        // Presence is checked across all repositories together, not per major; each later call
        // relies on the chosen repository's own service.
        _workflowService = hasWorkflowService ?
                new DelegatingWorkflowService() :
                null;
                
         // Same detection as for the workflow service, done independently, so either delegating
         // service can exist without the other.
         boolean hasLegacyService = defaultRepository.getContentRepository().getLegacyService() != null;

         for (int i = 0; !hasLegacyService && i < repositories.length; i++) {
             hasLegacyService = repositories[i].getLegacyService() != null;
         }

         _legacyService = hasLegacyService ?
                 new DelegatingLegacyService() :
                 null;
    }

    @Override
    public Object getWorkflowService() {
        return _workflowService;
    }

    @Override
    public Object getLegacyService() {
        return _legacyService;
    }

    private class DelegatingLegacyService implements LegacyService {
        /**
         * Integer.MIN_VALUE serves as the sentinel for "no major found" in a search expression; a
         * caller passing this value as a major also takes the fallback path.
         */
        private static final int MAJOR_NOT_FOUND = -2147483648;

        /**
         * The fallback calls the superclass implementation explicitly; calling this class's
         * getLegacyService would return this delegating service itself and recurse without end.
         */
        protected LegacyService delegate(int major) {
            if (major == MAJOR_NOT_FOUND) {
                return (LegacyService) LegacyContentRepositoryDelegating.super.getLegacyService();
            } else {
                // The outer delegate(major) selects the repository; the cast is needed because
                // getLegacyService returns Object.
                return (LegacyService) LegacyContentRepositoryDelegating.this.delegate(major).getLegacyService();
            }
        }

        /**
         * A null id throws NullPointerException here, before any repository is contacted.
         */
        protected LegacyService delegate(ContentId id) {
            return delegate(id.getMajor());
        }

        protected LegacyService delegate(SearchExpression searchExpression) {
            return delegate(getFirstUsedMajor(searchExpression));
        }
        
        /**
         * Depth-first search that returns the first major met, checking the left subtree before
         * the right. For example, if the left side is a Major with majors {5, 7} and the right
         * side refers to content of major 9, the result is 5. A null expression yields the
         * sentinel.
         */
        private int getFirstUsedMajor(SearchExpression searchExpression) {
            int foundMajor = MAJOR_NOT_FOUND;
            if (searchExpression != null) {
                // A ReferringTo whose referringTo is null falls through to the generic branch and
                // is searched through its left and right children.
                if (searchExpression instanceof ReferringTo
                        && ((ReferringTo) searchExpression).referringTo != null) {
                    foundMajor = ((ReferringTo) searchExpression).referringTo
                            .getMajor();
                } else if (searchExpression instanceof Major) {
                    Major m = (Major) searchExpression;
                    // A null or empty majors array makes the single major field count instead.
                    if (m.majors != null && m.majors.length > 0) {
                        foundMajor = m.majors[0];
                    } else {
                        foundMajor = m.major;
                    }
                } else {
                    // The right side is searched only if the left produced no major.
                    foundMajor = getFirstUsedMajor(searchExpression.getLeft());
                    if (foundMajor == MAJOR_NOT_FOUND) {
                        foundMajor = getFirstUsedMajor(searchExpression
                                .getRight());
                    }
                }
            }
            return foundMajor;
        }

        /**
         * Creation is routed by the explicit major argument, not by any id.
         */
        @Override
        public ContentTransferCommand createNewContent(int major,
                int fixedMinor, int fixedVersion,
                boolean versioned,
                int maxVersionInfoHistoryHint,
                CMSubject caller) throws CMSServerException,
                CMSSecurityException, CMSNotFoundException,
                CMSConflictException {
            return delegate(major).createNewContent(major, fixedMinor,
                    fixedVersion, versioned, maxVersionInfoHistoryHint, caller);
        }

        @Override
        public ContentTransferCommand createContentTransferUpdateCommand(
                RealContentId latestCommittedId,
                ContentDataRead contentDataRead,
                boolean updateSuppliedContentData, int fixedVersion,
                CMSubject caller) throws CMSServerException,
                CMSSecurityException, CMSNotFoundException,
                CMSConflictException {
            return delegate(latestCommittedId).createContentTransferUpdateCommand(
                    latestCommittedId, contentDataRead,
                    updateSuppliedContentData, fixedVersion, caller);
        }

        @Override
        public ContentTransfer[] batchCommit(
                ContentTransferCommand[] cmds,
                ContentTransferFilter filter, CMSubject caller)
                throws CMSSecurityException, CMSNotFoundException,
                CMSConflictException {
            // The whole batch goes to the repository of the first command's major, so commands
            // with other majors go to that same repository. A null or empty batch returns null
            // without contacting any repository.
            if (cmds != null && cmds.length > 0) {
                return delegate(cmds[0].getMajor())
                        .batchCommit(cmds, filter, caller);

            }

            return null;
        }

        @Override
        public String getContentMetaDataComponent(ContentId id,
                String groupName,
                String name, CMSubject caller)
                throws CMSSecurityException, CMSNotFoundException {
            return delegate(id).getContentMetaDataComponent(id,
                    groupName, name, caller);
        }

        @Override
        public String[] getContentMetaDataComponentGroupNames(ContentId id,
                CMSubject caller) throws CMSSecurityException,
                CMSNotFoundException {
            return delegate(id).getContentMetaDataComponentGroupNames(id, caller);
        }

        @Override
        public String[] getContentMetaDataComponentNames(ContentId id, String groupName,
                CMSubject caller) throws CMSSecurityException,
                CMSNotFoundException {
            return delegate(id).getContentMetaDataComponentNames(id, groupName, caller);
        }

        @Override
        public void setContentMetaDataComponent(ContentId id, String groupName,
                String name, String value,
                CMSubject caller) throws CMSSecurityException,
                CMSNotFoundException, CMSConflictException {
            delegate(id).setContentMetaDataComponent(id,
                    groupName, name, value,  caller);
        }

        @Override
        public ContentTransfer legacySave(
                ContentTransferCommand content,
                ContentTransferFilter filter, CMSubject caller)
                throws CMSServerException, CMSSecurityException,
                CMSNotFoundException, CMSConflictException {
            // Saving is routed by the command's own major.
            return delegate(content.getMajor()).legacySave(content, filter, caller);
        }

        @Override
        public ContentTransfer legacyLoad(RealContentId contentId,
                ContentTransferFilter filter, CMSubject caller)
                throws CMSServerException, CMSSecurityException {
            return delegate(contentId).legacyLoad(contentId, filter, caller);
        }

        @Override
        public ContentInfo loadContentInfo(ContentId id,
                CMSubject caller)
                throws CMSSecurityException {
            return delegate(id).loadContentInfo(id, caller);
        }

        @Override
        public RealContentId getLatestVersion(ContentId id,
                CMSubject caller) throws CMSSecurityException {
            return delegate(id).getLatestVersion(id, caller);
        }

        @Override
        public ContentHistory loadContentHistory(ContentId id,
                CMSubject caller) throws CMSServerException,
                CMSSecurityException {
            return delegate(id).loadContentHistory(id, caller);
        }

        @Override
        public ContentId translateExternalId(int major, String externalId,
                CMSubject caller) throws CMSServerException,
                CMSSecurityException {
            return delegate(major).translateExternalId(major, externalId, caller);
        }

        @Override
        public int countContentIdsBySearchExpression(
                SearchExpression searchExpr,
                CMSubject subject) throws CMSSecurityException,
                CMSNotFoundException {
            // Search-based methods route by the first major found in the expression; an expression
            // with no major goes to the superclass's fallback service.
            return delegate(searchExpr).countContentIdsBySearchExpression(searchExpr, subject);
        }

        @Override
        public Object[] findContentIdsBySearchExpression(
                SearchExpression searchExpr,
                CMSubject subject) throws CMSSecurityException,
                CMSNotFoundException {
            return delegate(searchExpr).findContentIdsBySearchExpression(searchExpr, subject);
        }

        @Override
        public Object[] findContentIdsBySearchExpression(
                SearchExpression searchExpr, int limit, int offset,
                CMSubject subject) throws CMSSecurityException,
                CMSNotFoundException {
            return delegate(searchExpr).findContentIdsBySearchExpression(
                    searchExpr, limit, offset, subject);
        }

        @Override
        public Object[] getSecurityChildren(ContentId inContentId,
                CMSubject subject) throws CMSSecurityException,
                CMSNotFoundException {
            return delegate(inContentId).getSecurityChildren(inContentId, subject);
        }

        @Override
        public Object[] getReferringContentIds(ContentId inContentId,
                int versionFlag, String groupName, String name,
                CMSubject subject) throws CMSSecurityException,
                CMSNotFoundException {
            return delegate(inContentId).getReferringContentIds(
                    inContentId, versionFlag, groupName, name, subject);
        }
    }

    /**
     * Unlike the legacy service, there is no fallback here: each call is routed by the major of
     * its content or workflow id argument.
     */
    private class DelegatingWorkflowService implements WorkflowService {
        protected WorkflowService delegate(int major) {
            // The cast is needed because getWorkflowService returns Object.
            return (WorkflowService) LegacyContentRepositoryDelegating.this.delegate(major).getWorkflowService();
        }

        @Override
        public WorkflowInfo getWorkflowInfo(
                RealContentId workflowId, CMSubject subject)
                throws CMSServerException, CMSSecurityException {
            // Routed by the workflow id's major, not by any content id.
            return delegate(workflowId.getMajor()).getWorkflowInfo(workflowId, subject);
        }

        @Override
        public ContentWorkflowInfo getContentWorkflowInfo(
                ContentId contentId, CMSubject subject)
                throws CMSServerException, CMSSecurityException {
            return delegate(contentId.getMajor()).getContentWorkflowInfo(contentId, subject);
        }

        @Override
        public VersionWorkflowInfo getVersionWorkflowInfo(
                RealContentId contentId, CMSubject subject)
                throws CMSServerException, CMSSecurityException {
            return delegate(contentId.getMajor()).getVersionWorkflowInfo(
                    contentId, subject);
        }

        @Override
        public void setContentWorkflowId(RealContentId contentId,
                RealContentId workflowId, CMSubject subject)
                throws CMSServerException, CMSSecurityException,
                CMSConflictException, CMSNotFoundException {
            delegate(contentId.getMajor()).setContentWorkflowId(contentId, workflowId, subject);
        }

        @Override
        public void doContentWorkflowAction(RealContentId contentId,
                WorkflowAction action, CMSubject subject)
                throws CMSServerException, CMSSecurityException,
                CMSConflictException, CMSNotFoundException {
            delegate(contentId.getMajor()).doContentWorkflowAction(contentId, action, subject);
        }
    }
}
