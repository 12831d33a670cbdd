/*
 * Public entry point for the statistics server component. It keeps no state of its own and
 * forwards lifecycle calls, connection properties and the environment, locale, message store,
 * analyzer and computer settings to a StatisticsServerComponentImpl built from a module name and a
 * component name. Its only logic of its own is in init. There the application must already hold
 * this very object under the component's compound name before the implementation is initialized.
 */
package com.dorvavia.statistics.application;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class StatisticsServerComponent implements StatisticsServer {
    
    public static final String DEFAULT_MODULE_NAME = "statistics";
    
    public static final String DEFAULT_COMPONENT_NAME = "server";
    
    public static final String DEFAULT_COMPOUND_NAME = "statistics_server";
    
    /**
     * Created in the constructor and used by every method; getServiceControl hands out this same
     * object.
     */
    StatisticsServerComponentImpl _impl;

    /**
     * Uses module "statistics" and component "server".
     */
    public StatisticsServerComponent() {
        this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME);
    }    
    
    public StatisticsServerComponent(String moduleName, String componentName) 
            throws IllegalArgumentException {
        super();
        // Any checking of the two names is left to the implementation constructor.
        _impl = new StatisticsServerComponentImpl(moduleName, componentName);
    }

    /* (non-Javadoc)
     * @see com.dorvavia.application.ApplicationComponent#init(com.dorvavia.application.Application)
     */
    @Override
    public boolean init(Application application) throws IllegalArgumentException,
            InitFailedException {
        
        // Checked here so that a null application is rejected before it is asked for components.
        if (application == null) {
            throw new IllegalArgumentException("Null application not allowed.");
        }
        
        // Identity comparison: an equal but different component registered under the same compound
        // name still fails, so the application must be given this exact instance before init.
        if (application.getApplicationComponent(getCompoundName()) != this) {
            throw new IllegalArgumentException(
                    "Application does not contain this ApplicationComponent ('" +
                    this + "').");
        }
        
        // The boolean result of the implementation's init is returned unchanged.
        return _impl.init(application);
    }

    /* (non-Javadoc)
     * @see com.dorvavia.application.ApplicationComponent#destroy()
     */
    @Override
    public boolean destroy() {
        return _impl.destroy();
    }

    /* (non-Javadoc)
     * @see com.dorvavia.application.ApplicationComponent#getServiceControl()
     */
    @Override
    public ApplicationComponentControl getServiceControl() {
        // The implementation serves as the control object, so control calls act on the same state
        // that the getters and setters use.
        return _impl;
    }

    /* (non-Javadoc)
     * @see com.dorvavia.application.ApplicationComponent#getModuleName()
     */
    @Override
    public String getModuleName() {
        return _impl.getModuleName();
    }

    /* (non-Javadoc)
     * @see com.dorvavia.application.ApplicationComponent#getComponentName()
     */
    @Override
    public String getComponentName() {
        return _impl.getComponentName();
    }

    /* (non-Javadoc)
     * @see com.dorvavia.application.ApplicationComponent#getCompoundName()
     */
    @Override
    public String getCompoundName() {
        return _impl.getCompoundName();
    }

    /* (non-Javadoc)
     * @see com.dorvavia.application.ApplicationComponent#readConnectionProperties(com.dorvavia.application.ConnectionProperties)
     */
    @Override
    public void readConnectionProperties(
            ConnectionProperties connectionProperties) throws IllegalApplicationStateException,
            ConnectionPropertiesConfigurationException {
        // The exceptions declared here, for a wrong application state or bad properties, come from
        // the implementation.
        _impl.readConnectionProperties(connectionProperties);
    }

    public Environment getEnvironment() {
        return _impl.getEnvironment();
    }

    public void setEnvironment(Environment environment)
            throws IllegalArgumentException, IllegalApplicationStateException {
        // The settings setters all delegate directly; when IllegalApplicationStateException is
        // thrown depends on the implementation's state.
        _impl.setEnvironment(environment);
    }

    public LocaleSettings getLocaleSettings() {
        return _impl.getLocaleSettings();
    }

    public void setLocaleSettings(LocaleSettings localeSettings)
            throws IllegalArgumentException, IllegalApplicationStateException {
        _impl.setLocaleSettings(localeSettings);
    }

    public MessageStoreSettings getMessageStoreSettings() {
        return _impl.getMessageStoreSettings();
    }

    public void setMessageStoreSettings(
            MessageStoreSettings messageStoreSettings)
            throws IllegalArgumentException, IllegalApplicationStateException {
        _impl.setMessageStoreSettings(messageStoreSettings);
    }

    public Analyzers getAnalyzers() {
        return _impl.getAnalyzers();
    }

    public void setAnalyzers(Analyzers analyzers)
            throws IllegalArgumentException, IllegalApplicationStateException {
        _impl.setAnalyzers(analyzers);
    }

    public Computers getComputers() {
        return _impl.getComputers();
    }

    public void setComputers(Computers computers)
            throws IllegalArgumentException, IllegalApplicationStateException {
        _impl.setComputers(computers);
    }

}
