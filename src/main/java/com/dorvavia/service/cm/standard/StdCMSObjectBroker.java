package com.dorvavia.service.cm.standard;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSObjectWriter;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.batch.ChangelistMetadata;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.batch.StdBatchResult;
import com.dorvavia.service.cm.standard.batch.StdChangelistMetadata;
import com.dorvavia.service.cm.standard.batch.StdChangelistResult;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.service.cm.standard.content.StdContentHistory;
import com.dorvavia.service.cm.standard.content.StdContentInfo;
import com.dorvavia.service.cm.standard.content.StdContentTransfer;
import com.dorvavia.service.cm.standard.content.StdContentTransferCommand;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;
import com.dorvavia.service.cm.standard.content.StdMajorInfo;
import com.dorvavia.service.cm.standard.content.StdVersionInfo;
import com.dorvavia.service.cm.standard.event.StdEventId;
import com.dorvavia.service.cm.standard.event.StdEventInfo;
import com.dorvavia.service.cm.standard.file.StdFileInfo;
import com.dorvavia.service.cm.standard.file.StdInputStream;
import com.dorvavia.service.cm.standard.lock.StdLockInfo;
import com.dorvavia.service.cm.standard.view.StdViewEntry;
import com.dorvavia.service.cm.standard.view.StdViewInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * The companion class to CMSObjectWriter. (see that class for further
 * documentation). You probably shouldn't change or use this class directly.
 * If you <b>do</b> want to change this you should atleast know about all
 * the number types available and have a good understanding of the subject
 * volatile in java.
 *
 * @see CMSObjectWriter
 */
public class StdCMSObjectBroker extends CMSObjectWriter
{
    /**
     * Parameter types passed to getConstructor in createCMSException: a primitive int status, then
     * a String message.
     */
    public static final Class[] CMS_EXCEPTION_CONSTRUCTOR_SIGNATURE =
            new Class[] { Integer.TYPE, String.class };

    /** Reads an java int as stored by writeint. TODO: remove allowNull. */
    public static int readint(DataInput di, boolean allowNull) throws IOException
    {
        // Each primitive is preceded by its type id; a mismatch means the reader is out of step
        // with the writer.
        assertClassVersion(INTEGER_CLASS_VERSION_ID, di.readInt());

        return di.readInt();
    }

    /**
     * Reads a java long as stored by writelong. TODO: remove allowNull.
     */
    public static long readlong(DataInput di, boolean allowNull) throws IOException
    {
        assertClassVersion(LONG_CLASS_VERSION_ID, di.readInt());

        return di.readLong();
    }

    /**
     * Reads a java boolean as stored by writeboolean. TODO: remove allowNull.
     */
    public static boolean readboolean(DataInput di, boolean allowNull) throws IOException
    {
        assertClassVersion(BOOLEAN_CLASS_VERSION_ID, di.readInt());

        return di.readBoolean();
    }

    /**
     * Reads the element count of an array header, or -1 if the array is null.
     */
    public static int readArrayHeader(DataInput di, boolean allowNull) throws IOException
    {
        // With allowNull, a leading false flag marks a null array and -1 is returned; without
        // allowNull no flag is read.
        int nbrElements = -1;

        if (!allowNull || di.readBoolean())
        {
            assertClassVersion(ARRAY_HEADER_ID, di.readInt());

            nbrElements = di.readInt();
        }

        return nbrElements;
    }

    /**
     * Same as readUTF except that it supports null. TODO: remove allowNull
     * parameter. (use readRawString for raw decoding)
     */
    public static String readUTF(DataInput di, boolean allowNull) throws IOException
    {
        // The null flag is read only when allowNull is set; the writer must make the same choice
        // or every later field shifts.
        if ((allowNull) && !di.readBoolean())
        {
            return null;
        }

        return di.readUTF();
    }

