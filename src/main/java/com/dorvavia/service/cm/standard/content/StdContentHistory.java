/*
 * Pairs the content info, held through the inherited wrapper, with version infos keyed by commit
 * id. Because they sit in a TreeMap, getVersionInfos returns them in ascending commit-id order.
 * The copy constructor deep-copies both the info and the versions through StdCopyUtil. Reading
 * checks the class version, then the wrapped info, then a count followed by that many version
 * infos.
 */
package com.dorvavia.service.cm.standard.content;

import com.dorvavia.common.lang.ArrayUtil;
import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;
import com.dorvavia.service.cm.standard.StdCopyUtil;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;
import java.util.TreeMap;

public class StdContentHistory extends StdContentInfoWrapper implements ContentHistory,
        Externalizable {
    static final long serialVersionUID = -1L;

    private static final VersionInfo[] VMD_ARRAY_TYPE = new VersionInfo[0];

    /**
     * Maps a Long commit id to its VersionInfo; ascending key order is what makes the array
     * comparison in equals order-stable.
     */
    protected Map _vmdById = new TreeMap();

    public StdContentHistory() {
    }

    public StdContentHistory(DataInput di) throws IOException {
        readExternal(di);
    }

    public StdContentHistory(ContentInfo contentInfo) {
        this(contentInfo, null);
    }

    public StdContentHistory(ContentInfo contentInfo, VersionInfo[] versionInfos) {
        super(contentInfo);

        if (versionInfos != null) {
            for (int v = 0; v < versionInfos.length; v++) {
                addVersionInfo(versionInfos[v]);
            }
        }
    }

    public StdContentHistory(ContentHistory contentHistory) {
        this(StdCopyUtil.copyContentInfo(contentHistory), StdCopyUtil
                .copyVersionInfos(contentHistory.getVersionInfos()));
    }

    /**
     * Replaces any entry with the same commit id. Returns true when there was no earlier entry or
     * when it differed. Example: adding an equal info twice returns true and then false.
     */
    public boolean addVersionInfo(VersionInfo vmd) {
        long commitId = vmd.getRealContentId().getCommitId();
        VersionInfo old = (VersionInfo) _vmdById.put(new Long(commitId), vmd);

        return !vmd.equals(old);
    }

    /**
     * Returns the removed info, or null when no version has that commit id.
     */
    public VersionInfo removeVersionInfo(long commitId) {
        return (VersionInfo) _vmdById.remove(new Long(commitId));
    }

    public VersionInfo[] getVersionInfos() {
        return (VersionInfo[]) _vmdById.values().toArray(VMD_ARRAY_TYPE);
    }

    public VersionInfo getVersionInfo(long commitId) {
        return (VersionInfo) _vmdById.get(new Long(commitId));
    }

    @Override
    public String toString() {
        return "ContentHistory(CONTENTINFO:" + ObjectUtil.toString(getContentInfo())
                + ", VERSIONINFOS:" + _vmdById + ")";
    }

    @Override
    public int hashCode() {
        // The version count is shifted left by 8, so three versions contribute 768, and then XORed
        // with the complement of the wrapped info's hash.
        return (_vmdById.size() << 8) ^ ~super.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ContentHistory) {
            ContentHistory otherHistory = (ContentHistory) other;

            // The info fields are compared first; the version arrays are then compared element by
            // element in commit-id order.
            return StdContentInfo.equals(this, otherHistory)
                    && ArrayUtil.equals(getVersionInfos(), otherHistory.getVersionInfos());
        }

        return false;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        StdCMSObjectBroker.writeContentHistory(out, false, this);
    }

    public void readExternal(ObjectInput in) throws IOException {
        readExternal((DataInput) in);
    }

    public void readExternal(DataInput in) throws IOException {
        StdCMSObjectBroker.assertClassVersion(StdCMSObjectBroker.CONTENTHISTORY_CLASS_VERSION_ID,
                in.readInt());

        // The wrapped content info comes before the version count in the stream.
        super.readExternal(in);

        int nVersionDatas = in.readInt();

        for (int v = 0; v < nVersionDatas; v++) {
            addVersionInfo(StdCMSObjectBroker.readVersionInfo(in, false));
        }
    }
}
