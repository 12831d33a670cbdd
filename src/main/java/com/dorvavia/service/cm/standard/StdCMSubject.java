/*
 * Holds a caller identity made of principal, public credentials and client id, and reads it from a
 * DataInput in the layout that the broker's writeCMSubject produces. Equality and the cached hash
 * cover all three strings. Instances come from the field constructor, from the no-arg constructor
 * followed by readExternal, or from the DataInput constructor, which reads at once.
 */
package com.dorvavia.service.cm.standard;

import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.service.cm.api.CMSubject;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Tried to make the object as immutable as possible.
 */

public class StdCMSubject implements CMSubject, Externalizable
{
    static final long serialVersionUID = -1L;

    /**
     * Shared default subject whose credentials and client id are empty strings.
     */
    public static final CMSubject NOBODY_CALLER = new StdCMSubject("nobody", "", "");

    protected String _principal;

    protected String _pubCredentials;

    protected String _clientId;

    /**
     * Cached hash where 0 means not yet computed, so a hash that works out to 0 is recomputed on
     * every call. Fields must not change after the first hashCode call.
     */
    private volatile int _hashCode;

    public StdCMSubject()
    {
    }

    public StdCMSubject(DataInput di) throws IOException
    {
        readExternal(di);
    }

    public StdCMSubject(String principal, String pubCredentials, String clientId)
    {
        _principal = principal;
        _pubCredentials = pubCredentials;
        _clientId = clientId;
    }

    /**
     * See {@link com.dorvavia.service.cm.api.CMSubject#getPrincipal()}.
     */
    public String getPrincipal()
    {
        return _principal;
    }

    /**
     * See {@link com.dorvavia.service.cm.api.CMSubject#getPublicCredentials()}.
     */
    public String getPublicCredentials()
    {
        return _pubCredentials;
    }

    /**
     * See {@link com.dorvavia.service.cm.api.CMSubject#getClientId}.
     */
    public String getClientId()
    {
        return _clientId;
    }

    public int hashCode()
    {
        if (_hashCode == 0)
        {
            int res = 4711;

            res = 37 * res + ObjectUtil.hash(_principal);
            res = 37 * res + ObjectUtil.hash(_clientId);
            res = 37 * res + ObjectUtil.hash(_pubCredentials);

            _hashCode = res;
        }

        return _hashCode;
    }

    /**
     * See {@link CMSubject#equals(Object)}.
     */
    public boolean equals(Object other)
    {
        if (other instanceof CMSubject)
        {
            CMSubject oSubject = (CMSubject) other;

            // Comparing hashes first is a shortcut, but it also means another CMSubject
            // implementation is equal only if it hashes the three strings identically.
            return hashCode() == oSubject.hashCode()
                && StringUtil.equals(_principal, oSubject.getPrincipal())
                && StringUtil.equals(_pubCredentials,
                    oSubject.getPublicCredentials())
                && StringUtil.equals(_clientId, oSubject.getClientId());
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns a descriptive string representing the
     * CMSubject.
     *
     * @return the CMSubject description as a string
     */
    public final String toString()
    {
        return "CMSubject(" + "PRINCIPAL:" + ObjectUtil.toString(_principal) +
                ", " + "PUBLIC_CREDENTIALS:" +
                ObjectUtil.toString(_pubCredentials) + ", " +
                "CLIENT_ID:" + ObjectUtil.toString(_clientId) + ")";
    }

    /**
     * See {@link java.io.Externalizable#writeExternal(ObjectOutput)}.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Passes false so no leading null flag is written, matching readExternal, which starts
        // straight at the class version id.
        StdCMSObjectBroker.writeCMSubject(out, false, this);
    }

    /**
     * See {@link java.io.Externalizable#readExternal(ObjectInput)}.
     */
    public void readExternal(ObjectInput in) throws IOException
    {
        // The cast selects the DataInput overload; without it this method would call itself.
        readExternal((DataInput) in);
    }

    public void readExternal(DataInput in) throws IOException
    {
        StdCMSObjectBroker.assertClassVersion(
                StdCMSObjectBroker.CMSUBJECT_CLASS_VERSION_ID, in.readInt());

        // Each field is read with a leading presence flag and may come back null. The order
        // principal, credentials, client id must match the writer.
        _principal = StdCMSObjectBroker.readUTF(in, true);
        _pubCredentials = StdCMSObjectBroker.readUTF(in, true);
        _clientId = StdCMSObjectBroker.readUTF(in, true);
    }
}