    /** Reads a java String as stored by writeString. TODO: remove allowNull. */
    public static String readString(DataInput di, boolean allowNull) throws IOException
    {
        if ((allowNull) && !di.readBoolean())
        {
            return null;
        }

        // String layout after the optional null flag: type id, then a length-prefixed raw string.
        assertClassVersion(STRING_CLASS_VERSION_ID, di.readInt());

        return readRawString(di, false);
    }

    /** Reads a StdInputStream as stored by writeInputStream. TODO: remove allowNull. */
    public static StdInputStream readInputStream(DataInput di, boolean allowNull) throws IOException
    {
        StdInputStream is = null;

        if (!allowNull || di.readBoolean())
        {
            is = new StdInputStream(di);
        }

        return is;
    }

    /**
     * Reads a string encoded with the STRING_ENCODING encoding. TODO: remove
     * allowNull.
     * @see CMSObjectWriter#STRING_ENCODING
     */
    public static String readRawString(DataInput di, boolean allowNull) throws IOException
    {
        if ((allowNull) && !di.readBoolean())
        {
            return null;
        }

        // Length is a byte count, not a character count, since the bytes are decoded with
        // STRING_ENCODING afterwards.
        int length = di.readInt();

        // A negative length would otherwise fail in readBytes with NegativeArraySizeException
        // instead of an IOException.
        if (length < 0)
        {
            throw new IOException("Invalid string length: " + length);
        }

        return new String(readBytes(di, length), STRING_ENCODING);
    }

    /**
     * Reads in chunks of at most 8192 bytes, so a large claimed length does not allocate its full
     * size before the data arrives. For example, 20000 bytes are read as 8192, 8192 and 3616. A
     * length of 0 returns an empty array.
     */
    private static byte[] readBytes(DataInput di, int length) throws IOException
    {
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;

        while (remaining > 0)
        {
            int n = Math.min(remaining, chunk.length);
            // readFully throws EOFException if the stream ends before n bytes arrive.
            di.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }

        return out.toByteArray();
    }

    /** Reads a StdContentId object as stored by writeContentId. TODO: remove allowNull. */
    public static StdContentId readContentId(DataInput di, boolean allowNull) throws IOException
    {
        // Pattern shared by the readers below: with allowNull a false flag means null; otherwise
        // the type's DataInput constructor reads the object.
        return allowNull && !di.readBoolean() ? null : new StdContentId(di);
    }

    /** Reads a StdRealContentId object as stored by writeRealContentId. TODO: remove allowNull. */
    public static StdRealContentId readRealContentId(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ? null :
                new StdRealContentId(di);
    }

    /** Reads a StdCMSubject object as stored by writeCMSubject. TODO: remove allowNull. */
    public static StdCMSubject readCMSubject(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ? null : new StdCMSubject(di);
    }

    /** Reads a StdContentInfo object as stored by writeContentInfo. TODO: remove allowNull. */
    public static StdContentInfo readContentInfo(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ? null : new StdContentInfo(di);
    }

    /** Reads a StdVersionInfo object as stored by writeVersionInfo. TODO: remove allowNull. */
    public static StdVersionInfo readVersionInfo(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ? null : new StdVersionInfo(di);
    }

    /** Reads a StdContentData object as stored by writeContentDataRead. TODO: remove allowNull. */
    public static StdContentData readContentDataRead(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ? null : new StdContentData(di);
    }

    /** Reads a StdContentHistory object as stored by writeContentHistory. TODO: remove allowNull. */
    public static StdContentHistory readContentHistory(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ? null : new StdContentHistory(di);
    }

    /** Reads a StdContentTransfer object as stored by writeContentTransfer. TODO: remove allowNull. */
    public static StdContentTransfer readContentTransfer(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ? null : new StdContentTransfer(di);
    }

    /** Reads a StdContentTransferFilter object as stored by writeContenTransferFilter. TODO: remove allowNull. */
    public static StdContentTransferFilter readContentTransferFilter(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ? null : new StdContentTransferFilter(di);
    }

