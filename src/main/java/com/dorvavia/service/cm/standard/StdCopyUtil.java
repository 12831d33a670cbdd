/*
 * Produces standard-implementation instances from any implementation of the content API
 * interfaces, with one static method per type. Each single-value method returns null for null
 * input and otherwise passes the argument to the matching Std class's copy constructor. The two
 * array methods build a new array of the same length and copy each element through the
 * single-value method.
 */
package com.dorvavia.service.cm.standard;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.service.cm.standard.content.StdContentHistory;
import com.dorvavia.service.cm.standard.content.StdContentInfo;
import com.dorvavia.service.cm.standard.content.StdContentTransfer;
import com.dorvavia.service.cm.standard.content.StdContentTransferCommand;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;
import com.dorvavia.service.cm.standard.content.StdVersionInfo;

public class StdCopyUtil
{
    /**
     * The runtime type picks the copy: a RealContentId argument becomes a StdRealContentId that
     * keeps its commit id, and any other id becomes a StdContentId. A value whose static type is
     * RealContentId reaches the overload below instead, since the compiler chooses between the
     * two.
     */
    public static ContentId copyContentId(ContentId contentId)
    {
        if (contentId instanceof RealContentId)
            return new StdRealContentId((RealContentId)contentId);

        return contentId != null ? new StdContentId(contentId) : null;
    }

    public static RealContentId copyContentId(RealContentId contentId)
    {
        return contentId != null ? new StdRealContentId(contentId) : null;
    }

    /**
     * Takes the ContentDataRead view and returns a StdContentData constructed from it, typed as
     * ContentData.
     */
    public static ContentData copyContentData(ContentDataRead contentData)
    {
        return contentData != null ? new StdContentData(contentData) : null;
    }

    public static ContentInfo copyContentInfo(ContentInfo contentInfo)
    {
        return contentInfo != null ? new StdContentInfo(contentInfo) : null;
    }

    public static VersionInfo copyVersionInfo(VersionInfo versionInfo)
    {
        return versionInfo != null ? new StdVersionInfo(versionInfo) : null;
    }

    public static ContentTransferCommand copyContentTransferCommand(ContentTransferCommand ctc)
    {
        return ctc != null ? new StdContentTransferCommand(ctc) : null;
    }

    public static ContentTransferFilter copyContentTransferFilter(ContentTransferFilter ctf)
    {
        return ctf != null ? new StdContentTransferFilter(ctf) : null;
    }

    public static ContentTransfer copyContentTransfer(ContentTransfer content)
    {
        return content != null ? new StdContentTransfer(content) : null;
    }

    /**
     * A null array gives null, and null elements stay null because each slot goes through
     * copyContentId. For example, an array of three ids with a null in the middle yields a new
     * array of three, with copies at both ends and null between them.
     */
    public static RealContentId[] copyRealContentIds(RealContentId[] removedContent)
    {
        if (removedContent != null)
        {
            RealContentId[] result = new RealContentId[removedContent.length];

            for (int i = 0; i < removedContent.length; i++)
                result[i] = copyContentId(removedContent[i]);

            return result;
        }
        else
            return null;
    }

    public static ContentHistory copyContentHistory(ContentHistory contentHistory)
    {
        return contentHistory != null ? new StdContentHistory(contentHistory) : null;
    }

    /**
     * Copies an array of {@link VersionInfo}. If versionInfos is null, returns null.
     */
    public static VersionInfo[] copyVersionInfos(VersionInfo[] versionInfos) {

        if (versionInfos != null)
        {
            VersionInfo[] result = new VersionInfo[versionInfos.length];

            // Each element goes through copyVersionInfo, so a null entry stays null at the same
            // position.
            for (int i = 0; i < versionInfos.length; i++)
                result[i] = copyVersionInfo(versionInfos[i]);

            return result;
        }
        else
            return null;
    }
}
