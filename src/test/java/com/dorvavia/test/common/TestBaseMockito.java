package com.dorvavia.test.common;

import org.mockito.MockitoAnnotations;

/**
 * A TestBase whose @Mock fields are created before each test.
 */
public abstract class TestBaseMockito extends TestBase
{
    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        MockitoAnnotations.initMocks(this);
    }
}
