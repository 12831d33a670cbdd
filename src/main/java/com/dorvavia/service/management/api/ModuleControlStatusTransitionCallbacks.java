package com.dorvavia.service.management.api;

/**
 * Callbacks a module control performs so implementors end up in the requested status.
 * Each returns true if the status has been reached, false if it should be tried again later,
 * and throws if failing.
 * 
 */
public interface ModuleControlStatusTransitionCallbacks {

    /**
     * Callback for reaching the connected status.
     * 
     * @return true if status has been reached, false otherwise
     * @throws Exception if failing
     */
    public boolean onConnect() throws Exception;

    /**
     * Callback for reaching the disconnected status.
     * 
     * @return true if status has been reached, false otherwise
     * @throws Exception if failing
     */
    public boolean onDisconnect() throws Exception;

    /**
     * Callback for reaching the serving status.
     */
    public boolean onStartServing() throws Exception;

    /**
     * Callback for leaving the serving status.
     */
    public boolean onStopServing() throws Exception;

}
