/*
 * Holds the metadata of one content item: its id, whether it is versioned, external id, creator,
 * creation time, security and ACL ids, and the latest committed real id. The copy constructor
 * deep-copies every id through StdCopyUtil. A package-level static equals compares any two
 * ContentInfo objects and is also used by StdContentHistory. Writing is delegated to
 * StdCMSObjectBroker and reading happens here, in a fixed field order.
 */
package com.dorvavia.service.cm.standard.content;

import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;
import com.dorvavia.service.cm.standard.StdCopyUtil;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StdContentInfo implements ContentInfo, Externalizable {
    static final long serialVersionUID = -1L;

    protected ContentId _contentId;
    protected boolean _isVersioned;
    protected String _externalId;
    protected String _createdBy;
    protected long _creationTime;
    protected ContentId _securityId;
    protected ContentId _aclId;
    protected RealContentId _latestCommittedId;

    public StdContentInfo() {
    }

    public StdContentInfo(DataInput di) throws IOException {
        readExternal(di);
    }

    /**
     * The ACL id is passed before the security parent id, and the copy constructor relies on that
     * order.
     */
    public StdContentInfo(ContentId contentId, boolean isVersioned, String externalId,
            String createdBy, long creationTime, ContentId aclId, ContentId secParentId,
            RealContentId latestCommittedId) {
        _contentId = contentId;
        _aclId = aclId;
        _securityId = secParentId;
        _isVersioned = isVersioned;
        _externalId = externalId;
        _createdBy = createdBy;
        _creationTime = creationTime;
        _latestCommittedId = latestCommittedId;
    }

    public StdContentInfo(ContentInfo contentInfo) {
        this(StdCopyUtil.copyContentId(contentInfo.getContentId()), contentInfo
                .isVersionedContent(), contentInfo.getExternalId(), contentInfo.getCreatedBy(),
                contentInfo.getCreationTime(), StdCopyUtil.copyContentId(contentInfo.getAclId()),
                StdCopyUtil.copyContentId(contentInfo.getSecurityId()), StdCopyUtil
                        .copyContentId(contentInfo.getLatestCommittedId()));
    }

    public ContentId getContentId() {
        return _contentId;
    }

    /**
     * The content id is the only field that can be changed after construction or reading.
     */
    public void setContentId(ContentId contentId) {
        _contentId = contentId;
    }

    public boolean isVersionedContent() {
        return _isVersioned;
    }

    public String getExternalId() {
        return _externalId;
    }

    public String getCreatedBy() {
        return _createdBy;
    }

    public long getCreationTime() {
        return _creationTime;
    }

    public ContentId getSecurityId() {
        return _securityId;
    }

    public ContentId getAclId() {
        return _aclId;
    }

    public RealContentId getLatestCommittedId() {
        return _latestCommittedId;
    }

    @Override
    public int hashCode() {
        // Uses the latest committed id when one is set, otherwise the content id's hash.
        if (_latestCommittedId != null) {
            return _latestCommittedId.hashCode();
        }

        return ObjectUtil.hash(_contentId);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ContentInfo) {
            return StdContentInfo.equals(this, (ContentInfo) other);
        }

        return false;
    }

    /**
     * Compares hashes first as a cheap rejection, then the scalar fields, then the ids. The
     * content id of ci1 is dereferenced directly, so it must be non-null.
     */
    static boolean equals(ContentInfo ci1, ContentInfo ci2) {
        return (ci1.hashCode() == ci2.hashCode())
                && (ci1.getCreationTime() == ci2.getCreationTime())
                && (ci1.isVersionedContent() == ci2.isVersionedContent())
                && ci1.getContentId().equals(ci2.getContentId())
                && ObjectUtil.equals(ci1.getLatestCommittedId(), ci2.getLatestCommittedId())
                && ObjectUtil.equals(ci1.getExternalId(), ci2.getExternalId())
                && ObjectUtil.equals(ci1.getCreatedBy(), ci2.getCreatedBy())
                && ObjectUtil.equals(ci1.getSecurityId(), ci2.getSecurityId())
                && ObjectUtil.equals(ci1.getAclId(), ci2.getAclId());
    }

    @Override
    public String toString() {
        return "ContentInfo(ID:" + _contentId + ", VERSIONED:" + _isVersioned
                + ", LATEST_COMMITTED_ID:" + _latestCommittedId + ", EXTERNAL_ID:"
                + ObjectUtil.toString(_externalId) + ", CREATED_BY:"
                + ObjectUtil.toString(_createdBy) + ", CREATION_TIME:"
                + TimeUtil.toString(_creationTime) + ", SECURITY_ID:"
                + ObjectUtil.toString(_securityId) + ", ACL_ID:" + ObjectUtil.toString(_aclId)
                + ")";
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        StdCMSObjectBroker.writeContentInfo(out, false, this);
    }

    public void readExternal(ObjectInput in) throws IOException {
        readExternal((DataInput) in);
    }

    /**
     * Field order in the stream: class version, creation time, versioned flag, external id,
     * creator, security id, ACL id, content id, then latest committed id.
     */
    public void readExternal(DataInput in) throws IOException {
        StdCMSObjectBroker.assertClassVersion(StdCMSObjectBroker.CONTENTINFO_CLASS_VERSION_ID, in
                .readInt());

        _creationTime = in.readLong();
        _isVersioned = in.readBoolean();
        _externalId = StdCMSObjectBroker.readUTF(in, true);
        _createdBy = StdCMSObjectBroker.readUTF(in, true);
        _securityId = StdCMSObjectBroker.readContentId(in, true);
        _aclId = StdCMSObjectBroker.readContentId(in, true);
        _contentId = StdCMSObjectBroker.readContentId(in, false);
        _latestCommittedId = StdCMSObjectBroker.readRealContentId(in, true);
    }
}
