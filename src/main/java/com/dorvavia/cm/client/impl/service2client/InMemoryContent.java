/*
 * Wraps a content transfer that is built locally from the given id numbers, so the ContentImpl
 * machinery can be used for content that never came from the server. The versioned id, the input
 * template id and the security parent id are fixed when the object is constructed; the template
 * and parent ids may be null. Reads that would need server data either throw
 * UnsupportedOperationException or return null or empty results. Permission checks always pass,
 * and the lock info always reports an unversioned lock on the content's own id. The input template
 * id falls back to the superclass's content data only when none was fixed at construction.
 */
package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentInfo;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.TagInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.WorkflowInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.service.cm.standard.content.StdContentTransfer;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.UserId;

import java.io.IOException;
import java.io.InputStream;

/**
 * Content held entirely in memory, backed by a freshly created content
 * transfer rather than content fetched from the server. Locking and cache
 * operations are no-ops and most server-side operations are unsupported.
 */
public class InMemoryContent extends ContentImpl {
    /**
     * Built from the same major, minor and version as the transfer's real content id, so
     * getContentId and the transfer agree; it is also the subject of the lock info returned by
     * getLockInfo.
     */
    private final VersionedContentId _contentId;
    /**
     * When non-null, this pins the input template: getInputTemplateId returns it without reading
     * content data, and setInputTemplateId refuses to change it. Null leaves the template to the
     * superclass.
     */
    private final ContentId _inputTemplateId;
    /**
     * The only source of a security parent, because setSecurityParentId throws; when it is null,
     * getSecurityParentId throws instead of returning null.
     */
    private final ContentId _securityParentId;

    /**
     * Passes a null input template, so the template is not pinned and can still be set through
     * setInputTemplateId.
     */
    public InMemoryContent (ClientContentContainer serverImpl) {
        this(null, serverImpl);
    }

    public InMemoryContent(ContentId inputTemplateId,
            ClientContentContainer serverImpl) {
        // Uses the same default id numbers as the constructor with a security parent; both chain
        // to the full constructor.
        this(-1, -1, -2, null, inputTemplateId, serverImpl);
    }

    public InMemoryContent(ContentId securityParentId, ContentId inputTemplateId,
            ClientContentContainer serverImpl) {
        this(-1, -1, -2, securityParentId, inputTemplateId, serverImpl);
    }

    public InMemoryContent(int major, int minor, int version,
            ContentId inputTemplateId, ClientContentContainer serverImpl) {
        this(major, minor, version, null, inputTemplateId, serverImpl);
    }

    public InMemoryContent(int major, int minor, int version,
            ContentId securityParentId, ContentId inputTemplateId, ClientContentContainer serverImpl) {
        // The transfer is created here rather than fetched, which is why server-backed operations
        // below cannot be supported. The trailing true sits where the other ContentImpl subclasses
        // forward their isWritable flag.
        super(serverImpl, new StdContentTransfer(
                new StdRealContentId(major, minor, version), 20000),
                true);
        // Reuses the three numbers passed to the transfer, so the client-side id matches the
        // transfer's id.
        this._contentId = new VersionedContentId(major, minor, version);
        this._inputTemplateId = inputTemplateId;
        this._securityParentId = securityParentId;
    }

    @Override
    protected void afterSet(CMSubject caller) throws CMException {
    }

    @Override
    public void assertLocked() throws CMException {
    }

    @Override
    public boolean checkPermission(String permission, boolean checkSessionKey) {
        // Grants every permission whatever the arguments, consistent with getAclId returning null:
        // there is no ACL to check against.
        return true;
    }

    @Override
    public void clearCache() throws CMException {
    }

    @Override
    public void clearCache(CMSubject subject) throws CMSSecurityException,
            CMSNotFoundException {
    }

    @Override
    public void commit() throws CMException {
        throw new UnsupportedOperationException();
    }

    @Override
    public AclId createAcl() throws CMException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void flushCache() throws CMException {
    }

