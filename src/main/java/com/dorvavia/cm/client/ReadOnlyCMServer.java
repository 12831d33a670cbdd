package com.dorvavia.cm.client;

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
import com.dorvavia.cm.client.filter.ContentListFilterChain;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;

/**
 * Read only methods that is possible to invoke on the public CMServer
 * interface.
 */
@PublicApi
public interface ReadOnlyCMServer extends ContentProvider {
    Caller getCurrentCaller();

    void setCurrentCaller(Caller currentUser);

    /**
     * Get a unique ID for a major by name.
     *
     * @param majorName name of the major
     *
     * @return the id of the major assigned to the major name
     */
    int getMajorByName(String majorName)
        throws CMException;

    /**
     * Get the ids of all majors that this server has access to.
     */
    MajorInfo[] getHandledMajors();

    /**
     * Get information about a major.
     *
     * @param major specifies the major by id
     *
     * @return the requested MajorInfo
     */
    MajorInfo getMajorInfo(int major)
        throws CMException;

    /**
     * Get a list containing information about all versions of a Content
     *
     * @param base content identifier
     *
     * @return an array of TagInfo instances containing information about all versions of the
     * Content or (for unversioned Contents) all Content instances with the specified minor part of
     * the Content identifier
     */
    TagInfo[] getAllTagInfos(ContentId base)
        throws CMException;

    /**
     * Get the history of a Content.
     *
     * @param base content identifier
     * @return the history of the Content
     */
    ContentHistory getContentHistory(ContentId base)
        throws CMException;

    /**
     * Information about a content, taken by its ContentId.
     */
    ContentInfo getContentInfo(ContentId base)
        throws CMException;

    /**
     * Get the lock state for a Content version. If the version is locked there is a LockInfo
     * available with details of when and where the version was locked.
     */
    LockInfo getLockInfo(ContentId base)
        throws CMException;

    /**
     * Takes a VersionedContentId, because the information belongs to one specific version.
     */
    VersionInfo getVersionInfo(VersionedContentId versionedId)
        throws CMException;

    /**
     * Workflow information for one specific version.
     */
    WorkflowInfo getWorkflowInfo(VersionedContentId versionedId)
        throws CMException;

    /**
     * Get the ContentId of a Content with symbolic version name (e.g. "2.0.1016;$latest").
     *
     * @param contentId Content with symbolic version name
     *
     * @return the ContentId of the Content specified by the symbolic
     * name
     */
    VersionedContentId translateSymbolicContentId(ContentId contentId)
        throws CMException;

    /**
     * Execute a search expression and return the number of matching content ids.
     *
     * @param searchExpression parsed search expression
     * @return the number of matching content ids
     */
    int countContentIdsBySearchExpression(SearchExpression searchExpression) throws CMException;

    /**
     * Execute a search expression and return the matching content ids.
     *
     * @param searchExpression parsed search expression
     * @return the matching content ids
     */
    VersionedContentId[] findContentIdsBySearchExpression(SearchExpression searchExpression) throws CMException;

    /**
     * maxCount limits how many ids are returned.
     */
    VersionedContentId[] findContentIdsBySearchExpression(SearchExpression searchExpression, int maxCount) throws CMException;

    /**
     * firstResult and maxCount together select one page of the matching ids.
     */
    VersionedContentId[] findContentIdsBySearchExpression(SearchExpression searchExpression,
                                                          int firstResult,
                                                          int maxCount) throws CMException;

    /**
     * Looks up a content by its external id instead of its ContentId.
     */
    VersionedContentId findContentIdByExternalId(ExternalContentId externalId) throws CMException;

    /**
     * Get the Ids of Contents that are security children to this
     * Content.
     *
     * @return ContentId array of all Contents that inherit security
     *         properties from this Content.
     */
    ContentId[] getSecurityChildren(ContentId cid)
        throws CMException;

    /**
     * Find all Contents referring <code>referredId</code>.
     * @param referredId The id of the referred Content
     * @param versionSpecificity <code>REFERENCES_VERSION_SPECIFIC</code> or <code>REFERENCES_UNVERSIONED</code>
     * @return ContentId array of all referencing Contents
     */
    ContentId[] getReferringContentIds(ContentId referredId, int versionSpecificity)
            throws CMException;

    /**
     * Find all Contents referring <code>referredId</code>.
     *
     * @param cid
     *            The id of the referred Content
     * @param versionSpecificity
     *            <code>REFERENCES_VERSION_SPECIFIC</code> or
     *            <code>REFERENCES_UNVERSIONED</code>
     * @param referrerGroup If this parameter is not null, the
     *            referrer group specified with this parameter must
     *            point to the content we are looking for.
     * @param referrerName If this parameter is not null, the referrer
     *            name specified with this parameter must point to the
     *            content we are looking for.
     * @return ContentId array of all referencing Contents
     */
    ContentId[] getReferringContentIds(ContentId cid, int versionSpecificity, String referrerGroup, String referrerName)
            throws CMException;

    /** Check if the Content has a given permission
     *
     * @param permission permission to check
     */
    boolean checkPermission(ContentId cid,
                            String permission,
                            boolean allow)
        throws CMException;

    /**
     * Get a unique ID for a LockInfo user tag by name.
     *
     * @return the id assigned to the tag name
     */
    int getTagIdByName(String tagName) throws CMException;

    /**
     * Get a tag name corresponding to a unique tag id. This is the reverse operation of
     * {@link #getTagIdByName(String)}.
     *
     * @param tagId tag id
     * @return tag name
     */
    String getTagNameById(int tagId) throws CMException;

    /**
     * Get the content list filter.
     */
    public ContentListFilterChain getContentListFilterChain() throws CMException;

    /**
     * Get a Content without filtering.
     */
    ContentRead getContentUnfiltered(ContentId id)
        throws CMException;
}
