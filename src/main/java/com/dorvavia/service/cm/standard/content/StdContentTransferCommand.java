package com.dorvavia.service.cm.standard.content;

import com.dorvavia.common.collections.CollectionUtil;
import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.StdCopyUtil;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The destination object for modifications
 */
public class StdContentTransferCommand implements ContentTransferCommand, java.io.Externalizable {
    /**
     * The stream layout comes from writeExternal/readExternal, guarded by the class version id
     * asserted in readExternal.
     */
    static final long serialVersionUID = -1L;
    /** Set containing Integer objects with the view ids */
    protected final Set _viewIds = new HashSet();
    /** Current commit command */
    protected int _command;

    /** Major ID */
    protected int _major;

    /** The maximum number of entries to keep in a version info history */
    protected int _maxVersionInfoHistoryHint = 0;

    /** Latest real id identifying the latest real version */
    protected RealContentId _latestCommittedId;

    /** The version id to use when committing */
    protected RealContentId _preAllocId;

    /** If this version should keep its lock */
    protected boolean _keepLock;

    /** Alternative unique id for this content */
    protected String _externalId;
    /**
     * The flag separates never set from set. setExternalId(null) still marks it set.
     */
    protected boolean _isExternalIdSet;

    /** ACL reference */
    protected ContentId _aclId;
    /**
     * setAclId sets this even for a null argument, and in that case _aclId keeps its previous
     * value.
     */
    protected boolean _isAclIdSet;

    /**
     * Same pattern as the ACL id: the flag records a setSecurityId call, even with null.
     */
    protected ContentId _securityId;
    protected boolean _isSecurityIdSet;

    /** Content specific data */
    protected ContentDataRead _contentData;

    /**
     * New-content command with code 1, an empty StdContentData and no latest committed id.
     */
    public static StdContentTransferCommand createNewContentVersionedCommand(int major, int maxVersionInfoHistoryHint, RealContentId preAllocedVersion) {
        StdContentData contentData = new StdContentData();

        StdContentTransferCommand ctc = new StdContentTransferCommand(1, preAllocedVersion, contentData);
        ctc.setMajor(major);
        ctc.setMaxVersionInfoHistoryHint(maxVersionInfoHistoryHint);

        return ctc;
    }

    /**
     * Same as the versioned factory except the command code is 2.
     */
    public static StdContentTransferCommand createNewContentUnversionedCommand(int major, int maxVersionInfoHistoryHint, RealContentId preAllocedVersion) {
        StdContentData contentData = new StdContentData();

        StdContentTransferCommand ctc = new StdContentTransferCommand(2, preAllocedVersion, contentData);
        ctc.setMajor(major);
        ctc.setMaxVersionInfoHistoryHint(maxVersionInfoHistoryHint);

        return ctc;
    }

    /**
     * Update command with code 3. latestCommittedId is required, and its major becomes the
     * command's major. contentData may be null.
     */
    public static StdContentTransferCommand createUpdateCommand(RealContentId latestCommittedId, RealContentId preAllocedVersion, StdContentData contentData) {
        if (latestCommittedId == null) {
            throw new NullPointerException("LatestCommittedId may not be null");
        }

        // Changes the caller's data object: data with no real id gets stamped with
        // latestCommittedId. Data that already has an id keeps it.
        if (contentData != null && contentData.getRealContentId() == null) {
            contentData.setContentId(latestCommittedId);
        }

        StdContentTransferCommand ctc = new StdContentTransferCommand(3, preAllocedVersion, contentData);

        ctc.setLatestCommittedId(latestCommittedId);
        ctc.setMajor(latestCommittedId.getMajor());

        return ctc;
    }

    public StdContentTransferCommand() {
    }

    public StdContentTransferCommand(DataInput in) throws IOException {
        readExternal(in);
    }

    /**
     * The id and data are stored as given, not copied.
     */
    public StdContentTransferCommand(int command, RealContentId preAllocatedId, ContentData contentData) {
        _command = command;
        _preAllocId = preAllocatedId;
        _contentData = contentData;
    }

    /**
     * Ids and content data are taken through StdCopyUtil. View ids are re-added through addToView,
     * so duplicates collapse. A null view id array means no views.
     */
    public StdContentTransferCommand(ContentTransferCommand ctc) {
        _command = ctc.getCommand();
        _preAllocId = StdCopyUtil.copyContentId(ctc.getPreAllocatedId());
        _contentData = StdCopyUtil.copyContentData(ctc.getContentData());
        _aclId = StdCopyUtil.copyContentId(ctc.getAclId());
        _externalId = ctc.getExternalId();
        _isAclIdSet = ctc.isAclIdSet();
        _isExternalIdSet = ctc.isExternalIdSet();
        _isSecurityIdSet = ctc.isSecurityIdSet();
        _keepLock = ctc.getKeepLock();
        _latestCommittedId = StdCopyUtil.copyContentId(ctc.getLatestCommittedId());
        _major = ctc.getMajor();
        _maxVersionInfoHistoryHint = ctc.getMaxVersionInfoHistoryHint();
        _securityId = StdCopyUtil.copyContentId(ctc.getSecurityId());
        int[] viewIds = ctc.getViewIds();

        if (viewIds != null) {
            for (int i = 0; i < viewIds.length; i++) {
                addToView(viewIds[i]);
            }
        }
    }

