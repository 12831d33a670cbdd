/*
 * Serializes content service objects field by field onto a DataOutput. Every public write method
 * first calls writeHeader, which settles null handling and the class version id, then writes
 * fixed-size primitives and hands nested objects to the other write methods, choosing per field
 * whether null is allowed. The class keeps no state: all methods are static and share only the
 * stream passed in, so the caller's sequence of calls is the message layout. A null where none is
 * allowed raises IOException partway through, leaving the bytes already written on the stream.
 */
package com.dorvavia.service.cm.api;

import com.dorvavia.service.cm.api.batch.BatchResult;
import com.dorvavia.service.cm.api.batch.ChangelistMetadata;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.api.view.ViewEntry;
import com.dorvavia.service.cm.api.view.ViewInfo;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes the service objects in the binary wire format that StdCMSObjectBroker reads back.
 * Every object starts with its class version id; with allowNull a boolean "present" flag comes
 * first. Field order must never change without changing the class version id.
 */
public class CMSObjectWriter
{
    /** Encoding of raw strings: an int byte count followed by the bytes. */
    public static final String STRING_ENCODING = "UTF-8";

    /**
     * A class version id is written as a 4-byte int right before an object's fields; each must
     * stay distinct so the reader can tell what follows.
     */
    public static final int INTEGER_CLASS_VERSION_ID = 0x434d0001;
    public static final int LONG_CLASS_VERSION_ID = 0x434d0002;
    public static final int BOOLEAN_CLASS_VERSION_ID = 0x434d0003;
    public static final int STRING_CLASS_VERSION_ID = 0x434d0004;
    public static final int ARRAY_HEADER_ID = 0x434d0005;
    public static final int INPUTSTREAM_CLASS_VERSION_ID = 0x434d0006;
    public static final int IOEXCEPTION_CLASS_VERSION_ID = 0x434d0007;

    /**
     * Ids for structured objects; a nested object writes its own id, so a ContentInfo inside a
     * ContentTransfer carries both ids.
     */
    public static final int CONTENTID_CLASS_VERSION_ID = 0x434d0101;
    public static final int REALCONTENTID_CLASS_VERSION_ID = 0x434d0102;
    public static final int CMSUBJECT_CLASS_VERSION_ID = 0x434d0103;
    public static final int CONTENTINFO_CLASS_VERSION_ID = 0x434d0104;
    public static final int VERSIONINFO_CLASS_VERSION_ID = 0x434d0105;
    public static final int CONTENTDATA_CLASS_VERSION_ID = 0x434d0106;
    public static final int CONTENTHISTORY_CLASS_VERSION_ID = 0x434d0107;
    public static final int CONTENTTRANSFER_CLASS_VERSION_ID = 0x434d0108;
    public static final int CONTENTTRANSFERFILTER_CLASS_VERSION_ID = 0x434d0109;
    public static final int CONTENTTRANSFERCMD_CLASS_VERSION_ID = 0x434d010a;
    public static final int MAJORINFO_CLASS_VERSION_ID = 0x434d010b;
    public static final int LOCKINFO_CLASS_VERSION_ID = 0x434d010c;
    public static final int BATCHRESULT_CLASS_VERSION_ID = 0x434d010d;
    public static final int VIEWENTRY_CLASS_VERSION_ID = 0x434d010e;
    public static final int VIEWINFO_CLASS_VERSION_ID = 0x434d010f;
    public static final int EVENTID_CLASS_VERSION_ID = 0x434d0110;
    public static final int EVENTINFO_CLASS_VERSION_ID = 0x434d0111;
    public static final int CHANGELISTMETADATA_CLASS_VERSION_ID = 0x434d0112;
    public static final int CHANGELIST_RESULT_CLASS_VERSION_ID = 0x434d0113;

    /** File infos without the mime type are still read (OLD ids). */
    public static final int FILEINFO_CLASS_VERSION_OLD_ID = 0x434d0120;
    /**
     * writeFileInfo writes only FILEINFO_CLASS_VERSION_ID, whose layout starts with the mime type.
     */
    public static final int FILEINFO_CLASS_VERSION_ID = 0x434d0121;
    public static final int EXTENDED_FILEINFO_CLASS_VERSION_OLD_ID = 0x434d0122;
    public static final int EXTENDED_FILEINFO_CLASS_VERSION_ID = 0x434d0123;

