/*
 * Control whose lifecycle hooks only set the matching serving or connection state and do no other
 * work.
 */
package com.dorvavia.application;

public class DummyControl extends AbstractApplicationComponentControl {
    public DummyControl() {
        super("", 0);
    }

    @Override
    protected void doStartServing() {
        setServing();
    }

    @Override
    protected void doStopServing() {
        setNotServing();
    }

    @Override
    protected void doConnect() throws Exception {
        setConnected();
    }

    @Override
    protected void doDisconnect() {
        setDisconnected();
    }

    @Override
    protected boolean needConnectToServe() {
        return false;
    }

    /**
     * The name getters and ignoreRealizeStatus are final, so subclasses cannot change the fixed
     * "unknown" names or the false flag this control reports.
     */
    @Override
    protected final String getApplicationComponentName() {
        return "unknown";
    }

    @Override
    protected final String getApplicationName() {
        return "unknown";
    }

    @Override
    protected final boolean ignoreRealizeStatus() {
        return false;
    }
}
