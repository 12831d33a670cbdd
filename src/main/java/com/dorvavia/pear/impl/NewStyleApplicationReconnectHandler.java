/*
 * Provides an application component whose only service control forwards start, stop, connect,
 * disconnect and status queries to a single ModuleControl. One AtomicBoolean is shared between the
 * component and its control, so setAllowConnect can switch later connect attempts on or off
 * without replacing the control. init and destroy only toggle a flag and report whether the state
 * changed. init also stores the application, which the control uses to report its application
 * name.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.application.AbstractApplicationComponentControl;
import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.service.management.api.ModuleControl;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An application component that contains only one service control: the reconnect handler for all modules.
 */
public class NewStyleApplicationReconnectHandler implements ApplicationComponent {
    public static final String MODULE_NAME = "PEAR";
    public static final String COMPONENT_NAME = "ReconnectHandler";

    private final ApplicationComponentControl _serviceControl;
    /**
     * The same instance is handed to the inner control, and it is atomic so a change made on one
     * thread is seen by a connect running on another.
     */
    private final AtomicBoolean _allowConnect = new AtomicBoolean(true);
    boolean _initilized;
    private Application _application;

    public NewStyleApplicationReconnectHandler(ModuleControl moduleControl) {
        // The control is created once here, and getServiceControl always returns this same
        // instance.
        _serviceControl = new ReconnectHandler(moduleControl, _allowConnect);
    }

    public void setAllowConnect(boolean allowConnect) {
        _allowConnect.set(allowConnect);
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    public String getCompoundName() {
        // Gives "PEAR_ReconnectHandler".
        return getModuleName() + "_" + getComponentName();
    }

    /**
     * Only the first call after construction or after destroy stores the application and returns
     * true; a second call keeps the earlier application and returns false.
     */
    public boolean init(Application application) {
        if (!_initilized) {
            _application = application;
            _initilized = true;

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false if not initialised; the stored application is not cleared, so the name keeps
     * resolving until a later init replaces it.
     */
    public boolean destroy() {
        if (_initilized) {
            _initilized = false;

            return true;
        } else {
            return false;
        }
    }

    public void readConnectionProperties(
            ConnectionProperties connectionProperties) {
        // no additional connection properties for this component.
    }

    @Override
    public ApplicationComponentControl getServiceControl() {
        return _serviceControl;
    }

    /**
     * A control that act in a similar way as a
     * {@link com.dorvavia.application.AbstractApplicationComponent} would,
     * except that all operations are delegated to a
     * {@link com.dorvavia.service.management.api.ModuleControl}.
     */
    private class ReconnectHandler extends AbstractApplicationComponentControl {
        private final ModuleControl _moduleControl;
		private final AtomicBoolean _allowConnect;

        public ReconnectHandler(ModuleControl moduleControl, AtomicBoolean allowConnect) {
            // The status passed to the base class is a snapshot taken at construction, but
            // getStatusCode below reads the module's live status instead.
            super("ReconnectHandler", moduleControl.getStatusCode());
            _moduleControl = moduleControl;
            _allowConnect = allowConnect;
        }

        @Override
        protected void doStartServing() {
            _moduleControl.startServing();
        }

        @Override
        protected void doStopServing() {
            _moduleControl.stopServing();
        }

        @Override
        protected void doConnect() throws Exception {
            // When connecting is disallowed this returns normally without calling connect, so the
            // caller sees no error even though nothing was connected.
            if (_allowConnect.get()) {
                _moduleControl.connect();
            }
        }

        @Override
        protected void doDisconnect() {
            _moduleControl.disconnect();
        }

        @Override
        protected boolean needConnectToServe() {
            return _moduleControl.needsConnectToServe();
        }

        @Override
        protected String getApplicationComponentName() {
            return NewStyleApplicationReconnectHandler.this.getComponentName();
        }

        @Override
        protected String getApplicationName() {
            // Reports "unknown" until init has stored an application.
            return _application != null ? _application.getName() : "unknown";
        }

        @Override
        protected boolean ignoreRealizeStatus() {
            return false;
        }

        @Override
        public int getStatusCode() {
            // Reads the status from the module control on every call.
            return _moduleControl.getStatusCode();
        }
    }
}