    /**
     * Ids for exceptions carried over the wire.
     */
    public static final int CMSSERVEREXCEPTION_CLASS_VERSION_ID = 0x434d0201;
    public static final int CMSSECURITYEXCEPTION_CLASS_VERSION_ID = 0x434d0202;
    public static final int CMSNOTFOUNDEXCEPTION_CLASS_VERSION_ID = 0x434d0203;
    public static final int CMSCONFLICTEXCEPTION_CLASS_VERSION_ID = 0x434d0204;

    /**
     * Writes the "present" flag when allowNull is set and returns true if the object's data
     * follows. A null object without allowNull can't be written.
     */
    protected static boolean writeHeader(DataOutput out, boolean allowNull, Object o, int classVersionId)
        throws IOException
    {
        // With allowNull one boolean byte records presence: a null writes false and nothing else,
        // so the reader must check it before reading an id.
        if (allowNull)
        {
            out.writeBoolean(o != null);
        }
        else if (o == null)
        {
            // Without allowNull nothing is written for a null, and the IOException stops the
            // caller before it writes any fields.
            throw new IOException("null not allowed here");
        }

        // Id 0 means no id: writeUTF and writeRawString pass it, so a present string is the flag,
        // if any, followed directly by its data. Example: writeContentId with allowNull true
        // writes 1 + 4 bytes of header, then two 4-byte ints, 13 bytes in all.
        if (o != null && classVersionId != 0)
        {
            out.writeInt(classVersionId);
        }

        // Tells the caller whether to go on and write the fields.
        return o != null;
    }

    /** Same as DataOutput.writeUTF but supports null (with allowNull). */
    public static void writeUTF(DataOutput out, boolean allowNull, String s) throws IOException
    {
        if (writeHeader(out, allowNull, s, 0))
        {
            // DataOutput.writeUTF uses a 2-byte length and modified UTF-8, so a string over 65535
            // encoded bytes throws UTFDataFormatException; component values, which may be longer,
            // go through writeRawString.
            out.writeUTF(s);
        }
    }

