/*
 * Checks the status code class predicates on sample codes. It also round-trips a
 * CMSServerException through Java serialization with a cause that holds a non-serializable field:
 * the code and message survive, and the cause comes back as a SerializableException that names the
 * original cause class.
 */
package com.dorvavia.service.cm.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import junit.framework.TestCase;

/**
 * Status codes: their classes, and that a server exception keeps its code across serialization.
 */
public class StatusCodeTest extends TestCase
{
    public void testStatusClasses()
    {
        assertTrue(StatusCode.isOk(StatusCode.OK));
        assertFalse(StatusCode.isOk(40400));
        // 40400 is not found but not conflict; 40902 is conflict but not server; 50000 is server
        // but not unavailable.
        assertTrue(StatusCode.isNotFoundException(40400) && !StatusCode.isConflictException(40400));
        assertTrue(StatusCode.isConflictException(40902) && !StatusCode.isServerException(40902));
        assertTrue(StatusCode.isServerException(50000) && !StatusCode.isUnavailableException(50000));
        // 60100 also counts as a server exception.
        assertTrue(StatusCode.isServerException(60100));
        // The unavailable code is taken from the exception rather than written out, and it counts
        // as both unavailable and a server exception.
        int unavailable = new CMSServiceUnavailableException("down").getStatusCode();
        assertTrue(StatusCode.isUnavailableException(unavailable) && StatusCode.isServerException(unavailable));
    }

    public void testServerExceptionSerializesWithSafeCause() throws Exception
    {
        CMSServerException sent = new CMSServerException(50000, "failed", new LocalOnlyException());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(sent);
        out.close();
        // Read back from the written bytes, as a receiver would read it.
        CMSServerException received = (CMSServerException) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(50000, received.getStatusCode());
        assertEquals("failed", received.getMessage());
        assertEquals(LocalOnlyException.class.getName(),
                ((SerializableException) received.getCause()).getOriginalClassName());
    }

    /** An exception that can't be serialized, as a server-side cause may be. */
    private static class LocalOnlyException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        /**
         * A plain Object isn't Serializable, so writing this exception as it is would throw
         * NotSerializableException.
         */
        @SuppressWarnings("unused")
        private final Object notSerializable = new Object();
    }
}
