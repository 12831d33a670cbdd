/*
 * Component with fixed module and component names whose lifecycle hooks only set the matching
 * base-class state, so connecting, serving and their reverses succeed at once with no resource
 * behind them, and init and destroy do nothing.
 */
package com.dorvavia.application;

public class DummyApplicationComponentImpl extends ApplicationComponentImpl {
    public DummyApplicationComponentImpl() {
        super("testModule", "testComponent", "");
    }

    @Override
    public void doInit() {
    }

    @Override
    public void doDestroy() {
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
}
