/*
 * Holds one test method for JMX bean names, and its body has no statements.
 */
package com.dorvavia.management.jmx;

import com.dorvavia.test.common.TestBase;

public class JMXManagedBeanNameTest extends TestBase
{
    public void test()
        throws Exception
    {
    }
}
