package com.dorvavia.service.cm.standard;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The base class for all objects that is sent over the wire to/from the
 * dorvavia web service. Conversion to/from datastream is done manually to
 * speed up marshalling. The Java type on the other side needs to conform with
 * what is done in the subclasses.</p>
 * <p/>
 * No direct documentation as such is needed on this class. But to support
 * backwards compatibility the class versionid must be updated each time the
 * communication protocol changes. The simplest way to do this is simply to
 * increase the version id (defined in CMSObjectBroker and it's subclasses
 * e.g. CONTENTDATAREADLAZY_CLASS_VERSIONID).
 */

abstract public class StdCMSDataObject implements Externalizable
{
    /**
     * Final so subclasses customize only readObjectData and writeObjectData, which both directions
     * share.
     */
    public final void writeExternal(ObjectOutput di) throws IOException
    {
        writeObjectData(di);
    }

    public final void readExternal(ObjectInput di) throws IOException
    {
        readObjectData(di);
    }

    /**
     * All derived classes must implement this method. It should read/
     * write the aggregated types in a well defined way, which never can change.
     */
    abstract public void readObjectData(DataInput di) throws IOException;
    /**
     * Must write fields in exactly the order readObjectData reads them; any change breaks peers
     * that use the old layout.
     */
    abstract public void writeObjectData(DataOutput di) throws IOException;

    protected void assertion(String message, boolean condition)
            throws IllegalArgumentException
    {
        if (condition)
        {
            throw new IllegalArgumentException(message);
        }
    }
}
