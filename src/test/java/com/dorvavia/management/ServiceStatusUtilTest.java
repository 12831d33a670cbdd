/*
 * Checks that connectionStatusGreaterThan and servingStatusGreaterThan each compare only one bit
 * of the status code, 1 for connected and 256 for serving. Sixteen codes, four for each
 * combination of the two bits, have other bits set or cleared, negative values included, and every
 * ordered pair drawn from the groups is tested against a strict ordering: set beats clear, and
 * equal bits are never greater.
 */
package com.dorvavia.management;

import com.dorvavia.test.common.TestBase;

public class ServiceStatusUtilTest 
extends TestBase
{
    @Override
    public void setUp()
    throws Exception
    {
    }
    
    public void testNeeds()
    throws Exception
    {
        // -258 equals ~257: every bit is set except the 1 and 256 bits, so both masks yield 0 even
        // though the value is negative.
        int disconnectedNotserving1 = -258;
        int disconnectedNotserving2 = -1431655766;
        int disconnectedNotserving3 = 1431655508;
        int disconnectedNotserving4 = -258;
        
        int disconnectedServing1 = 256;
        int disconnectedServing2 = -1431655510;
        int disconnectedServing3 = 1431655764;
        // -2 equals ~1: only the connected bit is clear, so it counts as serving but not
        // connected.
        int disconnectedServing4 =  -2;

        // -257 equals ~256: only the serving bit is clear.
        int connectedNotserving1 = -257;
        int connectedNotserving2 = -1431655765;
        int connectedNotserving3 = 1431655509;
        int connectedNotserving4 = -257;
        
        int connectedServing1 = 257;
        int connectedServing2 = -1431655509;
        int connectedServing3 = 1431655765;
        int connectedServing4 = -1;
        
        
        // Indices 0 to 7 of all are disconnected and 8 to 15 connected; within each half the first
        // four are not serving.
        int[] all =
        {disconnectedNotserving1, disconnectedNotserving2, disconnectedNotserving3, disconnectedNotserving4,
         disconnectedServing1, disconnectedServing2, disconnectedServing3, disconnectedServing4,
         connectedNotserving1, connectedNotserving2, connectedNotserving3, connectedNotserving4,
         connectedServing1, connectedServing2, connectedServing3, connectedServing4};
        
        int[] disconnected =
        {disconnectedNotserving1, disconnectedNotserving2, disconnectedNotserving3, disconnectedNotserving4,
         disconnectedServing1, disconnectedServing2, disconnectedServing3, disconnectedServing4};

        int[] connected =
        {connectedNotserving1, connectedNotserving2, connectedNotserving3, connectedNotserving4,
         connectedServing1, connectedServing2, connectedServing3, connectedServing4};

        int[] notserving =
        {disconnectedNotserving1, disconnectedNotserving2, disconnectedNotserving3, disconnectedNotserving4,
         connectedNotserving1, connectedNotserving2, connectedNotserving3, connectedNotserving4};

        int[] serving =
        {disconnectedServing1, disconnectedServing2, disconnectedServing3, disconnectedServing4,
         connectedServing1, connectedServing2, connectedServing3, connectedServing4};
        
        // Entries in each group array; all has twice as many.
        int length = 8;

        // A disconnected code masks to 0, which can never exceed another masked value of 0 or 1.
        for (int i = 0; i < 2*length; i++) {
            for (int j = 0; j < length; j++) {
                    assertFalse("Should not be greater i:" + i + " j:" + j,
                            ServiceStatusUtil.connectionStatusGreaterThan(disconnected[j], all[i]));
            }
        }

        // Masked values 1 against 0, so every connected code beats every disconnected one.
        for (int i = 0; i < length; i++) {
            for (int j = 0; j < length; j++) {
                assertTrue("Should be greater i:" + i + " j:" + j,
                        ServiceStatusUtil.connectionStatusGreaterThan(connected[j], disconnected[i]));
            }
        }
        
        // Equal bits give 1 > 1, which is false whatever the other bits are.
        for (int i = 0; i < length; i++) {
            for (int j = 0; j < length; j++) {
                assertFalse("Should not be greater i:" + i + " j:" + j,
                        ServiceStatusUtil.connectionStatusGreaterThan(connected[j], connected[i]));
            }
        }

        // Nothing exceeds a connected code, since its masked value 1 is the maximum.
        for (int i = 0; i < 2*length; i++) {
            for (int j = 0; j < length; j++) {
                assertFalse("Should not be greater i:" + i + " j:" + j,
                        ServiceStatusUtil.connectionStatusGreaterThan(all[i], connected[j]));
            }
        }

        // 0 > 0 is false for any disconnected pair.
        for (int i = 0; i < length; i++) {
            for (int j = 0; j < length; j++) {
                assertFalse("Should not be greater i:" + i + " j:" + j,
                        ServiceStatusUtil.connectionStatusGreaterThan(disconnected[i], disconnected[j]));
            }
        }

        // Same pairs as the loop above with i and j swapped; both arrays have length entries.
        for (int i = 0; i < length; i++) {
            for (int j = 0; j < length; j++) {
                assertTrue("Should be greater i:" + i + " j:" + j,
                        ServiceStatusUtil.connectionStatusGreaterThan(connected[i], disconnected[j]));
            }
        }
        
        // Serving
        for (int i = 0; i < 2*length; i++) {
            // The serving checks repeat the pattern with the 256 mask: a not-serving code masks to
            // 0, a serving code to 256.
            for (int j = 0; j < length; j++) {
                    assertFalse("Should not be greater i:" + i + " j:" + j,
                            ServiceStatusUtil.servingStatusGreaterThan(notserving[j], all[i]));
            }
        }

        for (int i = 0; i < length; i++) {
            for (int j = 0; j < length; j++) {
                assertTrue("Should be greater i:" + i + " j:" + j,
                        ServiceStatusUtil.servingStatusGreaterThan(serving[j], notserving[i]));
            }
        }
        
        for (int i = 0; i < length; i++) {
            for (int j = 0; j < length; j++) {
                // 256 > 256 is false, so serving codes never beat one another.
                assertFalse("Should not be greater i:" + i + " j:" + j,
                        ServiceStatusUtil.servingStatusGreaterThan(serving[j], serving[i]));
            }
        }

        for (int i = 0; i < 2*length; i++) {
            for (int j = 0; j < length; j++) {
                assertFalse("Should not be greater i:" + i + " j:" + j,
                        ServiceStatusUtil.servingStatusGreaterThan(all[i], serving[j]));
            }
        }

        for (int i = 0; i < length; i++) {
            for (int j = 0; j < length; j++) {
                assertFalse("Should not be greater i:" + i + " j:" + j,
                        ServiceStatusUtil.servingStatusGreaterThan(notserving[i], notserving[j]));
            }
        }

        for (int i = 0; i < length; i++) {
            for (int j = 0; j < length; j++) {
                assertTrue("Should be greater i:" + i + " j:" + j,
                        ServiceStatusUtil.servingStatusGreaterThan(serving[i], notserving[j]));
            }
        }
        
    }    
}
