package com.dorvavia.common.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Can handle storing null and uses ultra-lightweight (length as boolean) objects
 * to indicate if an object is valid or not.
 * 
 * Object constants/methods available for:
 * - String (UTF)
 * - Externalizable
 * 
 */
public class ObjectNullHandler
{
    public static final String STRING_ENCODING = "UTF-8";

    /**
     * Null encoded UTF-8 string writer method.
     */
    public static void writeUTF(DataOutput out, String string) throws IOException {
        // A one-byte boolean flag precedes the value, so it must be read back with readUTF to
        // consume the flag. DataOutput.writeUTF limits the encoded string to 65535 bytes.
        if (writeObjectStatus(out, string)) {
            out.writeUTF(string);
        }
    }

    /**
     * Null encoded UTF-8 string reader method.
     */
    public static String readUTF(DataInput in) throws IOException {
        return readObjectStatus(in) ? in.readUTF() : null;
    }

    public static String readLongString(DataInput in) throws IOException {
        byte[] stringBuffer = new byte[in.readInt()];
        in.readFully(stringBuffer);
        return new String(stringBuffer, STRING_ENCODING);
    }

    public static void writeLongString(DataOutput out, String string) throws IOException {
        // Unlike writeUTF there is no null flag and no 65535-byte limit; "abc" is written as the
        // int 3 followed by 3 bytes.
        byte[] stringBuffer = string.getBytes(STRING_ENCODING);
        out.writeInt(stringBuffer.length);
        out.write(stringBuffer);
    }

    /**
     * Null encoded Externalizable writer method
     */
    public static void writeExternal(ObjectOutput out, Externalizable external) throws IOException {
        if (writeObjectStatus(out, external)) {
            external.writeExternal(out);
        }
    }

    /**
     * Null encoded Externalizable reader method
     */
    public static Externalizable readExternal(ObjectInput in, Class eClass) throws IOException, ClassNotFoundException {
        // The class is passed in because the stream holds only the flag and the object's own
        // fields, no type information.
        return readObjectStatus(in) ? readUnsafeExternal(in, eClass) :  null;
    }

    /**
     * Reads an Externalizable without a null status flag; the
     * class must have an accessible no-arg constructor.<br>
     * Use by streams that only support object (Externalizable)
     */
    public static Externalizable readUnsafeExternal(ObjectInput in, Class eClass) throws IOException, ClassNotFoundException {
        // Create a new instance from the class specified
        try {
            // Class.newInstance needs an accessible no-argument constructor; reflection failures
            // are rethrown as IOException.
            Externalizable eObject = (Externalizable)eClass.newInstance();
            eObject.readExternal(in);

            return eObject;
        } catch (IllegalAccessException iae) {
            throw new IOException("Unable to create object " + eClass + " exception:" + iae);
        } catch (InstantiationException ie) {
            throw new IOException("Unable to create object " + eClass + " exception:" + ie);
        }
    }

    public static boolean writeObjectStatus(DataOutput out, Object object) throws IOException {
        boolean status = object != null;
        // true means a value follows; false means null and nothing follows.
        out.writeBoolean(status);
        return status;
    }

    public static boolean readObjectStatus(DataInput in) throws IOException {
        return in.readBoolean();
    }
}