    @Override
    public void forcedUnlock() throws CMException {
    }

    @Override
    public AclId getAclId() {
        return null;
    }

    @Override
    public TagInfo[] getAllTagInfos() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getContentCreationTime() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ContentInfo getContentInfo() {
        throw new UnsupportedOperationException();
    }

    @Override
    public UserId getCreatedBy() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExternalContentId getExternalId() throws CMException {
        return null;
    }

    @Override
    public int getLatestCommittedVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public LockInfo getLockInfo() {
        // Since lock, unlock and forcedUnlock do nothing, this method always reports the same
        // unversioned lock on _contentId, which matches isUnversionedContent returning true.
        return LockInfo.createUnversionedLock(_contentId);
    }

    @Override
    public String getMetaDataComponent(String groupName, String name)
            throws CMException {
        return null;
    }

    @Override
    public String[] getMetaDataComponentGroupNames() throws CMException {
        // Metadata reads return empty arrays rather than null, so callers can iterate over them
        // without a null check; setMetaDataComponent throws, so these can never become non-empty.
        return new String[0];
    }

    @Override
    public String[] getMetaDataComponentNames(String groupName) throws CMException {
        return new String[0];
    }

    @Override
    public ContentId[] getReferringContentIds(int versionFlag, String groupName, String name)
            throws CMException {
        // No content is ever recorded as referring to this one; the empty array is typed
        // VersionedContentId[] but is returned as ContentId[].
        return new VersionedContentId[0];
    }

    @Override
    public ContentId getSecurityParentId() {
        // Only a value given to the constructor can be returned.
        if (_securityParentId != null) {
            return _securityParentId;
        }

        throw new UnsupportedOperationException();
    }

    @Override
    public VersionInfo getVersionInfo() throws CMRuntimeException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isUnversionedContent() {
        return true;
    }

    @Override
    protected com.dorvavia.service.cm.api.content.ContentInfo loadContentInfo(
            CMSubject caller) throws CMSSecurityException, CMSNotFoundException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void lock() throws CMException {
    }

    @Override
    public void lock(long expireTimeoutMillis) throws CMException {
    }

    @Override
    public void lockMetaData() throws CMException {
    }

    @Override
    public void lockMetaData(long expireTimeoutMillis) throws CMException {
    }

    @Override
    public VersionedContentId[] remove() throws CMException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeAcl() throws CMException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setExternalId(String externalId) throws CMException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setMetaDataComponent(String groupName, String name, String value)
            throws CMException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSecurityParentId(ContentId securityParentId) throws CMException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unlock() throws CMException {
    }

    @Override
    public void createDirectory(String string, boolean parents)
            throws CMException, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteDirectory(String path, boolean children)
            throws CMException, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteFile(String path) throws CMException, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void importFile(String path, InputStream inputStream)
            throws CMException, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public VersionedContentId getContentId() {
        return _contentId;
    }

    @Override
    public ContentId getInputTemplateId() throws CMException {
        // A pinned template id wins; otherwise the superclass resolves the id from the content
        // data.
        if (_inputTemplateId != null) {
            return _inputTemplateId;
        }

        return super.getInputTemplateId();
    }

    @Override
    public void setInputTemplateId(ContentId inputTemplateId)
            throws CMException {
        // The call is refused whenever a template was pinned, even with the same value: with
        // template X pinned, setInputTemplateId(X) still throws ContentOperationFailedException.
        if (_inputTemplateId != null) {
            throw new ContentOperationFailedException("Can not set input "
                    + "template ID when it is fixed by constructor");
        }

        super.setInputTemplateId(inputTemplateId);
    }

    @Override
    public String toString() {
        // Shows the content data; if getContentData throws CMException, it falls back to the
        // superclass's toString, so toString never propagates that exception.
        try {
            return getContentData().toString();
        } catch (CMException e) {
            return super.toString();
        }
    }
}
