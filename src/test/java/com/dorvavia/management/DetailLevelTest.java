/*
 * Checks that DetailLevel.parseLevel turns each constant's name back into that same constant and
 * returns null for a name it does not know.
 */
package com.dorvavia.management;

import com.dorvavia.test.common.TestBase;

public class DetailLevelTest extends TestBase
{
    /*
     * Test method for 'com.dorvavia.management.DetailLevel.parseLevel(String)'
     */
    public void testParseLevel() throws Exception
    {
        // Round-trips each entry of ALL_LEVELS through toString and parseLevel, comparing
        // identity, value and name.
        for (int i = 0; i < DetailLevel.ALL_LEVELS.length; i++){
            String levelName = DetailLevel.ALL_LEVELS[i].toString();
            DetailLevel parsedLevel = DetailLevel.parseLevel(levelName);
            assertEquals("Expected resulting levels to be equal.",
                    DetailLevel.ALL_LEVELS[i], parsedLevel);
            assertEquals("Expected resulting values to be equal.",
                    DetailLevel.ALL_LEVELS[i].intValue(), parsedLevel.intValue());
            assertEquals("Expected resulting strings to be equal.",
                    DetailLevel.ALL_LEVELS[i].toString(), parsedLevel.toString());
        }
        // A name matching no constant yields null rather than an exception.
        assertNull("Unknown string should parse to null.", DetailLevel.parseLevel("foo"));
    }
}
