/*
 * Stateless static factories that assemble standard content transfer commands and filters from
 * plain arguments. Update commands adopt or copy the supplied content data; new-content commands
 * pick the versioned or unversioned variant.
 */
package com.dorvavia.service.cm.basic.content;

import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.service.cm.standard.content.StdContentTransferCommand;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;

import java.util.logging.Logger;

public class ContentServiceUtil
{
    protected static final String CLASS = ContentServiceUtil.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Creates an update command given the contentDataRead, latest version and preAlloc id.
     * contentDataRead is used directly if updateSuppliedContentData is true
     * and it is of type StdContentData; otherwise a new object is created
     * and contentDataRead is copied into it.
     */
    public static ContentTransferCommand createContentTransferUpdateCommand(
            RealContentId latestCommittedId, ContentDataRead contentDataRead,
            boolean updateSuppliedContentData, RealContentId preAlloc)
    {
        StdContentData contentData = null;

        // Adoption needs both the flag and the concrete StdContentData type. A non-Std input with
        // the flag set is still copied, and a null input leaves contentData null, so the command
        // carries no content data.
        if ((updateSuppliedContentData) &&
            (contentDataRead instanceof StdContentData))
            contentData = (StdContentData) contentDataRead;
        else if (contentDataRead != null) 
        {
            // The copy is created under the source's real content id before its fields are copied
            // in, so the command holds a separate StdContentData object.
            contentData = new StdContentData(contentDataRead.getRealContentId());
            contentData.copy(contentDataRead);
        }

        return StdContentTransferCommand.createUpdateCommand(latestCommittedId, preAlloc,
                contentData);
    }

    public static ContentTransferCommand createNewContentTransferCommand(
            int major, boolean versioned, int maxVersionInfoHistoryHint,
            RealContentId preAlloc)
    {
        ContentTransferCommand ctc = null;

        // Both variants get the same major, history hint and possibly null preAlloc; only the
        // versioned flag chooses the factory.
        if (versioned)
        {
            ctc = StdContentTransferCommand.createNewContentVersionedCommand(major,
                maxVersionInfoHistoryHint, preAlloc);
        }
        else
        {
            ctc = StdContentTransferCommand.createNewContentUnversionedCommand(major,
                maxVersionInfoHistoryHint, preAlloc);
        }

        return ctc;
    }

    public static ContentTransferFilter createContentTransferFilter(
            boolean includeContentInfo, boolean includeVersionInfo,
            boolean includeContentData)
    {
        ContentTransferFilter ctf = new StdContentTransferFilter(includeContentInfo,
                includeVersionInfo, includeContentData);
        
        return ctf;
    }
}
