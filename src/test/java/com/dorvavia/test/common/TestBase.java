package com.dorvavia.test.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Scanner;

import junit.framework.TestCase;

/**
 * Base of the tests: a JUnit 3 test case with a temporary directory of its own, removed after the test.
 */
public abstract class TestBase extends TestCase
{
    private File tempDir;

    public TestBase()
    {
    }

    public TestBase(String name)
    {
        super(name);
    }

    public File getTempDir() throws IOException
    {
        if (tempDir == null) {
            tempDir = File.createTempFile(getClass().getSimpleName(), "");
            tempDir.delete();
            tempDir.mkdirs();
        }
        return tempDir;
    }

    @Override
    protected void tearDown() throws Exception
    {
        delete(tempDir);
        tempDir = null;
        super.tearDown();
    }

    /** A classpath resource as UTF-8 text. */
    protected static String readResource(String name) throws IOException
    {
        return readFully(TestBase.class.getClassLoader().getResourceAsStream(name));
    }

    /** The whole stream as UTF-8 text; the stream is closed. */
    protected static String readFully(InputStream in) throws IOException
    {
        try {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            in.close();
        }
    }

    /** Writes UTF-8 text to the file, making its directory. */
    protected static File writeFile(File file, String text) throws IOException
    {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return file;
    }

    /** A free port of this machine, for a server that is given its port. */
    protected static int freePort() throws IOException
    {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    private static void delete(File file)
    {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
