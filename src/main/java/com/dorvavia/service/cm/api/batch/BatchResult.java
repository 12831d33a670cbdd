package com.dorvavia.service.cm.api.batch;

import com.dorvavia.service.cm.api.content.ContentTransfer;

/**
 * An ordered batch of content transfers with the server timestamps of the call.
 */
public interface BatchResult
{
    public long getServerTimeStamp();

    public long getFirstServerTimeStamp();

    public long getLastServerTimeStamp();

    /**
     * Gets a transfer object by index, 0..size()-1.
     */
    public ContentTransfer getTransferObject(int n);

    public int size();
}
