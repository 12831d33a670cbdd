package com.dorvavia.test.common;

/**
 * A test of the admin GUI: each test gets its own hub with the system content installed and the dorvavia web
 * application over it (AdminGui), started before and stopped after it.
 */
public abstract class AdminGuiTestBase extends TestBase
{
    protected AdminGui _gui;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _gui = new AdminGui(getTempDir());
        _gui.start();
    }

    @Override
    protected void tearDown() throws Exception
    {
        _gui.stop();
        super.tearDown();
    }
}
