package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Helper class for creating Content instances.
 */
@PublicApi
public class Creator {
    /**
     * Create a new Content.
     *
     * @return the id of the newly created Content
     */
    public static VersionedContentId createContent(CMServer cmServer, int major) throws CMException {
        // Delegates with a null security parent, so this call sets no explicit security parent.
        return createContent(cmServer, major, null);
    }
    
    /**
     * Same as the two-argument form, but the caller picks the security parent. Null is accepted,
     * since the shorter overload passes it.
     */
    public static VersionedContentId createContent(CMServer cmServer, int major, ContentId securityParentId) throws CMException {
        // Only the major comes from the caller. Minor and version are the fixed pair -2 and -999,
        // which every fresh-content path in this class uses. The id returned by the server, not
        // newId, identifies the created content.
        VersionedContentId newId = new VersionedContentId(major, -2, -999);
        
        // A null source means nothing is copied into the new content. copyContent passes the
        // original here instead.
        return cmServer.createContent(newId, null, securityParentId);
    }

    /**
     * Create an unversioned Content.
     *
     * @return the id of the newly created Content
     */
    public static VersionedContentId createUnversionedContent(CMServer cmServer, int major)
        throws CMException
    {
        // Delegates with a null security parent.
        return createUnversionedContent(cmServer, major, null);
    }

    /**
     * Create an unversioned Content.
     *
     * @return the id of the newly created Content
     */
    public static VersionedContentId createUnversionedContent(CMServer cmServer, int major, ContentId securityParentId)
        throws CMException
    {
        // This differs from createContent only in the version field, -6 instead of -999. That
        // value alone separates an unversioned request from a versioned one.
        VersionedContentId newId =
            new VersionedContentId(major,
                                   -2,
                                   -6);
        
        // No source is given, so the content starts empty.
        return cmServer.createContent(newId, null, securityParentId);
    }

    /**
     * Creates a new Content version that is a the copy of an existing
     * version.
     *
     * @param oldVersion an existing version of the Content to be
     *    copied from
     *
     * @return the id of the newly created Content version
     */
    public static VersionedContentId createContentVersion(CMServer cmServer, VersionedContentId oldVersion)
        throws CMException
    {
        // Keeps major and minor from oldVersion and replaces only the version. The result is a new
        // version of the same content, not a new content.
        VersionedContentId newVersion =
            new VersionedContentId(oldVersion, -999);

        // oldVersion is passed as the source, and no security parent is passed.
        return cmServer.createContent(newVersion, oldVersion, null);
    }

    /**
     * Copies an existing content under a new id.
     *
     * @param original content id of the content to copy
     *
     * @return the content id of the new content.
     */
    public static VersionedContentId copyContent(CMServer cmServer, VersionedContentId original)
        throws CMException
    {
        // Delegates with a null security parent.
        return copyContent(cmServer, original, null);
    }

    /**
     * Copies an existing content under a new id.
     *
     * @param original content id of the content to copy
     * @param securityParentId new security parent.
     *
     * @return the content id of the new content.
     */
    public static VersionedContentId copyContent(CMServer cmServer, VersionedContentId original, ContentId securityParentId)
        throws CMException
    {
        // Only the major is taken from original. Minor and version are the fresh-content pair, so
        // the result is a separate content in the same major. Contrast createContentVersion, which
        // keeps original's minor.
        VersionedContentId newContentId = new VersionedContentId(original.getMajor(), -2, -999);
        
        // original serves only as the data source; the new id is built above.
        return cmServer.createContent(newContentId, original, securityParentId);
    }

    /**
     * Create a new Content and lock it.
     *
     * @return a locked Content instance representing the newly
     *         created Content
     */
    public static Content createLockedContent(CMServer cmServer, int major)
        throws CMException
    {
        // Delegates with a null security parent.
        return createLockedContent(cmServer, major, null);
    }

    /**
     * Create a new Content and lock it.
     *
     * @param major What major part of a ContentId to use when
     * creating the new content.
     *
     * @param securityParentId What content to use as security parent,
     *        or null
     *
     * @return a locked Content instance representing the newly
     *         created Content
     */
    public static Content createLockedContent(CMServer cmServer, int major, ContentId securityParentId)
        throws CMException
    {
        // Same fresh-content id as createContent, but routed through the batch locking call.
        VersionedContentId newId = new VersionedContentId(major, -2, -999);
        
        return createLockedContent(cmServer, newId, securityParentId);
    }

    /**
     * Create a new Content creating given content id, and lock it.
     *
     * @param newId the contentId of the new content
     *
     * @return locked content
     */
    public static Content createLockedContent(CMServer cmServer, VersionedContentId newId, ContentId securityParentId)
        throws CMException
    {
        // Exactly one id is requested, and index 0 relies on the server returning one Content per
        // requested id.
        return cmServer.createLockedContents(new VersionedContentId[] { newId }, null, securityParentId)[0];
    }
        
    /**
     * Create a locked unversioned Content.
     *
     * @return a locked Content instance representing the newly
     *         created Content
     */
    public static Content createLockedUnversionedContent(CMServer cmServer, int major)
        throws CMException
    {
        // Delegates with a null security parent.
        return createLockedUnversionedContent(cmServer, major, null);
    }

    /**
     * Create a locked unversioned Content.
     *
     * @return a locked Content instance representing the newly
     *         created Content
     */
    public static Content createLockedUnversionedContent(CMServer cmServer, int major, ContentId securityParentId)
        throws CMException
    {
        // Uses version -6 as in createUnversionedContent, so the locked content is unversioned.
        VersionedContentId newId =
            new VersionedContentId(major,
                                   -2,
                                   -6);
        
        // A one-element request, so [0] is the only result.
        return cmServer.createLockedContents(new VersionedContentId[] { newId }, null, securityParentId)[0];
    }

