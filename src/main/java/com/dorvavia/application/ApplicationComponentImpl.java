package com.dorvavia.application;

import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.common.lang.ClassUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.ManagedBeanName;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A template implementation of an ApplicationComponent, delegated to by {@link AbstractApplicationComponent}
 * objects. This Impl can add managed beans, register the ApplicationComponent as a managed object, and
 * and provides a hook for the Application Component to do any init and destroy it needs.
 */
public
        abstract
        class ApplicationComponentImpl extends AbstractApplicationComponentControl
{
    @SuppressWarnings("hiding")
    private static final Logger LOG = LogUtil.getLog();

    /**
     *
     * The service's current state.
     *
     */
    private volatile State _state;

    private final String _moduleName;

    private final String _componentName;

    /**
     * Requested status codes applied at the end of init() and at the start of destroy().
     */
    private final int _statusAtInit;

    private final int _statusAtDestroy;

    private final List<DescriptiveManagedBean> _managedBeans;

    private final ApplicationComponentMBeanHelper _mbeanHelper = new ApplicationComponentMBeanHelper();

    protected Application _application;

    /**
     *
     * The mutex for changeing the state after the service has been created.
     *
     */
    private final Object[] _stateChangeMutex = new Object[0];

    /**
     *
     * Constructor called by {@link ApplicationComponent} that extend this impl. Starts with status 0,
     * requests status 257 when initialized and status 0 when destroyed.
     *
     * @throws IllegalArgumentException
     *             If any parameter is null.
     *
     */
    protected
            ApplicationComponentImpl(String moduleName, String componentName,
                    String controlDescription) throws IllegalArgumentException
    {
        this(moduleName, componentName, controlDescription,
                0, 257, 0);
    }

    /**
     *
     * Constructor called by {@link ApplicationComponent} that extend this impl.
     *
     * @throws IllegalArgumentException
     *             If any parameter is null.
     *
     */
    protected
            ApplicationComponentImpl(String moduleName, String componentName,
                    String controlDescription, int statusAtNew, int statusAtInit, int statusAtDestroy)
                    throws IllegalArgumentException
    {
        // super() must come first, so the control is built before the null checks run.
        super(controlDescription, statusAtNew);

        ConfigUtil.checkNotNullParam(moduleName, "moduleName");
        ConfigUtil.checkNotNullParam(componentName, "componentName");

        _moduleName = moduleName;
        _componentName = componentName;
        _statusAtInit = statusAtInit;
        _statusAtDestroy = statusAtDestroy;

        _state = State.NEW;
        _managedBeans = new LinkedList<>();
    }

    /**
     *
     * A method to initialize the service. Called from {@link #init(Application)} before the
     * status requested at init is realized.
     *
     */
    abstract protected
            void doInit() throws InitFailedException;

    /**
     *
     * A method to destroy the service. When this method is called the service has already been
     * stopped, and <em>may</em> have been interrupted. Must set the interrupted flag (by calling
     * {@link Thread#currentThread() currentThread()}.{@link Thread#interrupt() interrupt()} again
     * in case the application already has been interrupted (e.g. may need to interrupt living
     * threads more than once). This method may block any time it sees fit.
     *
     */
    abstract protected
            void doDestroy();

    /**
     *
     * Returns true if and only if the application is in state NEW.
     *
     */
    protected boolean
            isNew()
    {
        return State.NEW == _state;
    }

    /**
     *
     * Returns true if and only if the application is in state INITIALIZED.
     *
     */
    protected boolean
            isInitialized()
    {
        return State.INITIALIZED == _state;
    }

    /**
     *
     * Returns true if and only if the application is in state DESTROYED.
     *
     */
    protected boolean
            isDestroyed()
    {
        return State.DESTROYED == _state;
    }

    /**
     * The methods that alter state must synchronize on this mutex. Subclasses might use this mutex
     * when needed.
     *
     * @return The mutex object.
     */
    public Object[] getStateChangeMutex()
    {
        return _stateChangeMutex;
    }

    /**
     *
     * Adds a managed bean to the service. Will be registered when the service is initialized.
     *
     * Can be called even if the service has not yet been initialized. This enables the service to
     * add methods in its constructor.
     *
     */
    public void
            addManagedBean(DescriptiveManagedBean managedBean)
    {
        // Synchronized so that managedBeans cannot be registered more than once
        // if two parallell threads call this method.
        synchronized (_stateChangeMutex) {
            // The bean is kept in the list even if registration fails, and the same bean can be
            // added twice. A failed registration is only logged.
            _managedBeans.add(managedBean);

            // Before INITIALIZED, including during INIT_IN_PROGRESS, beans are only queued, and
            // init() registers the whole list. Beans added while destroying or after destroy are
            // never registered.
            if (_state == State.INITIALIZED) {
                ManagedBeanName vmName = createManagedBeanName(managedBean);
                try {
                    // Already initialized, so register the bean right away.
                    _mbeanHelper.registerManagedBean(vmName, managedBean, _application);
                }
                catch (Exception e) {
                    LOG.log(Level.WARNING, "Could not register managed bean with name  '"
                            + vmName + "' for " + this + ", skipping.", e);
                }
            }
        }
    }

