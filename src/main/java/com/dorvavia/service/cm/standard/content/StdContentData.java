/*
 * Holds the three group kinds of a content item in HashMaps, together with the real content id of
 * the version they belong to. An instance can be built empty, from an id, as a copy of any
 * ContentDataRead, or straight from a binary stream. Writing is delegated to StdCMSObjectBroker,
 * while reading is done here, so readExternal must consume fields in exactly the order that the
 * broker writes them. When an id is set, it alone decides the hash, while equality needs both
 * equal ids and equal group maps.
 */
package com.dorvavia.service.cm.standard.content;

import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public class StdContentData extends AbstractMapBasedContentData implements ContentData,
        Externalizable {
    static final long serialVersionUID = -1L;

    /**
     * These maps are handed out live to the base class, which reads and writes them in place.
     */
    protected Map _componentGroups = new HashMap();

    protected Map _referenceGroups = new HashMap();

    protected Map _fileGroups = new HashMap();

    protected RealContentId _realContentId;

    public StdContentData() {
    }

    /**
     * Reads the stream format directly from a DataInput, without going through Java object
     * serialization.
     */
    public StdContentData(DataInput di) throws IOException {
        readExternal(di);
    }

    public StdContentData(RealContentId contentId) {
        _realContentId = contentId;
    }

    /**
     * Keeps the source's id object as is, then copies all of its groups into fresh inner maps.
     */
    public StdContentData(ContentDataRead cdr) {
        _realContentId = cdr.getRealContentId();
        copy(cdr);
    }

    public void setContentId(RealContentId rid) {
        _realContentId = rid;
    }

    public RealContentId getRealContentId() {
        return _realContentId;
    }

    @Override
    protected Map getAllComponentGroups() {
        return _componentGroups;
    }

    @Override
    protected Map getAllReferenceGroups() {
        return _referenceGroups;
    }

    @Override
    protected Map getAllFileGroups() {
        return _fileGroups;
    }

    @Override
    public int hashCode() {
        // With no id set, falls back to the hash of the maps. Instances with the same id share a
        // hash even when their groups differ, and equals then tells them apart.
        return (_realContentId != null) ? _realContentId.hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ContentDataRead) {
            ContentDataRead oData = (ContentDataRead) other;

            // Ids are compared first; the map comparison in super.equals runs only when the ids
            // match.
            return ObjectUtil.equals(_realContentId, oData.getRealContentId())
                    && super.equals(oData);
        }

        return false;
    }

    @Override
    public String toString() {
        return "ContentData(ID:" + StringUtil.toString(_realContentId) + ", "
                + super.toString() + ")";
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        StdCMSObjectBroker.writeContentDataRead(out, false, this);
    }

    public void readExternal(ObjectInput in) throws IOException {
        readExternal((DataInput) in);
    }

    /**
     * Stream layout: a class version int, then for each group kind a group count, followed by each
     * group's name, entry count and entries, and finally the real content id. Entries pass through
     * the public setters, so they merge into any existing maps, and a null value removes an entry
     * instead of being stored.
     */
    public void readExternal(DataInput in) throws IOException {
        // The version is checked before any field is read, so a stream in another layout fails
        // here instead of being misread.
        StdCMSObjectBroker.assertClassVersion(StdCMSObjectBroker.CONTENTDATA_CLASS_VERSION_ID, in
                .readInt());

        int nComponentGroups = in.readInt();

        for (int g = 0; g < nComponentGroups; g++) {
            // Interning lets the many repeated group and entry names across loaded objects share
            // one String instance.
            String group = in.readUTF().intern();
            int nComponents = in.readInt();

            for (int c = 0; c < nComponents; c++) {
                String name = in.readUTF().intern();
                String value = StdCMSObjectBroker.readRawString(in, false);

                setComponent(group, name, value);
            }
        }

        int nReferenceGroups = in.readInt();

        for (int g = 0; g < nReferenceGroups; g++) {
            String group = in.readUTF().intern();
            int nReferences = in.readInt();

            for (int c = 0; c < nReferences; c++) {
                String name = in.readUTF().intern();
                // A leading boolean selects which id form follows: true means a real content id,
                // false a plain content id.
                ContentId contentId = in.readBoolean() ? StdCMSObjectBroker.readRealContentId(in,
                        false) : StdCMSObjectBroker.readContentId(in, false);

                setContentReference(group, name, contentId);
            }
        }

        int nFileGroups = in.readInt();

        for (int g = 0; g < nFileGroups; g++) {
            String group = in.readUTF();
            int nFiles = in.readInt();

            for (int c = 0; c < nFiles; c++) {
                setFile(group, in.readUTF(), in.readUTF());
            }
        }

        // The id is the last field in the stream, so it is set only after all groups have been
        // read.
        _realContentId = StdCMSObjectBroker.readRealContentId(in, true);
    }

}
