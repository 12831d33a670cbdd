package com.dorvavia.management.troubleshooting.requestwatcher;

import java.util.List;
import java.util.Map;

/**
 * Management interface for the request watcher, registered by the filter. Its setters can be
 * called while requests are running.
 */
public interface RequestWatcherMBean
{
    /**
     * Adjusts the maximum time a request may run before its details are posted to the log
     * @param maxTimeMillis
     */
    public void setMaxTimeMillis(int maxTimeMillis);
    
    public int getMaxTimeMillis();
    
    /**
     * 
     * @param size 0 means don't save any log data. This is the default.
     */
    public void setSavedLogSize(int size);
    
    public int getSavedLogSize();
    
    /**
     * True while requests are tracked; when false, the watcher thread keeps sleeping.
     */
    public boolean getWatchRequests();
    
    /**
     * 
     * @param newValue If false, log won't be updated and the watcher thread will stop checking requests.
     * Only works if we could successfully start the thread to begin with 
     */
    public void setWatchRequests(boolean newValue);
    
    public boolean isAllowGuiActivation();
    
    /**
     * If we could not start the watcher thread, returns the error message to show
     * in the GUI, so that the user will understand that there's something wrong.
     */
    public String getWatcherThreadError();
    
    /**
     * @return map with two entries: slow : the number of requests that took too long, total : the total requests
     */
    public Map<String, Long> getRequestCount();
    
    /**
     * Returns the most recently started logged requests, newest first.
     */
    public List<Map<String, ?>> getLatestsRequestsLog();
    
    /**
     * Returns the logged requests with the longest duration, longest first.
     */
    public List<Map<String, ?>> getLongestRunningRequestsLog();   
}