    /** Writes s as its STRING_ENCODING byte count followed by the bytes (no length limit). */
    public static void writeRawString(DataOutput out, boolean allowNull, String s) throws IOException
    {
        if (writeHeader(out, allowNull, s, 0))
        {
            // Standard UTF-8 with a count of bytes, not chars: "é" writes count 2 followed by 2
            // bytes.
            byte[] bytes = s.getBytes(STRING_ENCODING);

            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    public static void writeContentId(DataOutput out, boolean allowNull, ContentId id) throws IOException
    {
        // Major then minor, 8 bytes after the header.
        if (writeHeader(out, allowNull, id, CONTENTID_CLASS_VERSION_ID))
        {
            out.writeInt(id.getMajor());
            out.writeInt(id.getMinor());
        }
    }

    public static void writeRealContentId(DataOutput out, boolean allowNull, RealContentId id)
        throws IOException
    {
        // The writeContentId layout plus an 8-byte commit id, 20 bytes after the flag; the
        // different class id lets the reader tell the two apart.
        if (writeHeader(out, allowNull, id, REALCONTENTID_CLASS_VERSION_ID))
        {
            out.writeInt(id.getMajor());
            out.writeInt(id.getMinor());
            out.writeLong(id.getCommitId());
        }
    }

    public static void writeCMSubject(DataOutput out, boolean allowNull, CMSubject subject)
        throws IOException
    {
        if (writeHeader(out, allowNull, subject, CMSUBJECT_CLASS_VERSION_ID))
        {
            // All three strings may be null, each getting its own presence flag.
            writeUTF(out, true, subject.getPrincipal());
            writeUTF(out, true, subject.getPublicCredentials());
            writeUTF(out, true, subject.getClientId());
        }
    }

    public static void writeContentInfo(DataOutput out, boolean allowNull, ContentInfo info)
        throws IOException
    {
        if (writeHeader(out, allowNull, info, CONTENTINFO_CLASS_VERSION_ID))
        {
            // The order here is the layout: time, versioned flag, two optional strings, two
            // optional ids, the required content id, then the optional latest committed id; a null
            // content id fails the write.
            out.writeLong(info.getCreationTime());
            out.writeBoolean(info.isVersionedContent());
            writeUTF(out, true, info.getExternalId());
            writeUTF(out, true, info.getCreatedBy());
            writeContentId(out, true, info.getSecurityId());
            writeContentId(out, true, info.getAclId());
            writeContentId(out, false, info.getContentId());
            writeRealContentId(out, true, info.getLatestCommittedId());
        }
    }

    public static void writeVersionInfo(DataOutput out, boolean allowNull, VersionInfo info)
        throws IOException
    {
        if (writeHeader(out, allowNull, info, VERSIONINFO_CLASS_VERSION_ID))
        {
            // The version's own real id is required and comes last, after the optional previous
            // version.
            out.writeInt(info.getVersion());
            out.writeLong(info.getCommittedTime());
            writeUTF(out, true, info.getCommittedBy());
            writeRealContentId(out, true, info.getPreviousVersion());
            writeRealContentId(out, false, info.getRealContentId());
        }
    }

    /**
     * Components, references and files, each as a group count and per group its name, entry
     * count and entries; null entries are left out. The real content id comes last.
     */
    public static void writeContentDataRead(DataOutput out, boolean allowNull, ContentDataRead data)
        throws IOException
    {
        // Returns early for a null with allowNull, so none of the three sections is written.
        if (!writeHeader(out, allowNull, data, CONTENTDATA_CLASS_VERSION_ID))
        {
            return;
        }

        // First of three sections, components; the group count leads and the section has no id of
        // its own.
        String[] groups = data.getComponentGroupNames();

        out.writeInt(groups.length);

        for (int g = 0; g < groups.length; g++)
        {
            // Values are fetched before writing because the entry count must come before the
            // entries, and a null value is neither counted nor written. Example: names a, b, c
            // with b null write count 2, then a and c.
            String[] names = data.getComponentNames(groups[g]);
            String[] values = new String[names.length];
            int n = 0;

            for (int c = 0; c < names.length; c++)
            {
                values[c] = data.getComponent(groups[g], names[c]);
                n += values[c] != null ? 1 : 0;
            }

            out.writeUTF(groups[g]);
            out.writeInt(n);

            for (int c = 0; c < names.length; c++)
            {
                if (values[c] != null)
                {
                    out.writeUTF(names[c]);
                    // The int-length form, free of the writeUTF size limit.
                    writeRawString(out, false, values[c]);
                }
            }
        }

        // Second section, references: each written entry is its name, a flag telling a real id
        // (true) from a plain id (false), then that id with its class id.
        groups = data.getContentReferenceGroupNames();
        out.writeInt(groups.length);

        for (int g = 0; g < groups.length; g++)
        {
            String[] names = data.getContentReferenceNames(groups[g]);
            ContentId[] ids = new ContentId[names.length];
            int n = 0;

            for (int r = 0; r < names.length; r++)
            {
                ids[r] = data.getContentReference(groups[g], names[r]);
                n += ids[r] != null ? 1 : 0;
            }

            out.writeUTF(groups[g]);
            out.writeInt(n);

            for (int r = 0; r < names.length; r++)
            {
                // The instanceof test runs first so a real id keeps its commit id; null entries
                // match neither branch and were not counted, which keeps the count in step.
                if (ids[r] instanceof RealContentId)
                {
                    out.writeUTF(names[r]);
                    out.writeBoolean(true);
                    writeRealContentId(out, false, (RealContentId) ids[r]);
                }
                else if (ids[r] != null)
                {
                    out.writeUTF(names[r]);
                    out.writeBoolean(false);
                    writeContentId(out, false, ids[r]);
                }
            }
        }

        // Third section, files: name and file id, both as writeUTF strings.
        groups = data.getFileGroupNames();
        out.writeInt(groups.length);

        for (int g = 0; g < groups.length; g++)
        {
            String[] names = data.getFileNames(groups[g]);
            String[] fileIds = new String[names.length];
            int n = 0;

            for (int f = 0; f < names.length; f++)
            {
                fileIds[f] = data.getFile(groups[g], names[f]);
                n += fileIds[f] != null ? 1 : 0;
            }

            out.writeUTF(groups[g]);
            out.writeInt(n);

            for (int f = 0; f < names.length; f++)
            {
                if (fileIds[f] != null)
                {
                    out.writeUTF(names[f]);
                    out.writeUTF(fileIds[f]);
                }
            }
        }

        writeRealContentId(out, true, data.getRealContentId());
    }

    public static void writeContentHistory(DataOutput out, boolean allowNull, ContentHistory history)
        throws IOException
    {
        if (writeHeader(out, allowNull, history, CONTENTHISTORY_CLASS_VERSION_ID))
        {
            // ContentHistory is passed as its own ContentInfo, so the info fields follow with
            // their own id and with no flag, since allowNull is false.
            writeContentInfo(out, false, history);

            VersionInfo[] versionInfos = history.getVersionInfos();

            // Count, then each version; a null version info fails the write.
            out.writeInt(versionInfos.length);

            for (int v = 0; v < versionInfos.length; v++)
            {
                writeVersionInfo(out, false, versionInfos[v]);
            }
        }
    }

    public static void writeContentTransfer(DataOutput out, boolean allowNull, ContentTransfer transfer)
        throws IOException
    {
        if (writeHeader(out, allowNull, transfer, CONTENTTRANSFER_CLASS_VERSION_ID))
        {
            // The status code is always written, while each of the four parts after it is optional
            // with its own presence flag, so a transfer can carry any subset.
            out.writeInt(transfer.getStatusCode());
            writeRealContentId(out, true, transfer.getRealContentId());
            writeContentInfo(out, true, transfer.getContentInfo());
            writeVersionInfo(out, true, transfer.getVersionInfo());
            // Content data goes last, with its own header and three sections.
            writeContentDataRead(out, true, transfer.getContentData());
        }
    }

    /** Bit 1: content info, bit 2: version info, bit 4: content data. */
    public static int convertContentTransferFlagsToInt(boolean includeContentInfo,
            boolean includeVersionInfo, boolean includeContentData)
    {
        // Each flag sets its own bit, so info plus data without version gives 1 | 4 = 5; all three
        // give 7 and none gives 0.
        return (includeContentInfo ? 1 : 0) | (includeVersionInfo ? 2 : 0) | (includeContentData ? 4 : 0);
    }

    public static void writeContentTransferFilter(DataOutput out, boolean allowNull,
            ContentTransferFilter filter)
        throws IOException
    {
        if (writeHeader(out, allowNull, filter, CONTENTTRANSFERFILTER_CLASS_VERSION_ID))
        {
            out.writeInt(convertContentTransferFlagsToInt(filter.getIncludeContentInfo(),
                    filter.getIncludeVersionInfo(), filter.getIncludeContentData()));
        }
    }

    public static void writeContentTransferCommand(DataOutput out, boolean allowNull,
            ContentTransferCommand cmd)
        throws IOException
    {
        if (writeHeader(out, allowNull, cmd, CONTENTTRANSFERCMD_CLASS_VERSION_ID))
        {
            // Seven fixed-size fields come first, then the optional ids, the external id and the
            // content data, then the view ids.
            out.writeInt(cmd.getCommand());
            out.writeInt(cmd.getMajor());
            out.writeInt(cmd.getMaxVersionInfoHistoryHint());
            out.writeBoolean(cmd.getKeepLock());
            out.writeBoolean(cmd.isAclIdSet());
            out.writeBoolean(cmd.isSecurityIdSet());
            out.writeBoolean(cmd.isExternalIdSet());
            writeRealContentId(out, true, cmd.getLatestCommittedId());
            writeRealContentId(out, true, cmd.getPreAllocatedId());
            writeContentId(out, true, cmd.getAclId());
            writeContentId(out, true, cmd.getSecurityId());
            writeUTF(out, true, cmd.getExternalId());
            writeContentDataRead(out, true, cmd.getContentData());

            int[] viewIds = cmd.getViewIds();
            // A null view id array is written as count 0, the same as an empty one, so the reader
            // cannot tell them apart.
            int nViewIds = viewIds != null ? viewIds.length : 0;

            out.writeInt(nViewIds);

            for (int i = 0; i < nViewIds; i++)
            {
                out.writeInt(viewIds[i]);
            }
        }
    }

    public static void writeMajorInfo(DataOutput out, boolean allowNull, MajorInfo info) throws IOException
    {
        if (writeHeader(out, allowNull, info, MAJORINFO_CLASS_VERSION_ID))
        {
            out.writeInt(info.getId());
            // The name is written with no presence flag.
            out.writeUTF(info.getName());
        }
    }

    public static void writeFileInfo(DataOutput out, boolean allowNull, FileInfo info) throws IOException
    {
        if (writeHeader(out, allowNull, info, FILEINFO_CLASS_VERSION_ID))
        {
            // The mime type, optional and in the int-length form, comes before the URI.
            writeRawString(out, true, info.getMimeType());
            out.writeUTF(info.getURI());
            out.writeLong(info.getLength());
            out.writeLong(info.getCreationTime());
            out.writeLong(info.getModifiedTime());
            out.writeLong(info.getAccessTime());

            byte[] checksum = info.getChecksum();

            // A flag, then the raw checksum bytes with no length prefix, so the reader must know
            // the checksum size.
            out.writeBoolean(checksum != null);

            if (checksum != null)
            {
                out.write(checksum);
            }
        }
    }

    public static void writeLockInfo(DataOutput out, boolean allowNull, LockInfo info) throws IOException
    {
        if (writeHeader(out, allowNull, info, LOCKINFO_CLASS_VERSION_ID))
        {
            // Timeout, then the locked id and the locker, both optional.
            out.writeLong(info.getLockTimeoutTime());
            writeContentId(out, true, info.getLocked());
            writeCMSubject(out, true, info.getLocker());
        }
    }

    public static void writeBatchResult(DataOutput out, boolean allowNull, BatchResult result)
        throws IOException
    {
        if (writeHeader(out, allowNull, result, BATCHRESULT_CLASS_VERSION_ID))
        {
            out.writeLong(result.getServerTimeStamp());
            out.writeLong(result.getFirstServerTimeStamp());
            out.writeLong(result.getLastServerTimeStamp());
            // The entry count goes before the entries; each transfer is required and written with
            // its full header.
            out.writeInt(result.size());

            for (int e = 0; e < result.size(); e++)
            {
                writeContentTransfer(out, false, result.getTransferObject(e));
            }
        }
    }

    public static void writeViewEntry(DataOutput out, boolean allowNull, ViewEntry entry) throws IOException
    {
        if (writeHeader(out, allowNull, entry, VIEWENTRY_CLASS_VERSION_ID))
        {
            // View time and optional inserter, then the required real id.
            out.writeLong(entry.getViewTime());
            writeUTF(out, true, entry.getInsertedBy());
            writeRealContentId(out, false, entry.getRealContentId());
        }
    }

    public static void writeViewInfo(DataOutput out, boolean allowNull, ViewInfo info) throws IOException
    {
        if (writeHeader(out, allowNull, info, VIEWINFO_CLASS_VERSION_ID))
        {
            // The writeMajorInfo layout under its own class id.
            out.writeInt(info.getId());
            out.writeUTF(info.getName());
        }
    }

    public static void writeEventId(DataOutput out, boolean allowNull, EventId id) throws IOException
    {
        if (writeHeader(out, allowNull, id, EVENTID_CLASS_VERSION_ID))
        {
            out.writeLong(id.getId());
        }
    }

    public static void writeEventInfo(DataOutput out, boolean allowNull, EventInfo info) throws IOException
    {
        if (writeHeader(out, allowNull, info, EVENTINFO_CLASS_VERSION_ID))
        {
            // The event's own id is optional but its content id is required; version and timestamp
            // follow as longs.
            writeEventId(out, true, info.getId());
            out.writeInt(info.getEventType());
            out.writeInt(info.getView());
            writeContentId(out, false, info.getContentId());
            out.writeLong(info.getVersion());
            out.writeLong(info.getTimestamp());
        }
    }

    public static void writeChangelistMetadata(DataOutput out, boolean allowNull,
            ChangelistMetadata metadata)
        throws IOException
    {
        if (writeHeader(out, allowNull, metadata, CHANGELISTMETADATA_CLASS_VERSION_ID))
        {
            int[] sizes = metadata.getHandledBucketSizes();
            // As with view ids, null bucket sizes are written as count 0.
            int nSizes = sizes != null ? sizes.length : 0;

            out.writeInt(nSizes);

            for (int i = 0; i < nSizes; i++)
            {
                out.writeInt(sizes[i]);
            }

            // The first event id is required, the latest optional.
            writeEventId(out, false, metadata.getFirstEventId());
            writeEventId(out, true, metadata.getLatestEventId());
        }
    }

    public static void writeChangelistResult(DataOutput out, boolean allowNull, ChangelistResult result)
        throws IOException
    {
        if (writeHeader(out, allowNull, result, CHANGELIST_RESULT_CLASS_VERSION_ID))
        {
            writeEventId(out, true, result.getPreviousEventId());
            writeEventId(out, true, result.getNextEventId());
            // The count comes from size() but the entries from iteration, so the two must agree or
            // the reader falls out of step.
            out.writeInt(result.size());

            for (EventInfo info : result)
            {
                writeEventInfo(out, false, info);
            }
        }
    }
}
