/*
 * Adapts a CMServer to the policy server API by handing it to PolicyCMServerBase together with a
 * policy cache, then forwarding every overridden call to the inherited server field. The methods
 * here add no logic of their own: arguments, return values and CMExceptions pass through
 * unchanged. None of them reads or writes the cache given to the base class. Whatever these calls
 * change, such as removals or the current caller, lives in the wrapped server.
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
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.filter.ContentListFilterChain;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.common.collections.LRUCache;
import com.dorvavia.common.collections.WeakBackedMap;
import com.dorvavia.user.server.Caller;

/**
 * Policy CM server that delegates all calls to a wrapped CMServer and
 * caches policies in a weakly backed LRU cache of the given size.
 */
public class PolicyCMServerWrapper extends PolicyCMServerBase
{

    /**
     * The same maxCacheSize goes to the base class and sets the capacity of the LRUCache, so the
     * two sizes always match. The LRUCache is wrapped by WeakBackedMap.back before the base
     * receives it.
     */
    public PolicyCMServerWrapper(CMServer server, int maxCacheSize) {
        super(server, maxCacheSize, WeakBackedMap.back(new LRUCache<>(maxCacheSize)));
    }
    
    @Override
    public void removeContent(ContentId id) throws CMException
    {
        // Removal is only forwarded; this method does not evict a cached policy for the id from
        // the cache held by the base class.
        server.removeContent(id);
    }

    @Override
    public void assertLocked(ContentId id) throws CMException
    {
        server.assertLocked(id);
    }

    @Override
    public boolean checkPermission(ContentId contentId, String permissionId,
            boolean throwOnNoPermission) throws CMException
    {
        // throwOnNoPermission is passed through unchanged, so the wrapped server decides whether a
        // denied permission yields false or an exception.
        return server.checkPermission(contentId, permissionId, throwOnNoPermission);
    }

    @Override
    public ContentInfo getContentInfo(ContentId id) throws CMException
    {
        return server.getContentInfo(id);
    }

    @Override
    public LockInfo getLockInfo(ContentId contentId) throws CMException
    {
        return server.getLockInfo(contentId);
    }

    @Override
    @Deprecated
    public TagInfo[] getAllTagInfos(ContentId contentId) throws CMException
    {
        return server.getAllTagInfos(contentId);
    }

    @Override
    public ContentId[] getReferringContentIds(ContentId contentId,
            int versionType) throws CMException
    {
        return server.getReferringContentIds(contentId, versionType);
    }

    @Override
    public ContentId[] getReferringContentIds(ContentId contentId,
            int versionType, String fieldName, String tagSet)
            throws CMException
    {
        // Forwards the field name and tag set exactly as given, null included, so the wrapped
        // server decides how they narrow the referring ids.
        return server.getReferringContentIds(
                contentId, versionType, fieldName, tagSet);
    }

    @Override
    public VersionInfo getVersionInfo(VersionedContentId versionedId)
            throws CMException
    {
        return server.getVersionInfo(versionedId);
    }

    @Override
    public WorkflowInfo getWorkflowInfo(VersionedContentId versionedId)
            throws CMException
    {
        return server.getWorkflowInfo(versionedId);
    }

    @Override
    public VersionedContentId findContentIdByExternalId(ExternalContentId extId)
            throws CMException
    {
        return server.findContentIdByExternalId(extId);
    }

    @Override
    public int getMajorByName(String name) throws CMException
    {
        return server.getMajorByName(name);
    }

    @Override
    public Caller getCurrentCaller()
    {
        return server.getCurrentCaller();
    }

    @Override
    public void setCurrentCaller(Caller currentCaller)
    {
        // No caller is stored in the wrapper: the getter and setter both act on the wrapped
        // server, so the caller state is whatever that server keeps and is shared with any other
        // code holding it.
        server.setCurrentCaller(currentCaller);
    }

    @Override
    public MajorInfo[] getHandledMajors()
    {
        return server.getHandledMajors();
    }

    @Override
    public MajorInfo getMajorInfo(int majorId) throws CMException
    {
        return server.getMajorInfo(majorId);
    }

    @Override
    public ContentHistory getContentHistory(ContentId contentId)
            throws CMException
    {
        return server.getContentHistory(contentId);
    }

    @Override
    public VersionedContentId translateSymbolicContentId(
            ContentId symbolicContentId) throws CMException
    {
        return server.translateSymbolicContentId(symbolicContentId);
    }

    /**
     * The deprecated search methods stay deprecated here and forward unchanged, so calls made
     * through this type still produce deprecation warnings.
     */
    @Deprecated
    @Override
    public int countContentIdsBySearchExpression(SearchExpression se)
            throws CMException
    {
        return server.countContentIdsBySearchExpression(se);
    }

    @Deprecated
    @Override
    public VersionedContentId[] findContentIdsBySearchExpression(
            SearchExpression se) throws CMException
    {
        return server.findContentIdsBySearchExpression(se);
    }

    @Deprecated
    @Override
    public VersionedContentId[] findContentIdsBySearchExpression(
            SearchExpression se, int maxCount) throws CMException
    {
        return server.findContentIdsBySearchExpression(se, maxCount);
    }

    @Deprecated
    @Override
    public VersionedContentId[] findContentIdsBySearchExpression(
            SearchExpression se, int firstIndex, int maxCount)
            throws CMException
    {
        // firstIndex and maxCount keep their order when forwarded, and the wrapper does no paging
        // of its own.
        return server.findContentIdsBySearchExpression(se,
                firstIndex, maxCount);
    }

    @Override
    public ContentId[] getSecurityChildren(ContentId contentId)
            throws CMException
    {
        return server.getSecurityChildren(contentId);
    }

    @Override
    public int getTagIdByName(String tagName) throws CMException
    {
        return server.getTagIdByName(tagName);
    }

    @Override
    public String getTagNameById(int tagId) throws CMException
    {
        return server.getTagNameById(tagId);
    }

    @Override
    public ContentListFilterChain getContentListFilterChain()
            throws CMException
    {
        return server.getContentListFilterChain();
    }

    /**
     * Both the unfiltered read and getContent below go straight to the wrapped server; the wrapper
     * applies no filter chain itself, so any difference between the two comes from that server.
     */
    @Override
    public ContentRead getContentUnfiltered(ContentId id) throws CMException
    {
        return server.getContentUnfiltered(id);
    }

    @Override
    public ContentRead getContent(ContentId id) throws CMException
    {
        return server.getContent(id);
    }

    @Override
    public boolean contentExists(ContentId id) throws CMException
    {
        return server.contentExists(id);
    }

    @Override
    public LockInfo[] findAllLocks() throws CMException
    {
        // The array from the wrapped server is returned without being copied here.
        return server.findAllLocks();
    }    
}
