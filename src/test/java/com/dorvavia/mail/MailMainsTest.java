package com.dorvavia.mail;

import com.dorvavia.mail.impl.AddressProviderFileURL;
import com.dorvavia.test.common.TestBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

/**
 * The main()s of MIMEMessage (its message checks) and AddressProviderFileURL (addresses from a file URL).
 */
public class MailMainsTest extends TestBase
{
    public void testMains() throws Exception
    {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ByteArrayOutputStream printedErr = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printedErr, true));
        try {
            MIMEMessage.main(new String[0]);

            File list = new File(getTempDir(), "addresses.txt");
            FileWriter writer = new FileWriter(list);
            writer.write("a@x.test\nb@x.test\nc@x.test\n\nd@x.test\n");
            writer.close();
            AddressProviderFileURL.main(new String[] {list.toURI().toURL().toString()});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertTrue(printed.toString(), printed.toString().contains("Folding whitespace test successful"));
        assertTrue(printed.toString(), printed.toString().contains("Content-Type parsing successful"));
        assertFalse(printed.toString(), printed.toString().contains("failed"));
        String[] lines = printedErr.toString().trim().split("\r?\n");
        assertEquals("a@x.test", lines[0]);
        assertEquals("b@x.test", lines[1]);
        assertEquals("c@x.test", lines[2]);
        assertEquals("4 total", lines[3]);
    }
}
