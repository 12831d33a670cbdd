/*
 * Presents a UDP log message client as an application component. Configuration, lifecycle and the
 * consumer lookup are all passed to one UDPLogMsgClientImpl built from a module name and a
 * component name. The target server is set through setServerUdpSocket or readConnectionProperties,
 * both of which may throw IllegalApplicationStateException. getLogMsgConsumer may throw
 * ApplicationNotRunningException. init checks the application before handing it over, and
 * getServiceControl returns the implementation object as the component's control.
 */
package com.dorvavia.statistics.message.logging;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Application component that provides a LogMsgConsumer sending log messages
 * to a UDP server socket.
 */
@PublicApi
public final class UDPLogMsgClient implements ApplicationComponent {
    public static final String DEFAULT_MODULE_NAME = "statistics";
    public static final String DEFAULT_COMPONENT_NAME = "udpMessageClient";
    /**
     * With the defaults this is "statistics_udpMessageClient"; init compares against
     * getCompoundName, which the implementation supplies.
     */
    public static final String DEFAULT_COMPOUND_NAME = DEFAULT_MODULE_NAME + "_" + DEFAULT_COMPONENT_NAME;
    
    private final UDPLogMsgClientImpl _impl;
    
    /**
     * Constructs a UDPLogMsgClient using the default module and component names.
     */
    public UDPLogMsgClient() {
        this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME);
    }
    
    /**
     * Constructs a UDPLogMsgClient using the given module and component names.
     */
    public UDPLogMsgClient(String moduleName, String componentName) throws IllegalArgumentException {
        _impl = new UDPLogMsgClientImpl(moduleName, componentName);
    }

    /**
     * Use this setter to configure this UDPLogMsgClient, optionally
     * before application startup.
     */
    public void setServerUdpSocket(ServerUdpSocket serverUdpSocket)
            throws IllegalApplicationStateException, IllegalArgumentException {
        _impl.setServerUdpSocket(serverUdpSocket);
    }
    
    public ServerUdpSocket getServerUdpSocket() {
        return _impl.getServerUdpSocket();
    }
    
    public void readConnectionProperties(ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException,
            ConnectionPropertiesConfigurationException {
        _impl.readConnectionProperties(connectionProperties);
    }

    public LogMsgConsumer getLogMsgConsumer() throws ApplicationNotRunningException {
        return _impl.getLogMsgConsumer();
    }
    
    public String toString() {
        return getCompoundName();
    }
    
    public boolean init(Application application) throws IllegalArgumentException, InitFailedException {
        if (application == null) {
            throw new IllegalArgumentException("Null application not allowed.");
        }
        // Refuses an application that has no component under this compound name or holds a
        // different object there, so init proceeds only for the instance actually registered.
        if (application.getApplicationComponent(getCompoundName()) != this) {
            throw new IllegalArgumentException("Application does not contain this ApplicationComponent ('" + this + "').");
        }

        return _impl.init(application);
    }
    
    public boolean destroy() {
        return _impl.destroy();
    }
    
    public String getComponentName() {
        return _impl.getComponentName();
    }
    
    public String getCompoundName() {
        return _impl.getCompoundName();
    }
    
    public String getModuleName() {
        return _impl.getModuleName();
    }
    
    public ApplicationComponentControl getServiceControl() {
        // Returns the implementation itself, so control calls bypass this wrapper.
        return _impl;
    }
}
