package com.dorvavia.service.cm.standard.search;

import com.dorvavia.service.cm.api.search.Query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * The basic class implementing the <code>Query</code> interface.
 */

public class StdQuery implements Query, Externalizable
{
    /** The id of this serialized class version. */
    static final long serialVersionUID = -1;

    /** The id of this persisted class version. */
    public final static int CLASS_VERSION_ID = 1789966887;

    /** The view id this query is to be evaluated. */
    protected int _viewId;

    /** The time the query is exevuted at. */
    protected long _viewTime;

    /** The Query in native format (dependant on the actual cms implementation). */
    protected Serializable _nativeQuery;

    /**
     * Default constructor. (Used by Externalizables.)
     */
    public StdQuery()
    {
    }

    /**
     * General constructor.
     * 
     * @param viewId
     *            the view id to execute the query in.
     * @param viewTime
     *            the system {@link System#currentTimeMillis()} time the query was executed at.
     * @param nativeQuery
     *            cannot be <code>null</code>
     */
    public StdQuery(int viewId, long viewTime, Serializable nativeQuery)
    {
        // The native query must not be null. hashCode() and equals() dereference it without a
        // check.
        _viewId = viewId;
        _viewTime = viewTime;
        _nativeQuery = nativeQuery;
    }

    /**
     * Return the view id this query is to be evaluated in.
     * 
     * @return the id of the veiw to excute the query in.
     */
    public int getViewId()
    {
        return _viewId;
    }

    /**
     * Get the view time this query is to be executed at.
     * 
     * @return the system {@link System#currentTimeMillis()} time the query was executed at.
     */
    public long getViewTime()
    {
        return _viewTime;
    }

    /**
     * Return the query in native representation.
     * 
     * @return the representation of the query in native format. Dependant on the reference cms
     *         installation.
     */
    public Object getNativeQuery()
    {
        return _nativeQuery;
    }

    // Overriding Object's hashCode method.
    public int hashCode()
    {
        // combine the hash codes for the serial data object members
        int hashCode = _nativeQuery.hashCode();

        // Folds the long into an int by XOR-ing its high and low halves. A view time of
        // 0x100000005L contributes 1 ^ 5 = 4.
        hashCode = 37 * hashCode + (int) (_viewTime >> 32 ^ _viewTime);

        hashCode = 37 * hashCode + _viewId;

        return hashCode;
    }

    // Overriding the equals method from Object

    public boolean equals(Object other)
    {
        if (other instanceof Query)
        {
            Query oQuery = (Query) other;

            // The hash codes are compared first as a cheap reject. The time, view and native query
            // comparisons then decide equality.
            return hashCode() == oQuery.hashCode() && _viewTime == oQuery.getViewTime()
                    && _viewId == oQuery.getViewId()
                    && _nativeQuery.equals(oQuery.getNativeQuery());
        }
        return false;
    }

    // Overriding the toString method from Object

    public String toString()
    {
        return "Query(" + "VIEW_ID:" + _viewId + ", VIEW_TIME:" + _viewTime + ", NATIVE_QUERY:"
                + _nativeQuery + ")";
    }

    /**
     * Write the object to stream.
     * 
     * @param out
     *            the stream to write this <code>Externalizable</code> to.
     * @throws IOException
     *             writing the <code>Query</code> failed.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Delegates to the static writer so that instances and any other Query share one stream
        // layout.
        writeExternal(out, this);
    }

    /**
     * @throws IOException
     *             The stream being read from threw an <code>IOException</code>, or the class
     *             version did not match.
     * @throws ClassNotFoundException
     *             Reading one of the objects included in the member variables failed.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // The leading int must equal CLASS_VERSION_ID. Otherwise reading stops with an IOException
        // before any field is assigned.
        int classVersion = in.readInt();
        if (classVersion != CLASS_VERSION_ID)
        {
            throw new IOException("Invalid class version expected:" + CLASS_VERSION_ID + " got:"
                    + classVersion);
        }

        // The read order must mirror the static writeExternal: version, view id, view time, then
        // native query.
        _viewId = in.readInt();

        _viewTime = in.readLong();
        // The object was written from getNativeQuery(). The cast fails with ClassCastException if
        // the stream holds a non-Serializable value, and a null reads back as null.
        _nativeQuery = (Serializable) in.readObject();
    }

    /**
     * Write a <code>Query</code> to stream.
     * 
     * @param out
     *            the stream to write this <code>Externalizable</code> to.
     * @param query
     *            the query to write to the stream.
     * 
     * @throws IOException
     *             writing the <code>Query</code> failed.
     */
    public static void writeExternal(ObjectOutput out, Query query) throws IOException
    {
        // Accepts any Query implementation. Whatever wrote the data, reading it back through
        // readExternal yields a StdQuery.
        out.writeInt(CLASS_VERSION_ID);

        out.writeInt(query.getViewId());

        out.writeLong(query.getViewTime());

        out.writeObject(query.getNativeQuery());
    }
}