    /**
     * Creates a new Content version that is a the copy of an existing
     * version.
     *
     * @param oldVersion an existing version of the Content to be copied from
     *
     * @return a locked Content instance representing the newly created Content version
     */
    public static Content createLockedContentVersion(CMServer cmServer, VersionedContentId oldVersion)
        throws CMException
    {
        // Keeps the content id of oldVersion and replaces only the version.
        VersionedContentId newVersion = new VersionedContentId(oldVersion, -999);

        // Source and new-id arrays are both of length one and pair up by index.
        return cmServer.createLockedContents(new VersionedContentId[] { newVersion },
                                             new VersionedContentId[] { oldVersion }, null)[0];
    }

    /**
     * Copies an existing content under a new id.
     *
     * @param original content id of the content to copy
     *
     * @return the locked new content.
     */
    public static Content copyContentLocked(CMServer cmServer, VersionedContentId original)
        throws CMException
    {
        // Delegates with a null security parent.
        return copyContentLocked(cmServer, original, null);
    }

    /**
     * Copies an existing content under a new id.
     *
     * @param original populate the new Content with data from this
     * one
     *
     * @param securityParentId set this as security parent for the new
     * content
     *
     * @return the locked new content.
     */
    public static Content copyContentLocked(CMServer cmServer, VersionedContentId original, ContentId securityParentId)
        throws CMException
    {
        // Only the major is carried over from original, so a new content is created rather than a
        // new version.
        VersionedContentId newContentId =
            new VersionedContentId(original.getMajor(),
                                   -2,
                                   -999);

        // original is paired by index with newContentId as the data source.
        return cmServer.createLockedContents(new VersionedContentId[] { newContentId },
                                             new VersionedContentId[] { original }, securityParentId)[0];
    }

    /**
     * Creates new Content instances and lock them.
     *
     * @param majors majors is an array where the length indicates how
     * many Content instances should be created, and the value the
     * major of each
     *
     * @return a locked Content instance array representing the
     * newly created Content instances
     */
    public static Content[] createLockedContents(CMServer cmServer, int[] majors)
        throws CMException
    {
        // Delegates with a null security parent.
        return createLockedContents(cmServer, majors, null);
    }

    /**
     * Creates new Content instances and lock them.
     *
     * @param majors majors is an array where the length indicates how
     * many Content instances should be created, and the value the
     * major of each
     *
     * @param securityParentId Set this as security parent for the new
     * content
     *
     * @return a locked Content instance array representing the
     * newly created Content instances
     */
    public static Content[] createLockedContents(CMServer cmServer, int[] majors, ContentId securityParentId)
        throws CMException
    {
        // ids[i] is built from majors[i], so results follow the order of majors. A null array
        // throws NullPointerException here. An empty array sends an empty request.
        VersionedContentId[] ids = new VersionedContentId[majors.length];

        for (int i = 0; i < majors.length; i++) {
            ids[i] = new VersionedContentId(majors[i],
                                            -2,
                                            -999);
        }

        // Null sources mean every new content starts empty. All of them share one security parent.
        return cmServer.createLockedContents(ids, null, securityParentId);
    }

    /**
     * Creates new Content version that is a the copy of existing
     * versions.
     *
     * @param oldVersions existing versions of the Content to be
     *   copied from
     *
     * @return locked Content instances representing the newly
     *  created Content versions
     */
    public static Content[] createLockedContentVersions(CMServer cmServer, VersionedContentId[] oldVersions)
        throws CMException
    {
        // One new version per entry, with each id keeping its source's content id. Example: an old
        // version of 2.0 with version 5 becomes 2.0 with version -999.
        VersionedContentId[] ids = new VersionedContentId[oldVersions.length];
        for (int i = 0; i < oldVersions.length; i++) {
            ids[i] = new VersionedContentId(oldVersions[i],
                                            -999);
        }

        // oldVersions is reused as the source array. It has the same length and order as ids by
        // construction.
        return cmServer.createLockedContents(ids, oldVersions, null);
    }

    /**
     * Copies existing contents into new contents.
     *
     * @param originals each Content will populate respective new Content with data
     *
     * @return the Content array of the newly created Content instances
     */
    public static Content[] copyContentsLocked(CMServer cmServer, VersionedContentId[] originals)
        throws CMException
    {
        // Delegates with a null security parent.
        return copyContentsLocked(cmServer, originals, null);
    }

    /**
     * Copies existing contents into new contents.
     *
     * @param originals each Content will populate respective new Content with data
     * @param securityParentId New Content's securityParent
     *
     * @return the Content array of the newly created Content instances
     */
    public static Content[] copyContentsLocked(CMServer cmServer, VersionedContentId[] originals, ContentId securityParentId)
        throws CMException
    {
        // A null originals throws NullPointerException, and so does a null element in the loop.
        VersionedContentId[] ids = new VersionedContentId[originals.length];

        for (int i = 0; i < originals.length; i++) {
            // Only the major of each original is used, so every copy is a new content in that
            // major.
            ids[i] = new VersionedContentId(originals[i].getMajor(),
                                            -2,
                                            -999);
        }

        // originals[i] is the data source for ids[i]. All copies get the same security parent.
        return cmServer.createLockedContents(ids, originals, securityParentId);
    }
}
