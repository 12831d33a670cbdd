package com.dorvavia.management;

public class ServiceStatusUtil
{
    
    public final static boolean isConnected(int statusCode)
    {
        // Bit 1 is CONNECTED. All other bits are ignored, so -1 is connected and -2 is not.
        return (statusCode&1) != 0; 
    }
    
    public final static boolean isServing(int statusCode)
    {
        // Bit 256 is SERVING. For example, 257 is serving and 1 is not.
        return (statusCode&256) != 0;
    }
    
    /**
     * Comparison of status, considering only the connected bit.
     * 
     * @param status1
     * @param status2
     * @return true if the 1:st status is greater than the 2:nd status
     */
    public final static boolean connectionStatusGreaterThan(int status1, int status2)
    {    
        // Each masked side is 0 or 1, so the result is true only when status1 has the bit and
        // status2 lacks it.
        return (status1&1) > (status2&1);
    }

    /**
     * Comparison of status, considering only the serving bit.
     *    
     * @param status1
     * @param status2
     * @return true if the 1:st status is greater than the 2:nd status
     */    
    public final static boolean servingStatusGreaterThan(int status1, int status2)
    {
        return (status1&256) > (status2&256);
    }
    
    /**
     * For example, 257 gives "CONNECTED and SERVING" and 0 gives "DISCONNECTED and NOT SERVING".
     */
    public final static String toString(int statusCode)
    {
        String result;
        if (isConnected(statusCode)) {
            result = "CONNECTED and ";
        } else {
            result = "DISCONNECTED and ";
        }
        if (isServing(statusCode)) {
            result += "SERVING";
        } else {
            result +="NOT SERVING";
        }
        
        return result;
    }
}
