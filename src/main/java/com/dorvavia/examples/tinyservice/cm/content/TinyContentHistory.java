/*
 * Content history of one content item, its content info and version infos, with its own
 * Externalizable format. writeExternal puts a class version id, the content info, a count and each
 * version info in that order; readExternal reads them back in the same order through
 * setContentInfo and addVersionInfo, so the two must change together.
 */
package com.dorvavia.examples.tinyservice.cm.content;

import com.dorvavia.common.io.ObjectNullHandler;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;
import com.dorvavia.service.cm.standard.content.StdContentHistory;
import com.dorvavia.service.cm.standard.content.StdContentInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Info class that holds the version information of a content
 */
public class TinyContentHistory extends StdContentHistory
{

    static final long serialVersionUID = -1L;
    /**
     * Written first and checked on read; any other value makes readExternal throw an IOException
     * naming both values.
     */
    public static final int CLASS_VERSION_ID = 595489427;
    
    /**
     * Default constructor
     */
    public TinyContentHistory()
    {
        super();
    }

    /**
     * Constructor
     */
    public TinyContentHistory(ContentInfo contentInfo)
    {
        this(contentInfo, null);
    }

    /**
     * Constructor
     */
    public TinyContentHistory(ContentInfo contentInfo, VersionInfo[] versionInfo)
    {
        super(contentInfo, versionInfo);
    }

    /**
     * Returns the version infos of this content
     */
    public VersionInfo[] getVersionInfo()
    {
        // The array is typed TinyVersionInfo[], so every stored version info must be a
        // TinyVersionInfo or toArray throws ArrayStoreException.
        return (VersionInfo [])_vmdById.values().toArray(new TinyVersionInfo[0]);
    }
    
    /* Externalizable stuff! */

    /**
     * Externalizable
     */
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // Delegates to the static writer, which any ContentHistory can use.
        writeExternal(out, this);
    }
    
    /**
     * Externalizable
     */
    public void readExternal(ObjectInput in)
        throws IOException
    {
        int CV = in.readInt();
        if (CV != CLASS_VERSION_ID)
            throw new IOException("Invalid class version expected:" + CLASS_VERSION_ID + " got:" + CV);

        try
        {
            // readExternal may only throw IOException, so a ClassNotFoundException here and in the
            // loop below is rewrapped with the class in the message.
            ContentInfo contentInfo = (ContentInfo)ObjectNullHandler.readUnsafeExternal(in, StdContentInfo.class);
            setContentInfo(contentInfo);
        }
        catch (ClassNotFoundException ex)
        {
            throw new IOException("no such class " + ex.toString());
        }
        // The count written by writeExternal; each entry after it is read as a TinyVersionInfo.
        int nVersionDatas = in.readInt();
        for (int v = 0;v < nVersionDatas;v++)
        {
            try
            {
                VersionInfo vmd = (VersionInfo)ObjectNullHandler.readUnsafeExternal(in, TinyVersionInfo.class);
                addVersionInfo(vmd);
            }
            catch (ClassNotFoundException ex)
            {
                throw new IOException("no such class " + ex.toString());
            }
        }
    }

    /**
     * Writes the given history in the external format of this class
     */
	public static void writeExternal(ObjectOutput out, ContentHistory cmd) throws IOException
	{
		out.writeInt(CLASS_VERSION_ID); // Class version
		StdCMSObjectBroker.writeContentInfo(out, false, cmd);
        
        VersionInfo[] vmd = cmd.getVersionInfos();
        out.writeInt(vmd.length);
        for (int v = 0;v < vmd.length;v++)
        {
            // The cast requires every version info of cmd to be a TinyVersionInfo; any other kind
            // throws ClassCastException.
            TinyVersionInfo.writeExternal(out, (TinyVersionInfo)vmd[v]);
        }
	}
}