    /** Reads a StdContentTransferCommand object as stored by writeContentTransferCommand. TODO: remove allowNull. */
    public static StdContentTransferCommand readContentTransferCommand(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ? null : new StdContentTransferCommand(di);
    }

    /** Reads a StdFileInfo object as stored by writeFileInfo. TODO: remove allowNull. */
    public static StdFileInfo readFileInfo(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ? null : new StdFileInfo(di);
    }

    /** Reads a StdBatchResult object as stored by writeBatchResult. TODO: remove allowNull. */
    public static StdBatchResult readBatchResult(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ? null : new StdBatchResult(di);
    }

    /** Reads a StdLockInfo object as stored by writeLockInfo. TODO: remove allowNull. */
    public static StdLockInfo readLockInfo(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ? null : new StdLockInfo(di);
    }

    /** Reads a StdMajorInfo object as stored by writeMajorInfo. TODO: remove allowNull. */
    public static StdMajorInfo readMajorInfo(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ? null : new StdMajorInfo(di);
    }

    /** Reads a StdViewEntry object as stored by writeViewEntry. TODO: remove allowNull. */
    public static StdViewEntry readViewEntry(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ? null : new StdViewEntry(di);
    }

    /** Reads a StdViewInfo object as stored by writeViewInfo. TODO: remove allowNull. */
    public static StdViewInfo readViewInfo(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ? null : new StdViewInfo(di);
    }

    /** Reads a StdEventId object as stored by writeEventId. TODO: remove allowNull. */
    public static EventId readEventId(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ? null : new StdEventId(di);
    }

    /** Reads a StdEventInfo object as stored by writeEventInfo. TODO: remove allowNull. */
    public static EventInfo readEventInfo(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ? null : new StdEventInfo(di);
    }

    /** Reads a StdChangelistMetadata object. TODO: remove allowNull. */
    public static ChangelistMetadata readChangelistMetadata(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ?
        		null : new StdChangelistMetadata(di);
    }

    /** Reads a StdChangelistResult object. TODO: remove allowNull. */
    public static ChangelistResult readChangelistResult(DataInput di, boolean allowNull) throws IOException
    {
        return allowNull && !di.readBoolean() ?
        		null : new StdChangelistResult(di);
    }

    /**
     * Prefers the cause's message, such as the exception thrown inside a reflected constructor,
     * and otherwise uses the exception's own message.
     */
    protected static IOException makeIOException(String message, Exception e)
    {
        Throwable ioe = e.getCause();
        if (ioe == null) {
        	ioe = e;
        }
        return new IOException(message + ": " + ioe.getMessage());
    }

    /**
     * Creates an appropriate CMSFooException of class fooClass using reflection.
     * The class must must have a constructor that takes an Int status code and a
     * String message as params.
     * @param fooClass a CMSException subclass
     * @param status the integer status code of the resulting exception.
     * @param message the message of the exception
     * @return an Exception of subclass fooClass
     */
    protected static Exception createCMSException(Class fooClass, int status, String message) throws IOException
    {
        Exception exception = null;

        try
        {
	        // Needs a public (int, String) constructor, because getConstructor finds only public
	        // ones.
	        Constructor constructor = fooClass.getConstructor(CMS_EXCEPTION_CONSTRUCTOR_SIGNATURE);

	        // The boxed Integer is unboxed by reflection to match the primitive int parameter.
	        exception = (Exception)constructor.newInstance(new Integer(status), message);
        }
        catch (InstantiationException e)
        {
            throw makeIOException("Couldn't instantiate exception", e);
        }
        catch (InvocationTargetException e)
        {
            throw makeIOException("Couldn't instantiate exception", e);
        }
        catch (NoSuchMethodException e)
        {
            throw new IOException("No suitable constructor found for " + fooClass.getName());
        }
        catch (IllegalAccessException e)
        {
            throw new IOException("No suitable constructor found for " + fooClass.getName());
        }

        // Clears the local stack trace, which would only show this reading code and not where the
        // error arose.
        exception.setStackTrace(new StackTraceElement[0]);

        return exception;
    }