    /**
	 * Returns the commit command.
	 */
    public int getCommand() {
        return _command;
    }

    /**
	 * Return the major id.
	 */
    public int getMajor() {
        return _major;
    }

    /**
	 * Set the major id.
	 */
    public void setMajor(int major) {
        _major = major;
    }

    /**
	 * Returns the viewIds as an array.
	 */
    public int[] getViewIds() {
        // Order follows HashSet iteration and is unspecified. An empty set gives an empty array,
        // never null.
        Iterator bIds = _viewIds.iterator();
        int[] bIdArray = new int[_viewIds.size()];
        int c = 0;

        while (bIds.hasNext()) {
            bIdArray[c] = ((Integer) bIds.next()).intValue();
            c++;
        }

        return bIdArray;
    }

    /**
	 * Should lock be kept.
	 */
    public boolean getKeepLock() {
        return _keepLock;
    }


    /**
     * Return the external id
     */
    public String getExternalId() {
        return _externalId;
    }

    /**
     * Return the ACL id
     */
    public ContentId getAclId() {
        return _aclId;
    }

    /**
     * Returns the security id
     */
    public ContentId getSecurityId() {
        return _securityId;
    }

    /**
	 * Returns the content data of this command.
	 * The content data may be <code>null</code>.
	 */
    public ContentDataRead getContentData() {
        return _contentData;
    }

    public void setContentData(ContentDataRead data) {
        _contentData = data;
    }

    /**
	 * Returns a new empty content data object that can be added to this command. 
	 */
    public ContentData createContentData() {
        return new StdContentData();
    }

    /**
	 * Returns a copy of the read content data. The copy can be modified.
	 * The copy is obtained by using the createContentData method and
	 * doing a copy on that object.
	 */
    public ContentData copyContentData() {
        // The result is a fresh StdContentData, separate from _contentData. How much is taken over
        // is decided by ContentData.copy.
        ContentData data = createContentData();

        data.copy(_contentData);

        return data;
    }

    /**
	 * Returns the pre allocated id.
	 */
    public RealContentId getPreAllocatedId() {
        return _preAllocId;
    }

    /**
     * Sets the pre allocated id.
     */
    public void setPreAllocatedId(RealContentId preAllocatedId) {
        _preAllocId = preAllocatedId;
    }

    /**
	 * Returns the latest committed id.
	 * If this is a create command, null will be returned.
	 */
    public RealContentId getLatestCommittedId() {
        return _latestCommittedId;
    }

    public void setLatestCommittedId(RealContentId latestCommittedId) {
        _latestCommittedId = latestCommittedId;
    }

    /**
     * Returns the same field as getMaxVersionInfoHistoryHint.
     */
    public int getVersionInfoHistoryHint() {
        return _maxVersionInfoHistoryHint;
    }

    /**
	 * Sets whether the lock should be kept after commit.
	 */
    public void setKeepLock(boolean keepLock) {
        _keepLock = keepLock;
    }

    /**
	 * Adds a view id.
	 */
    public void addToView(int viewId) {
        // Duplicate view ids are ignored by the set. Removing an absent id is a no-op.
        _viewIds.add(new Integer(viewId));
    }

    public void removeViewId(int viewId) {
        _viewIds.remove(new Integer(viewId));
    }

    /**
	 * Sets an external id to this content and marks it as set.
	 */
    public void setExternalId(String externalId) {
        _isExternalIdSet = true;
        _externalId = externalId;
    }

    public boolean isExternalIdSet() {
        return _isExternalIdSet;
    }

    /**
     * Sets an ACL content id reference to this content
     */
    public void setAclId(ContentId aclId) {
        // Marks the ACL id as set even for null. A non-null id is wrapped in a new StdContentId.
        _isAclIdSet = true;

        if (aclId != null) {
            _aclId = new StdContentId(aclId);
        }
    }

    public boolean isAclIdSet() {
        return _isAclIdSet;
    }


    /**
     * Sets a security content id reference to this content
     */
    public void setSecurityId(ContentId securityId) {
        _isSecurityIdSet = true;

        if (securityId != null) {
            _securityId = new StdContentId(securityId);
        }
    }

