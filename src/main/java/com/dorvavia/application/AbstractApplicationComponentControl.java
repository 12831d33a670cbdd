package com.dorvavia.application;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.AbstractControl;
import com.dorvavia.management.ServiceStatusUtil;
import com.dorvavia.management.StatusChangeListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps two statuses: the actual one in the AbstractControl superclass and the requested one in
 * _requestedStatusControl. realize() moves the actual status toward the requested one.
 */
public
        abstract
        class AbstractApplicationComponentControl extends AbstractControl implements
        ApplicationComponentControl, ApplicationComponentControlMBean
{
    @SuppressWarnings("hiding")
    private final static Logger LOG = LogUtil.getLog();

    private final RequestedStatusControl _requestedStatusControl;

    /**
     *
     * The mutex that locks the status realization. Note that this object can be locked even when
     * the component is not yet "INITIALIZED" - connect and disconnect requests can be sent in the
     * initialization phase.
     *
     */
    protected final Object[] _realizeStatusMutex = new Object[0];

    /**
     *
     * The number of connect retries (after calls to doConnect() throws Exceptions). This is used to
     * reduce the noise in the log.
     *
     */
    private int _connectRetryCount;

    private final String _description;

    protected
            AbstractApplicationComponentControl(String description, int initialStatus)
    {
        super(initialStatus);

        _description = description;

        _requestedStatusControl = new RequestedStatusControl(initialStatus);
        _connectRetryCount = 0;
    }

    abstract protected void doStartServing();

    abstract protected void doStopServing();

    abstract protected void doConnect() throws Exception;

    abstract protected void doDisconnect();

    /**
     *
     * Decides whether the component needs to be connected to serve. If this method returns true the
     * component will not start serving until it is connected. If this
     * method always returns false the implementation must somehow handle not being connected while
     * serving.
     *
     */
    abstract protected boolean needConnectToServe();

    abstract protected String getApplicationComponentName();

    abstract protected String getApplicationName();

    abstract protected boolean ignoreRealizeStatus();

    /**
     *
     * Sets the requested serving status to "serving".
     *
     */
    public final int startServing()
    {
        // The requested status is updated and realized first. Requested-status listeners are
        // notified only afterwards, so they fire after the attempt has finished.
        _requestedStatusControl.doSetServing();

        int status = realizeStatus();

        _requestedStatusControl.fireRequestedStatusChange();

        return status;
    }

    public final int stopServing()
    {
        _requestedStatusControl.doSetNotServing();

        int status = realizeStatus();

        _requestedStatusControl.fireRequestedStatusChange();

        return status;
    }

    public final int connect()
    {
        _requestedStatusControl.doSetConnected();

        int status = realizeStatus();

        _requestedStatusControl.fireRequestedStatusChange();

        return status;
    }

    public final int disconnect()
    {
        _requestedStatusControl.doSetDisconnected();

        int status = realizeStatus();

        _requestedStatusControl.fireRequestedStatusChange();

        return status;
    }

    public int getRequestedStatusCode()
    {
        return _requestedStatusControl.getStatusCode();
    }

    /**
     * Compares whole status codes, so a difference in either the connection part or the serving
     * part counts as unrealized.
     */
    public boolean isStatusRealized()
    {
        return _requestedStatusControl.getStatusCode() == getStatusCode();
    }

    public void
            addRequestedStatusChangeListener(StatusChangeListener listener)
    {
        _requestedStatusControl.addStatusChangeListener(listener);
    }

    public boolean
            removeRequestedStatusChangeListener(StatusChangeListener listener)
    {
        return _requestedStatusControl.removeStatusChangeListener(listener);
    }

    /**
     * This is where the status is realized.
     *
     */
    int realize()
    {
        // realizeStatus() already holds this monitor and Java monitors are reentrant. Called
        // directly, realize() skips the ignoreRealizeStatus() check.
        synchronized (_realizeStatusMutex) {
            int status = getStatusCode();
            int oldStatus = status;

            // The steps run in a fixed order: connect, start serving, stop serving, disconnect.
            // Each step re-reads the status, so later steps see what earlier ones achieved.
            int requestedStatus = getRequestedStatusCode();

            // Connect.
            if (ServiceStatusUtil.connectionStatusGreaterThan(requestedStatus, status) &&
                (!needConnectToServe() || ServiceStatusUtil.servingStatusGreaterThan(requestedStatus, status))) {
                // When needConnectToServe() is true, a connect request alone does not connect. The
                // requested serving status must also be higher than the current one.
                try {
                    doConnect();

                    // Reset on success, so the next run of failures logs a WARNING again on its
                    // first try.
                    _connectRetryCount = 0;
                }
                catch (Exception e) {
                    // only log the first warning, then try a hundred times and then
                    // log again ...
                    LOG.log(_connectRetryCount % 100 == 0 ? Level.WARNING : Level.FINE,
                            "[" + getApplicationName() + "] "
                                    + getApplicationComponentName() + " connect failed" + ", try number "
                                    + _connectRetryCount + ", state is " + this + ".", e);
                    // A failure is swallowed and realization continues with the unchanged status.
                    // Counts 0, 100, 200 and so on log at WARNING, all others at FINE.
                    _connectRetryCount++;
                }

                status = getStatusCode();
            }

            // Start serving.
            if (ServiceStatusUtil.servingStatusGreaterThan(requestedStatus, status) &&
                (!needConnectToServe() || isConnected())) {
                // Serving starts without a connection unless needConnectToServe() is true.
                doStartServing();
                status = getStatusCode();
            }

            // Stop serving.
            if (ServiceStatusUtil.servingStatusGreaterThan(status, requestedStatus) ||
                needConnectToServe() &&
                        ServiceStatusUtil.connectionStatusGreaterThan(status, requestedStatus)) {
                // A component that needs a connection to serve also stops serving when the
                // requested connection status is lower than the current one.
                doStopServing();
                status = getStatusCode();
            }

            // Disconnect.
            if (ServiceStatusUtil.connectionStatusGreaterThan(status, requestedStatus) ||
                needConnectToServe() && !isServing()) {
                // When a connection is needed only for serving, a component that is not serving is
                // disconnected even if a connection is requested.
                doDisconnect();
                status = getStatusCode();
            }

            // Used only in the log message. For example, a rise in connection status together with
            // a fall in serving status gives "connected and stopped serving".
            String change = "";
            if (ServiceStatusUtil.connectionStatusGreaterThan(status, oldStatus)) {
                change = "connected";
            }
            else if (ServiceStatusUtil.connectionStatusGreaterThan(oldStatus, status)) {
                change = "disconnected";
            }

            if (ServiceStatusUtil.servingStatusGreaterThan(status, oldStatus)) {
                if (change.length() != 0) {
                    change += " and ";
                }

                change += "started serving";
            }
            else if (ServiceStatusUtil.servingStatusGreaterThan(oldStatus, status)) {
                if (change.length() != 0) {
                    change += " and ";
                }

                change += "stopped serving";
            }

            if (oldStatus != status) {
                LOG.info("[" + getApplicationName() + "] "
                        + getApplicationComponentName() + " " + change
                        + ", state is " + this + ".");
            }

            return status;
        }
    }

    /**
     *
     * Attempts to realize the status of this component, e.g.
     * <ul>
     * <li>make sure that the component is connected when its
     * {@link #getRequestedStatusCode() requested status} is connected and that it's not connected
     * otherwise.
     * </li>
     * <li>make sure that the component is serving when its
     * {@link #getRequestedStatusCode() requested status} is serving and that it's not serving
     * otherwise.</li>
     * </ul>
     *
     * Note that the component may not have access to some services so it's enough to realize the
     * status as far as possible.
     *
     */
    public int realizeStatus()
    {
        synchronized (_realizeStatusMutex) {
            // Returns the current code without acting. The requested status set by the caller
            // stays recorded.
            if (ignoreRealizeStatus()) {
                return getStatusCode();
            }
            else {
                return realize();
            }
        }
    }

    boolean doSetRequestedStatus(int requested)
    {
        // No requested-status event follows, since fireRequestedStatusChange() is not called here.
        return _requestedStatusControl.doSetStatus(requested);
    }

    public String getRequestedStatusString()
    {
        return ServiceStatusUtil.toString(getRequestedStatusCode());
    }

    public String getDescription()
    {
        return _description;
    }

    @Override
    public final String toString()
    {
        return "<status: " + ServiceStatusUtil.toString(getStatusCode())
                + ", requested: " + ServiceStatusUtil.toString(getRequestedStatusCode()) + ">";
    }

    /**
     * A helper class that holds the requested status and only fires events when explicitly asked
     * to.
     *
     *
     */
    private class RequestedStatusControl extends AbstractControl
    {
        public RequestedStatusControl(int initialStatus)
        {
            super(initialStatus);
        }

        /**
         * A no-op, so the setters below do not notify listeners. Notification happens only through
         * fireRequestedStatusChange().
         */
        @Override
        protected
                void fireStatusChange()
        {
            // do nothing
        }

        public void
                fireRequestedStatusChange()
        {
            // Reaches the superclass implementation explicitly, bypassing the no-op override.
            super.fireStatusChange();
        }

        public void doSetConnected()
        {
            setConnected();
        }

        public void doSetDisconnected()
        {
            setDisconnected();
        }

        public void doSetServing()
        {
            setServing();
        }

        public void doSetNotServing()
        {
            setNotServing();
        }

        public void doSetConnectedAndServing()
        {
            setConnectedAndServing();
        }

        public void doSetDisconnectedAndNotServing()
        {
            setDisconnectedAndNotServing();
        }

        public boolean doSetStatus(int status)
        {
            return setStatus(status);
        }
    }
}
