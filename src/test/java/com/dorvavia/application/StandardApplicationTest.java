/*
 * Creates a StandardApplication named "test" for the shared ApplicationTestApi checks and verifies
 * that getName and toString both return that name.
 */
package com.dorvavia.application;

public class StandardApplicationTest extends ApplicationTestApi
{
    private StandardApplication _app;
    
    @Override
    public void setUp() throws Exception
    {
        super.setUp();

        _app = new StandardApplication("test");
        
        super.setUp(_app);
    }
    
    public void testGetNames()
    {
        assertEquals("Name is wrong.", "test", _app.getName());
        assertEquals("ToString is wrong.", "test", _app.toString());
    }
}
