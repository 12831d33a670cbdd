/*
 * Holds one batch of content transfers together with three server timestamps: a current one plus a
 * first and a last one. Transfers enter through the constructor or addTransferObject and are read
 * back by index. Writing goes through StdCMSObjectBroker, and readExternal expects a version int,
 * the three timestamps, a count and then that many transfers.
 */
package com.dorvavia.service.cm.standard.batch;

import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.service.cm.api.batch.BatchResult;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StdBatchResult
    implements BatchResult,
               Externalizable
{
    static final long serialVersionUID = -2L;

    /**
     * Raw list of ContentTransfer elements kept in insertion order. It is final and created once,
     * so reading state appends to it rather than replacing it.
     */
    protected final List _transferObjects = new ArrayList();
    protected long _serverTimeStamp;
    protected long _firstServerTimeStamp;
	private long _lastServerTimeStamp;

    /**
     * Deserialization constructor.
     */
    public StdBatchResult()
    {
    }

    /**
     * Constructor to read this instance from DataInput.
     */
    public StdBatchResult(DataInput in) throws IOException
    {
        readExternal(in);
    }

    public StdBatchResult(long serverTimeStamp, long firstServerTimeStamp, long lastServerTimeStamp) {
        // Starts with no transfers, because the main constructor skips a null array.
        this(null, serverTimeStamp, firstServerTimeStamp, lastServerTimeStamp);
    }

    public StdBatchResult(
        ContentTransfer[] transferObjects,
        long serverTimeStamp,
        long firstServerTimeStamp,
        long lastServerTimeStamp)
    {
        _serverTimeStamp = serverTimeStamp;
        _firstServerTimeStamp = firstServerTimeStamp;
        _lastServerTimeStamp = lastServerTimeStamp;

        // A null array leaves the list empty, and the elements of a non-null array, nulls
        // included, are added in order.
        if (transferObjects != null)
            _transferObjects.addAll(Arrays.asList(transferObjects));
    }

    /**
     * Adds a transfer object to this transfer result.
     */
    public void addTransferObject(ContentTransfer transfer)
    {
        _transferObjects.add(transfer);
    }

    /**
     * Returns the current serverTimeStamp of the result.
     */
    public long getServerTimeStamp()
    {
        return _serverTimeStamp;
    }

    /**
     * Returns the firstServerTimeStamp of the result.
     */
    public long getFirstServerTimeStamp()
    {
        return _firstServerTimeStamp;
    }


    /**
     * Gets a transfer object by index in this batch of transfer objects.
     *
     * @param n index in batch on 0,1,...
     */
    public ContentTransfer getTransferObject(int n)
    {
        // Throws IndexOutOfBoundsException when n is below 0 or at least size().
        return (ContentTransfer)_transferObjects.get(n);
    }

    /**
     * Returns the number of transfer objects in this batch.
     */
    public int size()
    {
        return _transferObjects.size();
    }

    public int hashCode()
    {
        // Only the transfers feed the hash. Two StdBatchResults that are equal have element-wise
        // equal lists, so their hashes match.
        return _transferObjects.hashCode();
    }

    public boolean equals(Object other)
    {
        if (other instanceof BatchResult)
        {
            BatchResult oBatchResult = (BatchResult)other;

            // If any of the three timestamps differs, the results are unequal before the transfers
            // are examined.
            boolean firstServerTimeDiffers = _firstServerTimeStamp != oBatchResult.getFirstServerTimeStamp();
            boolean lastServerTimeDiffers = _lastServerTimeStamp != oBatchResult.getLastServerTimeStamp();
            boolean serverTimeStampDiffers = _serverTimeStamp != oBatchResult.getServerTimeStamp();
            if (firstServerTimeDiffers || lastServerTimeDiffers || serverTimeStampDiffers)
            	return false;

            int batchSize = oBatchResult.size();

            if (batchSize == size())
            {
                for (int t = 0; t < batchSize; t++)
                {
                    Object transfer = _transferObjects.get(t);
                    Object oTransfer = oBatchResult.getTransferObject(t);

                    // The comparison is null-safe: two null entries match, while a null entry
                    // against a non-null one does not.
                    if (transfer == null ? oTransfer != null : !transfer.equals(oTransfer))
                        return false;
                }

                return true;
            }
            else
                return false;
        }
        else
            return false;
    }

    public String toString()
    {
        return "StdBatchResult(" +
        		"SERVER_TIME_STAMP:" + TimeUtil.toString(_serverTimeStamp) + 
        		", FIRST_TIME_STAMP:" + TimeUtil.toString(_firstServerTimeStamp) + 
        		", TRANSFERS:" + _transferObjects + ")";
    }

    /*
        METHODS FROM EXTERNALIZABLE
    **/

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        StdCMSObjectBroker.writeBatchResult(out, false, this);
    }

    public void readExternal(ObjectInput in)
        throws IOException
    {
        readExternal((DataInput) in);
    }

    /**
     * Method for reading the state of this instance from DataInput.
     */
    public void readExternal(DataInput in) throws IOException
    {
        StdCMSObjectBroker.assertClassVersion(
            StdCMSObjectBroker.BATCHRESULT_CLASS_VERSION_ID,
            in.readInt());

        _serverTimeStamp = in.readLong();
        _firstServerTimeStamp = in.readLong();
        _lastServerTimeStamp = in.readLong();
        // The count comes before the transfers, and a count of 0 reads nothing more. Each transfer
        // is appended, so reading into an instance that already holds transfers keeps those
        // transfers in front.
        int nTransferObjects = in.readInt();

        for (int e = 0; e < nTransferObjects; e++)
        {
            _transferObjects.add(
                StdCMSObjectBroker.readContentTransfer(in, false));
        }
    }

   public long getLastServerTimeStamp() {
        return _lastServerTimeStamp;
    }
}
