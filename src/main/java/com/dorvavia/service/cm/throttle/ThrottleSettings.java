package com.dorvavia.service.cm.throttle;

/**
 * Handle the invocation of certain methods.  Only one request will be
 * pending for all requests with the same key in the same service interface and
 * method call.  A throttler is used to decide what to do if a request timeouts
 * for not getting a result within the given timeout.
 * <p>
 * The operations can be changed on an interface method as the method arguments
 * changes. Breaking on the correct element in the key list (2nd key before 1st
 * key).
 * <p>
 * The work flow:
 * <pre>
 *   Client methods
 *     |
 *     | -----Is unique? ---------------.
 *     |                                | ----Accepted? ------------------,
 *     (${requestRate}) - Yes  ---------(${pendingRate})- Yes ----------  |
 *     |          \                     | \                  \           |  |
 *     |           No------,            No Success            No          | Yes
 *     |            \      |             |   \               |           |  |
 *     | <-Yes--- No   Invoke Pending  When \ Throttled; return compute
 *  Proper                          \     ready \           same as       |
 *  exception                       Wait          Invoke      Pending    Timeout
 *                                    \           proxy        service   is not
 *                                     \-------------------------------- |  |     
 *                                                                        No
 *                                                                        |     
 *                                                                        V
 *                                 Return the previously computed value from caching
 *                                 proxy. (from cache_ttl or based on throttle)
 * </pre>
 */
public interface ThrottleSettings
{
    /**
     * Total number of requests that has timedout, only timeouts from
     * the service which breaks a request is concidered.
     */
    public long getTimedoutRequests();
    
    /**
     * Get the timeout in milliseconds.
     */
    public long getTimeoutMillis();
    
    /**
     * Set the maximum number of milliseconds to wait for a result from the 
     * backend before giving up.
     */
    public void setTimeoutMillis(long maxTimeoutInMillis);
    

    /**
     * Number of requests which had to be throttled or queued since maximum
     * requests was reached.
     */
    public long getRejectedRequests();

    /**
     * Maxumim number of parralell request which is allowed be worked on.
     */
    public int getMaxRequests();

    /**
     * Return the current number of active reuqests.
     */
    public int getCurrentRequests();

    /**
     * Set the number of maximum request to allow.
     */
    public void setMaxRequests(int maxRequests);

    /**
     * Number of requests which had to be throttled or queued since maximum
     * picks was reached.
     */
    public long getRejectedPending();

    /**
     * Maxumim number of parralell request which is allowed be worked on.
     */
    public int getMaxPending();

    /**
     * The number of pending requests to the backend.
     */
    public int getCurrentPending();

    /**
     * Maxumim number of parralell request which is allowed be worked on.
     */
    public void setMaxPending(int maxPending);
}