    /**
     *
     * Adds a list of managed beans to the service. Will be registered when the service is
     * initialized.
     *
     * Can be called even if the service has not yet been initialized. This enables the service to
     * add methods in its constructor.
     *
     */
    public void
            addManagedBeans(DescriptiveManagedBean[] managedBeans)
    {
        // Synchronized so that managedBeans cannot be registered more than once
        // if two parallell threads call this method.
        synchronized (_stateChangeMutex) {
            // The lock is held across the whole loop, so no other thread can add or remove beans
            // between these elements. Reentry in addManagedBean() is allowed. A null array throws
            // NullPointerException.
            for (int i = 0; i < managedBeans.length; i++) {
                addManagedBean(managedBeans[i]);
            }
        }
    }

    /**
     *
     * Adds a list of managed beans for config objects to the service. Will be registered when the
     * service is initialized.
     *
     * Can be called even if the service has not yet been initialized. This enables the service to
     * add methods in its constructor.
     *
     */
    public void
            addManagedConfigBeans(Object[] configBeans)
    {
        // Not locked as a whole; each addManagedBean() call locks separately. A null element
        // throws NullPointerException at getClass().
        for (int i = 0; i < configBeans.length; i++) {
            Class<?> configBeanClass = configBeans[i].getClass();

            String name = ClassUtil.getClassNameWithoutPackage(configBeanClass);

            addManagedBean(new StandardDescriptiveManagedBean(null, configBeans[i],
                    DetailLevel.CONFIG, null, name));
        }
    }

    /**
     *
     * Removes a managed bean from the service. If the service is initialized the bean is
     * unregistered right away.
     *
     * Can be called even if the service has not yet been initialized.
     *
     */
    public boolean
            removeManagedBean(DescriptiveManagedBean managedBean)
    {
        // Synchronized so that managedBeans cannot be registered more than once
        // if two parallell threads call this method.
        synchronized (_stateChangeMutex) {
            // Removes only the first occurrence. A bean that is not in the list gives false and
            // nothing is unregistered.
            if (!_managedBeans.remove(managedBean)) {
                return false;
            }

            if (_state == State.INITIALIZED) {
                ManagedBeanName vmName = createManagedBeanName(managedBean);
                // The bean is already gone from the list even if unregistration reports false.
                return _mbeanHelper.unregisterManagedBean(vmName, managedBean, _application);
            }
            else {
                return true;
            }
        }
    }

    /**
     *
     * Makes sure that the application is in state NEW, i.e. it has not yet been
     * {@link #init(Application) init()}ed. If the application is not in state NEW, an
     * {@link IllegalApplicationStateException} is thrown specifying that this operation (named by
     * <b>parameter</b>operationName) is not allowed in this state.
     *
     * @throws IllegalApplicationStateException
     *             If the service is not in state NEW.
     *
     */
    public void
            ensureStateNew(String operationName) throws IllegalApplicationStateException
    {
        if (_state != State.NEW) {
            throw new IllegalApplicationStateException("Operation '" + operationName
                    + "' is not allowed in state " + _state + ".");
        }
    }

    /**
     *
     * Makes sure the application's state is INITIALIZED, i.e. not NEW, INIT_IN_PROGRESS,
     * DESTROY_IN_PROGRESS or DESTROYED.
     *
     * @throws ApplicationNotRunningException
     *             IF the application not is in state INITIALIZED.
     *
     */
    public void
            ensureStateRunning() throws ApplicationNotRunningException
    {
        if (_state != State.INITIALIZED) {
            throw new ApplicationNotRunningException("Operation not allowed "
                    + "in state " + _state + ".");
        }
    }

    @Override
    protected final String getApplicationComponentName()
    {
        return getCompoundName();
    }

    @Override
    protected final String getApplicationName()
    {
        // _application is set in init() before the first realize(), and realize() is the only
        // caller here.
        return _application.getName();
    }

    @Override
    protected final boolean ignoreRealizeStatus()
    {
        // Status is never realized outside INITIALIZED. init() and destroy() call realize()
        // directly to get past this check.
        return ! isInitialized();
    }

    /*
     * @see com.dorvavia.application.ApplicationComponent#getModuleName()
     */
    public String getModuleName()
    {
        return _moduleName;
    }

    /*
     * @see com.dorvavia.application.ApplicationComponent#getComponentName()
     */
    public String getComponentName()
    {
        return _componentName;
    }