    /**
     * Creates a CMSFooException. where fooClass is the expected class and check versionId
     * against expectedVersionId.
     * @param fooClass the expected class of the execption.
     * @throws IOException if the version id is incorrect.
     */
    protected static Exception readCMSExceptionInternal(DataInput di,
                                                        boolean allowNull,
                                                        int expectedVersionId,
                                                        Class fooClass) throws IOException
    {
        Exception exception = null;

        // Wire layout: optional null flag, type id, int status, raw string message.
        if (!allowNull || di.readBoolean())
        {
            assertClassVersion(expectedVersionId, di.readInt());
            int status = di.readInt();
            // Read without a null flag, so the message cannot be null on the wire.
            String message = readRawString(di, false);
            exception = createCMSException(fooClass, status, message);
        }

        return exception;
    }

    /** Reads a CMSServerException object as stored by writeCMSServerException. TODO: remove allowNull. */
    public static CMSServerException readCMSServerException(DataInput di, boolean allowNull) throws IOException
    {
        // Returns null only when allowNull is set and the leading flag is false.
        return (CMSServerException)readCMSExceptionInternal(di, allowNull, CMSSERVEREXCEPTION_CLASS_VERSION_ID, CMSServerException.class);
    }

    /** Reads a CMSSecurityException object as stored by writeCMSSecurityException. TODO: remove allowNull. */
    public static CMSSecurityException readCMSSecurityException(DataInput di, boolean allowNull) throws IOException
    {
        return (CMSSecurityException)readCMSExceptionInternal(di, allowNull, CMSSECURITYEXCEPTION_CLASS_VERSION_ID, CMSSecurityException.class);
    }

    /** Reads a CMSNotFoundException object as stored by writeCMSNotFoundException. TODO: remove allowNull. */
    public static CMSNotFoundException readCMSNotFoundException(DataInput di, boolean allowNull) throws IOException
    {
        return (CMSNotFoundException)readCMSExceptionInternal(di, allowNull, CMSNOTFOUNDEXCEPTION_CLASS_VERSION_ID, CMSNotFoundException.class);
    }

    /** Reads a CMSConflictException object as stored by writeCMSConflictException. TODO: remove allowNull. */
    public static CMSConflictException readCMSConflictException(DataInput di, boolean allowNull) throws IOException
    {
        return (CMSConflictException)readCMSExceptionInternal(di, allowNull, CMSCONFLICTEXCEPTION_CLASS_VERSION_ID, CMSConflictException.class);
    }

    /***
     * Reads an IOException. Note that this method will always return an IOException.
     */
    public static IOException readIOException(DataInput di, boolean allowNull) throws IOException
    {
        IOException exception = null;

        if (!allowNull || di.readBoolean())
        {
            assertClassVersion(IOEXCEPTION_CLASS_VERSION_ID, di.readInt());
            // Unlike the CMS exceptions, this message may be null, so it carries its own null
            // flag.
            String message = readRawString(di, true);
            exception = new IOException(message);
            exception.setStackTrace(new StackTraceElement[0]);
        }

        return exception;
    }

    /**
     * Throws an IOException if "the" wrong class version is received. that is if
     * a wrong object are sent. E.g. the user sent a StdContentId wheras we
     * expected a StdCMSubject. It is used as a first sanity check.
     */
    public static void assertClassVersion(int expectedClassVersionId, int classVersionId) throws IOException
    {
        // The ids are printed in hex in the message, which makes them easier to match against the
        // constants.
        if (classVersionId != expectedClassVersionId)
        {
            throw new IOException("Invalid class version id. " +
                                  "Expected:" + Integer.toHexString(expectedClassVersionId) +
                                  " got:" + Integer.toHexString(classVersionId));
        }
    }
}