    public boolean isSecurityIdSet() {
        return _isSecurityIdSet;
    }

    public void setMaxVersionInfoHistoryHint(int versionInfoHistory) {
        _maxVersionInfoHistoryHint = versionInfoHistory;
    }

    public int getMaxVersionInfoHistoryHint() {
        return _maxVersionInfoHistoryHint;
    }

    /**
	 * Generate hashcode
	 */
    public int hashCode() {
        // Uses only _preAllocId, or _contentData when that is null. Since equals checks hashes
        // first, commands with different preallocated ids never compare equal.
        return (_preAllocId != null) ? _preAllocId.hashCode() : ObjectUtil.hash(_contentData);
    }

    /**
	 * Compare this object with the argument object to see whether
	 * they are equal
	 */
    public boolean equals(Object other) {
        if (other instanceof ContentTransferCommand) {
            ContentTransferCommand ctc = (ContentTransferCommand) other;

            return ((hashCode() == ctc.hashCode()) &&
                    (_command == ctc.getCommand()) &&
                    (_major == ctc.getMajor()) &&
                    ObjectUtil.equals(_latestCommittedId, ctc.getLatestCommittedId()) &&
                    (_maxVersionInfoHistoryHint == ctc.getMaxVersionInfoHistoryHint()) &&
                    (_keepLock == ctc.getKeepLock()) &&
                    ObjectUtil.equals(_preAllocId, ctc.getPreAllocatedId()) &&
                    ObjectUtil.equals(_externalId, ctc.getExternalId()) &&
                    ObjectUtil.equals(_aclId, ctc.getAclId()) &&
                    ObjectUtil.equals(_contentData, ctc.getContentData()) &&
                    CollectionUtil.containsAll(_viewIds, ctc.getViewIds()) &&
                    ObjectUtil.equals(_securityId, ctc.getSecurityId()));
        }

        return false;
    }

    /**
	 * Parse this object into a string.
	 */
    public String toString() {
        StringBuffer b = new StringBuffer("ContentTransferCommand(");

        b.append("COMMAND:").append(_command);
        b.append(",MAJOR:").append(_major);
        b.append(",LATESTCOMMITTED:").append(ObjectUtil.toString(_latestCommittedId));
        b.append(",MAX_VERSION:").append(_maxVersionInfoHistoryHint);
        b.append(",KEEP_LOCK:").append(_keepLock);
        b.append(",PREALLOCED:").append(ObjectUtil.toString(_preAllocId));
        b.append(",EXTERNALID:").append(ObjectUtil.toString(_externalId));
        b.append(",SECURITY_ID:").append(ObjectUtil.toString(_securityId));
        b.append(",CONTENT_DATA:").append(ObjectUtil.toString(_contentData));

        return b.toString();
    }

    /**
     * Implements java.io.Externalizable
     */
    public void writeExternal(java.io.ObjectOutput out) throws IOException {
        StdCMSObjectBroker.writeContentTransferCommand(out, false, this);
    }

    /**
     * Implements java.io.Externalizable
     */
    public void readExternal(java.io.ObjectInput in) throws IOException {
        readExternal((DataInput)in);
    }

    public void readExternal(DataInput in) throws IOException {
        // Order must match StdCMSObjectBroker.writeContentTransferCommand. It runs: command,
        // major, history hint, then keep-lock, ACL-set, security-set and external-id-set flags.
        // Next come the latest id, preallocated id, ACL id, security id, external id and content
        // data. A count followed by that many view ids comes last.
        StdCMSObjectBroker.assertClassVersion(StdCMSObjectBroker.CONTENTTRANSFERCMD_CLASS_VERSION_ID, in.readInt());
        _command = in.readInt();
        _major = in.readInt();
        _maxVersionInfoHistoryHint = in.readInt();
        _keepLock = in.readBoolean();
        _isAclIdSet = in.readBoolean();
        _isSecurityIdSet = in.readBoolean();
        _isExternalIdSet = in.readBoolean();
        _latestCommittedId = StdCMSObjectBroker.readRealContentId(in, true);
        _preAllocId = StdCMSObjectBroker.readRealContentId(in, true);
        _aclId = StdCMSObjectBroker.readContentId(in, true);
        _securityId = StdCMSObjectBroker.readContentId(in, true);
        _externalId = StdCMSObjectBroker.readUTF(in, true);
        _contentData = StdCMSObjectBroker.readContentDataRead(in, true);

        // The count of view ids that follow. A negative count throws NegativeArraySizeException.
        int[] bIds = new int[in.readInt()];

        for (int i = 0; i < bIds.length; i++) {
            // Added to the existing set, so repeated ids in the stream collapse to one.
            _viewIds.add(new Integer(in.readInt()));
        }
    }
}