    /*
     * @see com.dorvavia.application.ApplicationComponent#getCompoundName()
     */
    public String getCompoundName()
    {
        // For example, "testModule" and "testComponent" give "testModule_testComponent".
        return _moduleName + "_" + _componentName;
    }

    /*
     * @see com.dorvavia.application.ApplicationComponent#init(com.dorvavia.application.Application)
     */
    public boolean
            init(Application application) throws InitFailedException, IllegalArgumentException
    {
        if (application == null) {
            throw new IllegalArgumentException("Null application not allowed.");
        }

        ApplicationComponent externalComponent = application.getApplicationComponent(getCompoundName());

        // Compares the control rather than the component, because the application holds the outer
        // component that delegates here.
        if (externalComponent == null || externalComponent.getServiceControl() != this) {
            throw new IllegalArgumentException("Application does not contain "
                    + "this ApplicationComponent ('" + getCompoundName() + "').");
        }

        // Synchronized to make sure only one thread can actually do the init
        // and to make sure the state changes visible to all threads.
        synchronized (_stateChangeMutex) {
            // Only a caller that finds NEW does the work; later callers get false. If doInit() or
            // bean registration throws, the state stays INIT_IN_PROGRESS, and later init() and
            // destroy() calls then return false.
            if (_state != State.NEW) {
                return false;
            }

            // Set before doInit(), so beans added during initialization are only queued and are
            // registered by the loop below.
            _state = State.INIT_IN_PROGRESS;

            LOG.info("ApplicationComponent '" + getCompoundName()
                       + "' initialization started.");

            _application = application;

            // Add standard managed bean.
            addManagedBean(new StandardDescriptiveManagedBean(
                    ApplicationComponentControlMBean.class,
                    this, DetailLevel.TOP_LEVEL_STATUS, null, "Control"));

            // Order: doInit(), then set and realize the init status, then register the beans, then
            // mark INITIALIZED.
            doInit();

            doSetRequestedStatus(_statusAtInit);

            // Realize the status requested at init.
            realize();

            ManagedBeanName vmName = null;

            // Register all added managed beans.
            try {
                // vmName lives outside the loop so the error names the failing bean. Beans
                // registered before the failure stay registered.
                for (Iterator<?> it = _managedBeans.iterator(); it.hasNext();) {
                    DescriptiveManagedBean managedBean =
                            (DescriptiveManagedBean) it.next();

                    vmName = createManagedBeanName(managedBean);
                    _mbeanHelper.registerManagedBean(vmName, managedBean, _application);
                }
            }
            catch (Exception e) {
                String errorMessage = "Could not register managed bean with name "
                        + " '" + vmName + "' for '" + getCompoundName() + "' in application '"
                        + _application + "'.";
                LOG.log(Level.SEVERE, errorMessage, e);

                throw new InitFailedException(errorMessage, e);
            }

            // Only from here on does ignoreRealizeStatus() return false and addManagedBean()
            // register beans at once.
            _state = State.INITIALIZED;

            LOG.info("ApplicationComponent '" + getCompoundName() + "' initialization finished.");

            return true;
        }
    }

    /*
     * @see com.dorvavia.application.ApplicationComponent#destroy()
     */
    public boolean destroy()
    {
        synchronized (_stateChangeMutex) {
            // Only an INITIALIZED component is destroyed. For a NEW component this returns false
            // and doDestroy() never runs.
            if (_state != State.INITIALIZED) {
                return false;
            }

            _state = State.DESTROY_IN_PROGRESS;

            LOG.info("ApplicationComponent '" + getCompoundName() + "' destroy started.");

            // Remove all added managed beans.
            for (Iterator<?> it = _managedBeans.iterator(); it.hasNext();) {
                DescriptiveManagedBean managedBean = (DescriptiveManagedBean) it.next();

                ManagedBeanName vmName = createManagedBeanName(managedBean);

                // The return value is ignored, and the beans stay in the list.
                _mbeanHelper.unregisterManagedBean(vmName, managedBean, _application);

            }

            doSetRequestedStatus(_statusAtDestroy);

            // Realizing the destroy status before doDestroy() gives the already-stopped service
            // that doDestroy() expects.
            realize();

            doDestroy();

            _state = State.DESTROYED;

            LOG.info("ApplicationComponent " + getCompoundName() + " destroy finished.");
            return true;
        }
    }

    private ManagedBeanName createManagedBeanName(DescriptiveManagedBean managedBean)
    {
        return _mbeanHelper.createManagedBeanName(_application, getModuleName(), getComponentName(), managedBean);
    }

    public File getModuleBaseDir(File globalBaseDir)
    {
        // <globalBaseDir>/<application name>/<module name>
        File baseDir = new File(new File(globalBaseDir, _application.getName()), getModuleName());
        return baseDir;
    }

}
