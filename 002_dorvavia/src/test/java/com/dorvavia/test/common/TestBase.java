package com.dorvavia.test.common;

import java.io.File;
import java.io.IOException;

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
