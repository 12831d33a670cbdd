package com.dorvavia.service.cm.standard.content;

import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;
import com.dorvavia.service.cm.standard.StdCopyUtil;

import java.io.DataInput;
import java.io.IOException;

/**
 * A content transfer object is a container object representing a single content
 * fetched from the content store. It holds the real content id, the content info,
 * the version info, the content data and a status code.
 */
public class StdContentTransfer implements ContentTransfer, java.io.Externalizable {
    /**
     * The stream layout comes from writeExternal/readExternal. Format compatibility is checked by
     * the class version id asserted in readExternal.
     */
    static final long serialVersionUID = -1L;
    /** The real content id */
    protected RealContentId _realContentId;
    /** the content info */
    protected ContentInfo _contentInfo;
    /** The version info */
    protected VersionInfo _versionInfo;
    /** The content data */
    protected ContentDataRead _contentDataRead;
    /** The content transfer status code */
    protected int _status;
    /**
     * Cached hash, where 0 means not computed yet, so every setter resets it to 0. A formula
     * result of exactly 0 is recomputed on each call. Being volatile, a race between threads only
     * recomputes the same value.
     */
    private volatile int _hashCode;

    public StdContentTransfer() {

    }

    public StdContentTransfer(DataInput di) throws IOException {
        readExternal(di);
    }

    public StdContentTransfer(RealContentId realContentId, int status) {
        this(realContentId, null, null, null, status);
    }

    /**
     * Create a new instance
     */
    public StdContentTransfer(RealContentId realContentId, ContentInfo contentInfo, VersionInfo versionInfo, ContentDataRead contentDataRead, int status) {
        _realContentId = realContentId;
        _contentInfo = contentInfo;
        _versionInfo = versionInfo;
        _contentDataRead = contentDataRead;
        _status = status;
    }

    /**
     * Reads the source only through ContentTransfer getters, so any implementation can be
     * converted. The status is an int and is taken directly.
     */
    public StdContentTransfer(ContentTransfer content) {
        this(StdCopyUtil.copyContentId(content.getRealContentId()),
                StdCopyUtil.copyContentInfo(content.getContentInfo()),
                StdCopyUtil.copyVersionInfo(content.getVersionInfo()),
                StdCopyUtil.copyContentData(content.getContentData()),
                content.getStatusCode());
    }

    public void setContentInfo(ContentInfo contentInfo) {
        _contentInfo = contentInfo;
        _hashCode = 0;
    }

    public void setVersionInfo(VersionInfo versionInfo) {
        _versionInfo = versionInfo;
        _hashCode = 0;
    }

    public void setContentDataRead(ContentDataRead contentData) {
        _contentDataRead = contentData;
        _hashCode = 0;
    }

    //--Implementation of ContentTransfer interface
    /**
   	 * Returns the real ID of this version.
   	 */
    public RealContentId getRealContentId() {
        return _realContentId;
    }

    /**
     * Returns a status code describing the performed requested service.
     */
    public int getStatusCode() {
        return _status;
    }

    /**
     * Returns the contentinfo
     */
    public ContentInfo getContentInfo() {
        return _contentInfo;
    }

    /**
     * Returns the version info
     */
    public VersionInfo getVersionInfo() {
        return _versionInfo;
    }

    /**
     * Returns the readable data.
     */
    public ContentDataRead getContentData() {
        return _contentDataRead;
    }

    //-- END Implementation of ContentTransfer interface


    /**
   	 * Returns a hash code for this
   	 */
    public int hashCode() {
        if (_hashCode == 0) {
            _hashCode = hashCode(this);
        }
        return _hashCode;
    }

    /**
       * Generate hashcode
       */
    public static int hashCode(ContentTransfer ct) {
        // Starts at 4711, then for each part multiplies by 37 and adds that part's hash. Status 2
        // gives 4711*37+2 = 174309 before the id is mixed in. Overflow wraps in int arithmetic.
        // Changing the order of parts changes every hash.
        int result = 4711;

        result = 37 * result + ct.getStatusCode();
        result = 37 * result + ObjectUtil.hash(ct.getRealContentId());
        result = 37 * result + ObjectUtil.hash(ct.getContentInfo());
        result = 37 * result + ObjectUtil.hash(ct.getVersionInfo());
        result = 37 * result + ObjectUtil.hash(ct.getContentData());

        return result;
    }


    /**
   	 * Returns true if this and other are two of the same things
   	 */
    public boolean equals(Object other) {
        // Accepts any ContentTransfer, not only this class.
        if (other instanceof ContentTransfer) {
            ContentTransfer oTransfer = (ContentTransfer) other;
            return equals(this, oTransfer);
        } else {
            return false;
        }
    }

    /**
   	 * Returns true if ct1 and ct2 are two of the same things
   	 */
    public static boolean equals(ContentTransfer ct1, ContentTransfer ct2) {
        // Hash codes are compared first as a cheap reject, then status and each part through
        // ObjectUtil.equals.
        return ((ct1.hashCode() == ct2.hashCode()) && (ct1.getStatusCode()==ct2.getStatusCode()) &&
                ObjectUtil.equals(ct1.getRealContentId(), ct2.getRealContentId()) &&
                ObjectUtil.equals(ct1.getContentInfo(), ct2.getContentInfo()) &&
                ObjectUtil.equals(ct1.getVersionInfo(), ct2.getVersionInfo()) &&
                ObjectUtil.equals(ct1.getContentData(), ct2.getContentData()));
    }


    /**
     * Implements toString.
     */
    public String toString() {
        return "ContentTransfer(STATUS:" + _status + ",ID:" + ObjectUtil.toString(_realContentId) + ",CONTENT_INFO:" + ObjectUtil.toString(_contentInfo) + ",VERSION_INFO:" + ObjectUtil.toString(_versionInfo) + ",CONTENT_DATA:" + ObjectUtil.toString(_contentDataRead) + ")";
    }

    /**
     * Implements java.io.Externalizable
     */
    public void writeExternal(java.io.ObjectOutput out) throws IOException {
        // The layout is defined by StdCMSObjectBroker and must stay in step with the field order
        // read in readExternal.
        StdCMSObjectBroker.writeContentTransfer(out, false, this);
    }

    /**
     * Implements java.io.Externalizable
     */
    public void readExternal(java.io.ObjectInput in) throws IOException {
        // ObjectInput extends DataInput, so this cast always succeeds.
        readExternal((DataInput)in);
    }

    public void readExternal(DataInput in) throws IOException {
        // Rejects a stream written under another class version before any field is read. Fields
        // follow in this fixed order: status, id, content info, version info, content data.
        StdCMSObjectBroker.assertClassVersion(StdCMSObjectBroker.CONTENTTRANSFER_CLASS_VERSION_ID, in.readInt());
        _status = in.readInt();
        _realContentId = StdCMSObjectBroker.readRealContentId(in, true);
        _contentInfo = StdCMSObjectBroker.readContentInfo(in, true);
        _versionInfo = StdCMSObjectBroker.readVersionInfo(in, true);
        _contentDataRead = StdCMSObjectBroker.readContentDataRead(in, true);
    }

}
