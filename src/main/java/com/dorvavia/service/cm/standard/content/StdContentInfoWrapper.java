/*
 * Delegates every ContentInfo read to a held instance that can be replaced later. When no instance
 * is held, reads return defaults: null ids and strings, false, and a creation time of -1.
 * StdContentHistory builds on it. Hash, equality and serialization all go to the wrapped info.
 */
package com.dorvavia.service.cm.standard.content;

import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StdContentInfoWrapper implements ContentInfo, Externalizable {
    static final long serialVersionUID = -1L;

    private ContentInfo _contentInfo;

    public StdContentInfoWrapper() {
    }

    public StdContentInfoWrapper(ContentInfo contentInfo) {
        _contentInfo = contentInfo;
    }

    /**
     * Returns true only when the new info is not equal to the one it replaces; swapping in an
     * equal info returns false.
     */
    public boolean setContentInfo(ContentInfo contentInfo) {
        ContentInfo old = _contentInfo;

        _contentInfo = contentInfo;

        return !ObjectUtil.equals(contentInfo, old);
    }

    public ContentInfo getContentInfo() {
        return _contentInfo;
    }

    public ContentId getContentId() {
        return (_contentInfo != null) ? _contentInfo.getContentId() : null;
    }

    public boolean isVersionedContent() {
        return (_contentInfo != null) && _contentInfo.isVersionedContent();
    }

    public String getExternalId() {
        return (_contentInfo != null) ? _contentInfo.getExternalId() : null;
    }

    public String getCreatedBy() {
        return (_contentInfo != null) ? _contentInfo.getCreatedBy() : null;
    }

    /**
     * A creation time of -1 means that no info is held.
     */
    public long getCreationTime() {
        return (_contentInfo != null) ? _contentInfo.getCreationTime() : -1;
    }

    public ContentId getSecurityId() {
        return (_contentInfo != null) ? _contentInfo.getSecurityId() : null;
    }

    public ContentId getAclId() {
        return (_contentInfo != null) ? _contentInfo.getAclId() : null;
    }

    public RealContentId getLatestCommittedId() {
        return (_contentInfo != null) ? _contentInfo.getLatestCommittedId() : null;
    }

    @Override
    public int hashCode() {
        // The wrapper hashes the same way as the info it wraps.
        return ObjectUtil.hash(_contentInfo);
    }

    @Override
    public boolean equals(Object object) {
        // Another wrapper is compared by its wrapped info; any other object with the wrapped info
        // itself.
        if (object instanceof StdContentInfoWrapper) {
            object = ((StdContentInfoWrapper) object)._contentInfo;
        }
        return ObjectUtil.equals(_contentInfo, object);
    }

    @Override
    public String toString() {
        return "(" + ObjectUtil.toString(_contentInfo) + ")";
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Only the wrapped info is written, with no data of the wrapper's own.
        StdCMSObjectBroker.writeContentInfo(out, false, _contentInfo);
    }

    public void readExternal(ObjectInput in) throws IOException {
        readExternal((DataInput) in);
    }

    /**
     * Replaces any currently held info with the one that is read.
     */
    public void readExternal(DataInput in) throws IOException {
        _contentInfo = StdCMSObjectBroker.readContentInfo(in, false);
    }
}
