/*
 * Runs a component that sends statistics log messages over UDP to the host and port held in a
 * ServerUdpSocket. While the component is still new, setServerUdpSocket or
 * readConnectionProperties may replace those settings. doInit builds a UDP sender from them and
 * wraps it in a counting LogMsgConsumerCounterWrapper, and it publishes the settings and the
 * wrapper as managed beans. Connecting and serving only set the state flags, and getLogMsgConsumer
 * hands out the wrapper once the component is running.
 */
package com.dorvavia.statistics.message.logging;

import com.dorvavia.application.ApplicationComponentImpl;
import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.statistics.message.logging.impl.LogMsgConsumerCounterWrapper;

import java.net.UnknownHostException;
import java.util.logging.Logger;

public class UDPLogMsgClientImpl extends ApplicationComponentImpl {
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Default settings, used by doInit unless they are replaced while the component is new.
     */
    private ServerUdpSocket _serverUdpSocket = new ServerUdpSocket();
    private LogMsgConsumerCounterWrapper _logMsgConsumer;

    public UDPLogMsgClientImpl(String moduleName, String componentName) {
        super(moduleName, componentName,
                "Will always be serving and connected, " +
                "errors can not be detected..");
    }

    @Override
    public void doInit() throws InitFailedException {
        addManagedBean(new StandardDescriptiveManagedBean(null,
                _serverUdpSocket, DetailLevel.CONFIG, null,
                "StatisticsUDPSocketSettings"));


        LOG.info(getCompoundName() + ", serverUdpSocket: " + _serverUdpSocket);

        try {
            // createUDPSender resolves the host first, so an unresolvable name surfaces here as
            // UnknownHostException rather than as a silently inactive sender.
            _logMsgConsumer =
                    new LogMsgConsumerCounterWrapper(UDPLogMsgSenderBase.createUDPSender(
                            _serverUdpSocket.getPort(),
                            _serverUdpSocket.getHost()));
        } catch (UnknownHostException e) {
            throw new InitFailedException("Can not init " +
                    "UDPLogMsgClient, unknown host '" + _serverUdpSocket.getHost() + "'.", e);
        }

        addManagedBean(new StandardDescriptiveManagedBean(null,
                _logMsgConsumer, DetailLevel.FINE, null, "StatisticsLogMessageSender"));
    }

    @Override
    protected void doDestroy() {
    }

    @Override
    protected void doConnect() throws Exception {
        // Nothing is opened here, because the sender was built in doInit, so the component is just
        // marked connected.
        setConnected();
    }

    @Override
    protected void doStartServing() {
        setServing();
    }

    @Override
    protected void doStopServing() {
    }

    @Override
    protected void doDisconnect() {
    }

    public void setServerUdpSocket(ServerUdpSocket serverUdpSocket)
            throws IllegalApplicationStateException, IllegalArgumentException {
        synchronized (getStateChangeMutex()) {
            // Rejects the change unless the component is still new, so doInit and later calls all
            // see one fixed setting.
            ensureStateNew("setServerUdpSocket");
            ConfigUtil.checkNotNullParam(serverUdpSocket, "serverUdpSocket");
            // Stores a new ServerUdpSocket built from the argument rather than the caller's
            // instance.
            _serverUdpSocket = new ServerUdpSocket(serverUdpSocket);
        }
    }

    public ServerUdpSocket getServerUdpSocket() {
        synchronized (getStateChangeMutex()) {
            // Hands out a new instance built from the held settings rather than the field itself.
            return new ServerUdpSocket(_serverUdpSocket);
        }
    }

    public void readConnectionProperties(
            ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException,
            ConnectionPropertiesConfigurationException {
        ConfigUtil.checkNotNullParam(connectionProperties, "connectionProperties");

        ServerUdpSocket serverUdpSocket = connectionProperties
                .getBean(getModuleName(), "serverUdpSocket",
                        ServerUdpSocket.class);

        // A missing serverUdpSocket bean keeps the current settings, and a present one goes
        // through setServerUdpSocket and its new-state check.
        if (null != serverUdpSocket) {
            setServerUdpSocket(serverUdpSocket);
        }
    }

    public LogMsgConsumer getLogMsgConsumer()
            throws ApplicationNotRunningException {
        synchronized (getStateChangeMutex()) {
            // Before the component is running the wrapper may still be null, so callers get
            // ApplicationNotRunningException instead.
            ensureStateRunning();
            return _logMsgConsumer;
        }
    }

    @Override
    protected boolean needConnectToServe() {
        // We are always serving
        return false;
    }

}
