/*
 * Wraps another PolicyCMServer and passes each call straight to it with the same arguments,
 * returning its result and letting any CMException or runtime exception through unchanged. It
 * holds no state beyond the wrapped server and adds no checks, caching or ordering of its own, so
 * its behaviour is exactly that of the server given to the constructor. Since neither the class
 * nor its methods are final, a subclass can override chosen calls and leave the rest forwarding to
 * the wrapped server.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentHistory;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentInfo;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.MajorInfo;
import com.dorvavia.cm.TagInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.WorkflowInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.filter.ContentListFilterChain;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;

@PublicApi
public class PolicyCMServerAdapter implements PolicyCMServer {
    /**
     * The only state; set once in the constructor and never replaced by this class, so every call
     * made through one adapter reaches the same server.
     */
    private PolicyCMServer server;

    /**
     * No null check is made here: a null server is accepted, and each later call then fails with a
     * NullPointerException.
     */
    public PolicyCMServerAdapter(PolicyCMServer server) {
        this.server = server;
    }

    public void abortContent(Policy newVersion) throws CMException {
        server.abortContent(newVersion);
    }

    public void abortContent(Policy content, boolean removeNewVersion)
            throws CMException {
        // The boolean is forwarded unchanged; per PolicyCMServer, true also removes the newly
        // created content or version.
        server.abortContent(content, removeNewVersion);
    }

    public void abortContents(Policy[] content, boolean removeNewVersion)
            throws CMException {
        // The whole array is handed on in one call, so how a failure part way through the policies
        // is handled is decided by the wrapped server.
        server.abortContents(content, removeNewVersion);
    }

    public void assertLocked(ContentId contentId) throws CMException {
        // Returns normally or throws as the wrapped server decides; the CMException explaining why
        // the content is not locked reaches the caller as is.
        server.assertLocked(contentId);
    }

    public void commitContent(Policy newVersion) throws CMException {
        server.commitContent(newVersion);
    }

    public void commitContents(Policy[] newVersion) throws CMException {
        // The array goes over as one call rather than a loop over commitContent here, so the
        // wrapped server sees the whole batch.
        server.commitContents(newVersion);
    }

    public Policy createContent(int major, ContentId inputTemplate)
            throws CMException {
        // Each createContent overload maps one to one onto the server overload of the same shape;
        // no default security parent or input template is filled in here.
        return server.createContent(major, inputTemplate);
    }

    public Policy createContent(int major, ContentId securityParentId,
            ContentId inputTemplate) throws CMException {
        return server.createContent(major, securityParentId, inputTemplate);
    }

    public Policy createContent(VersionedContentId newContentId,
            ContentId securityParentId, ContentId inputTemplate)
            throws CMException {
        return server.createContent(newContentId, securityParentId, inputTemplate);
    }

    public Policy createContentCopy(VersionedContentId original)
            throws CMException {
        return server.createContentCopy(original);
    }

    public Policy createContentCopy(VersionedContentId original,
            ContentId securityParentId) throws CMException {
        return server.createContentCopy(original, securityParentId);
    }

    public Policy createContentVersion(VersionedContentId startVersion)
            throws CMException {
        return server.createContentVersion(startVersion);
    }

    public Policy createContentVersion(VersionedContentId startVersion,
            ContentId inputTemplate) throws CMException {
        return server.createContentVersion(startVersion, inputTemplate);
    }

    public Policy createContentVersion(VersionedContentId startVersion,
            ContentId inputTemplate, boolean setInputTemplate)
            throws CMException {
        // setInputTemplate is passed along untouched; when it is false the server ignores
        // inputTemplate, per PolicyCMServer.
        return server.createContentVersion(startVersion, inputTemplate, setInputTemplate);
    }

    public Policy createEmptyContentVersion(ContentId contentId,
            ContentId inputTemplateId) throws CMException {
        return server.createEmptyContentVersion(contentId, inputTemplateId);
    }

    public Policy createUnversionedContent(int major, ContentId inputTemplate)
            throws CMException {
        // Unversioned content can only be removed through removeContent, which this adapter also
        // forwards.
        return server.createUnversionedContent(major, inputTemplate);
    }

    public Policy createUnversionedContent(int major,
            ContentId securityParentId, ContentId inputTemplate)
            throws CMException {
        return server.createUnversionedContent(major, securityParentId, inputTemplate);
    }

    public Policy getPolicy(ContentId contentId) throws CMException {
        // The policy comes back exactly as the wrapped server built it; this adapter does not wrap
        // or alter it.
        return server.getPolicy(contentId);
    }

    /**
     * The deprecated overloads forward on their own, so a subclass that overrides only
     * getPolicy(ContentId) leaves callers of these overloads going straight to the wrapped server.
     */
    @Deprecated
    public Policy getPolicy(ContentId contentId, ContentId inputTemplate)
            throws CMException {
        return server.getPolicy(contentId, inputTemplate);
    }

    @Deprecated
    public Policy getPolicy(ContentId[] contentId) throws CMException {
        return server.getPolicy(contentId);
    }

    @Deprecated
    public Policy getPolicy(ContentId[] contentId, ContentId inputTemplate)
            throws CMException {
        return server.getPolicy(contentId, inputTemplate);
    }

    public Policy getPolicyFor(Content content) throws CMException {
        return server.getPolicyFor(content);
    }

    /**
     * As with getPolicy, each getPolicyFor overload needs its own override in a subclass to change
     * its behaviour.
     */
    @Deprecated
    public Policy getPolicyFor(Content content, ContentId inputTemplate)
            throws CMException {
        return server.getPolicyFor(content, inputTemplate);
    }

    @Deprecated
    public Policy getPolicyFor(Content[] content) throws CMException {
        return server.getPolicyFor(content);
    }

    @Deprecated
    public Policy getPolicyFor(Content[] content, ContentId inputTemplate)
            throws CMException {
        return server.getPolicyFor(content, inputTemplate);
    }

    public VersionInfo[] getVersionInfos(ContentId contentId)
            throws CMException {
        return server.getVersionInfos(contentId);
    }

    public void removeContent(ContentId contentId) throws CMException {
        // Per PolicyCMServer this removes the content and its whole security child tree; no
        // confirmation or lock check is added here.
        server.removeContent(contentId);
    }

    public boolean synonymousIds(ContentId id1, ContentId id2)
            throws CMException {
        // Equality is left to the server instead of ContentId.equals, so ids of different
        // ContentId subclasses can compare equal; the IgnoreVersion form also disregards the minor
        // number.
        return server.synonymousIds(id1, id2);
    }

    public boolean synonymousIdsIgnoreVersion(ContentId id1, ContentId id2)
            throws CMException {
        return server.synonymousIdsIgnoreVersion(id1, id2);
    }

    /**
     * From here on, the methods are those PolicyCMServer takes over from ReadOnlyCMServer; they
     * forward the same way.
     */
    public boolean checkPermission(ContentId contentId, String permission,
            boolean checkSessionKey) throws CMException {
        return server.checkPermission(contentId, permission, checkSessionKey);
    }

    @Deprecated
    public int countContentIdsBySearchExpression(SearchExpression searchExpr)
            throws CMException {
        return server.countContentIdsBySearchExpression(searchExpr);
    }

    public VersionedContentId findContentIdByExternalId(
            ExternalContentId externalId) throws CMException {
        return server.findContentIdByExternalId(externalId);
    }

    @Deprecated
    public VersionedContentId[] findContentIdsBySearchExpression(
            SearchExpression searchExpr) throws CMException {
        return server.findContentIdsBySearchExpression(searchExpr);
    }

    @Deprecated
    public VersionedContentId[] findContentIdsBySearchExpression(
            SearchExpression searchExpr, int limit) throws CMException {
        // Limit and offset are handed on unchanged; no paging defaults are applied in this class.
        return server.findContentIdsBySearchExpression(searchExpr, limit);
    }

    @Deprecated
    public VersionedContentId[] findContentIdsBySearchExpression(
            SearchExpression searchExpr, int limit, int offset)
            throws CMException {
        return server.findContentIdsBySearchExpression(searchExpr, limit, offset);
    }

    @Deprecated
    public TagInfo[] getAllTagInfos(ContentId contentId) throws CMException {
        return server.getAllTagInfos(contentId);
    }

    public ContentHistory getContentHistory(ContentId id) throws CMException {
        return server.getContentHistory(id);
    }

    public ContentInfo getContentInfo(ContentId contentId) throws CMException {
        return server.getContentInfo(contentId);
    }

    public ContentListFilterChain getContentListFilterChain()
            throws CMException {
        return server.getContentListFilterChain();
    }

    /**
     * This adapter applies no content-list filter chain of its own, so what comes back is whatever
     * the server's unfiltered read returns.
     */
    @Deprecated
    public ContentRead getContentUnfiltered(ContentId contentId)
            throws CMException {
        return server.getContentUnfiltered(contentId);
    }

    public Caller getCurrentCaller() {
        return server.getCurrentCaller();
    }

    public MajorInfo[] getHandledMajors() {
        return server.getHandledMajors();
    }

    public LockInfo getLockInfo(ContentId contentId) throws CMException {
        return server.getLockInfo(contentId);
    }

    public int getMajorByName(String major) throws CMException {
        return server.getMajorByName(major);
    }

    public MajorInfo getMajorInfo(int major) throws CMException {
        return server.getMajorInfo(major);
    }

    public ContentId[] getReferringContentIds(ContentId contentId,
            int versionFlag) throws CMException {
        // versionFlag, and in the next overload listGroup and referenceGroup, are forwarded
        // without checks; their meaning is the wrapped server's.
        return server.getReferringContentIds(contentId, versionFlag);
    }

    public ContentId[] getReferringContentIds(ContentId contentId,
            int versionFlag, String listGroup, String referenceGroup)
            throws CMException {
        return server.getReferringContentIds(contentId, versionFlag, listGroup, referenceGroup);
    }

    public ContentId[] getSecurityChildren(ContentId contentId)
            throws CMException {
        return server.getSecurityChildren(contentId);
    }

    public int getTagIdByName(String tagName) throws CMException {
        return server.getTagIdByName(tagName);
    }

    public String getTagNameById(int tagId) throws CMException {
        return server.getTagNameById(tagId);
    }

    public VersionInfo getVersionInfo(VersionedContentId contentId)
            throws CMException {
        return server.getVersionInfo(contentId);
    }

    public WorkflowInfo getWorkflowInfo(VersionedContentId contentId)
            throws CMException {
        return server.getWorkflowInfo(contentId);
    }

    /**
     * setCurrentCaller and getCurrentCaller both reach the wrapped server; this class keeps no
     * caller of its own.
     */
    public void setCurrentCaller(Caller caller) {
        server.setCurrentCaller(caller);
    }

    public VersionedContentId translateSymbolicContentId(ContentId id)
            throws CMException {
        // The symbolic id is resolved by the wrapped server into a versioned id; no translation is
        // cached here.
        return server.translateSymbolicContentId(id);
    }

	@Override
	public boolean contentExists(ContentId contentId) throws CMException {
		return server.contentExists(contentId);
	}

	@Override
	public ContentRead getContent(ContentId contentId) throws CMException {
		// Returns the server's ContentRead as is; unlike getContentUnfiltered, this read is not
		// deprecated.
		return server.getContent(contentId);
	}

    public LockInfo[] findAllLocks() throws CMException {
        // Lock scanning is done entirely by the wrapped server, and its array is returned without
        // being copied here.
        return server.findAllLocks();
    }


}
