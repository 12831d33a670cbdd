package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Provides policies on requests for content rather than content objects.
 * Policies are typically used directly by clients. Internally, a policy
 * server uses the provided content objects to build policies.
 */
@PublicApi
public interface PolicyCMServer extends ReadOnlyCMServer {
    /**
     * Overloads without inputTemplate leave the template choice to the server. A failure to load
     * the policy surfaces as CMException.
     */
    Policy getPolicy(ContentId contentId)
            throws CMException;

    /**
     * inputTemplate decides which template the returned policy is built as.
     */
    Policy getPolicy(ContentId contentId, ContentId inputTemplate)
            throws CMException;

    /**
     * Several ids yield one Policy, just as Policy.init receives a Content array rather than a
     * single content.
     */
    Policy getPolicy(ContentId[] contentId)
            throws CMException;

    Policy getPolicy(ContentId[] contentId, ContentId inputTemplate)
            throws CMException;

    /**
     * The getPolicyFor variants start from Content objects the caller already holds, not from ids.
     */
    Policy getPolicyFor(Content content)
            throws CMException;

    Policy getPolicyFor(Content content, ContentId inputTemplate)
            throws CMException;

    Policy getPolicyFor(Content[] content)
            throws CMException;

    Policy getPolicyFor(Content[] content, ContentId inputTemplate)
            throws CMException;

    /**
     * Only the major of the new content is given here. The full id is not chosen by the caller,
     * unlike the VersionedContentId overload.
     */
    Policy createContent(int major, ContentId inputTemplate)
            throws CMException;

    /**
     * securityParentId places the new content in a security tree. removeContent on an ancestor
     * also removes everything in its security child tree.
     */
    Policy createContent(int major, ContentId securityParentId, ContentId inputTemplate)
            throws CMException;

    /**
     * The caller supplies the full VersionedContentId of the new content instead of only its
     * major.
     */
    Policy createContent(VersionedContentId newContentId,
            ContentId securityParentId,
            ContentId inputTemplate)
        throws CMException;


    /**
     * Creates an unversioned policy for the new content item.
     * To be able to commit this, you must have granted the minor
     * {@link com.dorvavia.cm.VersionedContentId#NEW_UNVERSIONED_VERSION} to yourself.
     * The implication is that you are not allowed to lock this
     * content. The only way to remove this content is with {@link #removeContent(ContentId)}.
     */
    Policy createUnversionedContent(int major, ContentId inputTemplate)
            throws CMException;

    /**
     * Creates an unversioned policy for the new content item.
     * To be able to commit this, you must have granted the minor
     * {@link com.dorvavia.cm.VersionedContentId#NEW_UNVERSIONED_VERSION} (as a minor) to yourself.
     * The implication is that you are not allowed to lock this
     * content. The only way to remove this content is with {@link #removeContent(ContentId)}.
     */
    Policy createUnversionedContent(int major,
            ContentId securityParentId,
            ContentId inputTemplate)
        throws CMException;

    /**
     * Creates a new policy that is based on the state of the given content version.
     */
    Policy createContentVersion(VersionedContentId startVersion)
            throws CMException;

    /**
     * Creates a new policy that is based on the state of the given content version.
     *
     * @param inputTemplateId If non-null, the policy will be an instance of the
     *  indicated input template.
     */
    Policy createContentVersion(VersionedContentId startVersion,
                                ContentId inputTemplateId)
            throws CMException;
    

    /**
     * Creates a new policy that is based on the state of the given content version.
     *
     * In addition to the functionality offered by {@link #createContentVersion(VersionedContentId, ContentId)},
     * this method allows you to change the input template of the created content version
     * without changing the actual content of this version.
     *
     * @param startVersion An id to the version of the same content that the new policy will add revisions to.
     * @param inputTemplate If <code>setInputTemplate</code> is true, then this must be
     *        the input template to which the top level content's should be changed. Otherwise,
     *        this is ignored.
     * @param setInputTemplate Whether or not to set the input template.
     */
    Policy createContentVersion(VersionedContentId startVersion,
                                ContentId inputTemplate,
                                boolean setInputTemplate)
            throws CMException;
    

    /**
     * Creates a new, empty version of the given content id.
     */
    Policy createEmptyContentVersion(ContentId contentId, ContentId inputTemplateId) throws CMException;

    /**
     * Creates a new content copy based on the state of the given content version. The policy returned
     * will be a different content without any connection to the instance mentioned in <tt>original</tt>.
     */
    Policy createContentCopy(VersionedContentId original)
        throws CMException;

    /**
     * Creates a new content copy with the given security parent.
     */
    Policy createContentCopy(VersionedContentId original, ContentId securityParentId)
        throws CMException;


    /**
     * Commits changes made to a policy.
     */
    void commitContent(Policy newVersion) throws CMException;

    /**
     * Commits changes made to a number of policies.
     */
    void commitContents(Policy[] newVersion) throws CMException;

    /**
     * Aborts changes made to a policy and unlocks its content.
     */
    void abortContent(Policy newVersion) throws CMException;

    /**
     * Aborts changes made to a policy and unlocks its content.
     * @param removeNewVersion if true, the newly created content (version) will be removed
     */
    void abortContent(Policy content, boolean removeNewVersion) throws CMException;

    /**
     * Aborts changes made to a number of policies and unlocks its content.
     * @param removeNewVersion if true, the newly created content (version) will be removed
     */
    void abortContents(Policy[] content, boolean removeNewVersion) throws CMException;
    
    /**
     * Returns info about all versions of the given content.
     */
    VersionInfo[] getVersionInfos(ContentId contentId) throws CMException;

    /**
     * Remove all data associated with a given content and all content in the
     * security child tree.
     */
    void removeContent(ContentId contentId) throws CMException;

    /**
     * Checks whether the given content must be locked by the current user,
     * and in that case whether that is true. If not, it just throws a
     * CMException telling why this was not true. This can be useful to check explicitly
     * before a lengthy operation in the content server that would be
     * futile if the content is not locked.
     */
    void assertLocked (ContentId contentId) throws CMException;

    /**
     * Scans the object server for currently held locks and returns an
     * entry of LockInfo for each locked content.
     */
    LockInfo[] findAllLocks() throws CMException;

    /**
     * Returns true if the two content ids point to the same major and minor
     * number - a ContentId can have different subclasses but if the this
     * method returns true its equivalent to x.equals(y).
     */
    boolean synonymousIds(ContentId id1, ContentId id2) throws CMException;

    /**
     * Returns true if the two content ids point to the same content
     * item, but potentially different versions or different ContentId
     * subclasses. Similar to synonymousIds but ignores the minor field.
     */
    boolean synonymousIdsIgnoreVersion(ContentId id1, ContentId id2) throws CMException;
}
