/*
 * Immutable value pairing a major's numeric id with its name, compared by both.
 */
package com.dorvavia.cm.client.impl;

import com.dorvavia.cm.MajorInfo;

import java.io.Serializable;

/**
 * A major's id and name.
 */
public class MajorInfoImpl implements MajorInfo, Serializable
{
    private static final long serialVersionUID = 1L;

    private final int id;
    private final String name;

    public MajorInfoImpl(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public boolean equals(Object other)
    {
        // Equal only when ids match and names match, two null names counting as equal; a subclass
        // instance can also be equal.
        return other instanceof MajorInfoImpl && ((MajorInfoImpl) other).id == id
            && (name == null ? ((MajorInfoImpl) other).name == null : name.equals(((MajorInfoImpl) other).name));
    }

    public int hashCode()
    {
        // Uses only the id, so equal objects, which share an id, always hash alike.
        return id;
    }

    public String toString()
    {
        return "MajorInfo(" + id + ", " + name + ")";
    }
}
