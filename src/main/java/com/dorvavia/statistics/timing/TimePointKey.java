package com.dorvavia.statistics.timing;

import java.io.Serializable;

/**
 * Key of a server id plus key parts. Equality and ordering ignore case.
 */
public class TimePointKey
    implements Serializable
{
    // Serialization
    static final long serialVersionUID =
        6065399019660934423L;

    /**
     * the server id, may be null
     */
    public String serverId;

    /**
     * the key parts without the serverId 
     */
    public String[] keyParts;

    public TimePointKey(String serverId,
                        String[] keyParts)
    {
        super();
        this.serverId=serverId;
        // The array is copied, so later changes to the caller's array do not alter the key. A null
        // array throws.
        this.keyParts=new String[keyParts.length];
        for (int i=0;i<keyParts.length;i++)
        {
            this.keyParts[i]=keyParts[i];
        }
    }
    
    /**
     * Compare operation for all time points objects. Any field 
     * in the lowest index always precedes in the comparison.
     */
    public static int compare(Object a, Object b)
    {
        TimePointKey keyA=(TimePointKey)a;
        TimePointKey keyB=(TimePointKey)b;
        // A null serverId sorts after any non-null one.
        if (keyA.serverId!=null)
        {
            if (keyB.serverId!=null)
            {
                int c=keyA.serverId.compareToIgnoreCase(keyB.serverId);
                if (c!=0)
                    return c;
            }
            else
                return -1;
        }
        else if (keyB.serverId!=null)
            return 1;
        for (int i=0;i<keyA.keyParts.length && i<keyB.keyParts.length;i++)
        {
            // For key parts the order is the reverse: a null part sorts before a non-null one.
            if (keyA.keyParts[i]!=null && keyB.keyParts[i]==null)
                return 1;
            else if (keyA.keyParts[i]==null && keyB.keyParts[i]!=null)
                return -1;
            else if (keyA.keyParts[i]!=null && keyB.keyParts[i]!=null)
            {
                int c=keyA.keyParts[i].compareToIgnoreCase(keyB.keyParts[i]);
                if (c!=0)
                    return c;
            }
        }
        // When the common parts are equal, the key with fewer parts comes first.
        return keyA.keyParts.length - keyB.keyParts.length;
    }
    
    public boolean equals(Object other)
    {
        // Any non-null object that is not a TimePointKey throws ClassCastException here.
        return other!=null && compare(this,other)==0;
    }

    /**
     * Hash code as the sum of the case-insensitive hash codes of all the parts
     * (including null as zero) of the key that in turn is just a collection of strings.
     */
    public int hashCode()
    {
        int hash=0;
        if (serverId!=null)
            hash=ignoreCaseHash(serverId);
        for (int i=0;i<keyParts.length;i++)
        {            
            if (keyParts[i]!=null)
                hash+=ignoreCaseHash(keyParts[i]);
        }
        return hash;
    }

    private static int ignoreCaseHash(String s)
    {
        int h=0;
        for (int i=0;i<s.length();i++)
            h=31*h+Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        return h;
    }

    public String toString()
    {
        return toString(false);
    }

    public String toString(boolean semiColon)
    {
        StringBuffer buf=new StringBuffer();
        // A null serverId prints as "null". Null parts are left out together with their separator:
        // "s", {"a",null,"c"} gives "s/a/c".
        buf.append(serverId);
        for (int i=0;i<keyParts.length;i++)
        {
            if (keyParts[i]!=null)
            {
                if (semiColon)
                    buf.append(";");
                else
                    buf.append("/");
                buf.append(String.valueOf(keyParts[i]));
            }
        }
        return buf.toString();
    }

}
