/*
 * Holds a named set of application components and moves them through a NEW, INIT_IN_PROGRESS,
 * INITIALIZED, DESTROY_IN_PROGRESS, DESTROYED lifecycle, with one mutex guarding state and
 * configuration. Configuration calls (components, preferred components, hostname, registry,
 * connection properties) are accepted only while NEW. init then applies stored connection
 * properties, initializes each component, subscribes to its status changes, computes an aggregated
 * status and registers management beans. The caller drives triggerHeartbeat repeatedly, which runs
 * a deferred status recalculation, calls realizeStatus on components at most once a minute and
 * forwards heartbeats to components that want them. destroy unregisters the beans and destroys
 * components in reverse order of addition.
 */
package com.dorvavia.application;

import com.dorvavia.application.management.StandardApplicationServiceControlMBean;
import com.dorvavia.common.concurrent.ChainedRunLock;
import com.dorvavia.common.concurrent.RunLock;
import com.dorvavia.common.concurrent.SingleThreadedRunLock;
import com.dorvavia.common.concurrent.SynchronizeOnFirstRunLock;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.management.AbstractServiceControl;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.ManagedBeanName;
import com.dorvavia.management.ManagedBeanRegistry;
import com.dorvavia.management.NullManagedBeanRegistry;
import com.dorvavia.management.ServiceControl;
import com.dorvavia.management.StandardManagedBeanName;
import com.dorvavia.management.StatusChangeListener;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public final class StandardApplication implements Application
{
    private static final Logger LOG = LogUtil.getLog();
    /**
     * Minimum spacing in milliseconds between heartbeat-driven realizeStatus runs: 1000 * 60 =
     * 60000, one minute.
     */
    private static final int BACK_OFF_TIME = 1000 * 60;
    private final String _name;
    /**
     * Aggregates component statuses and fans out control operations to the components. During init
     * it is registered as the Control managed bean and as the status listener of every component.
     */
    private final MyServiceControl _serviceControl = new MyServiceControl();
    /**
     * Components in order of addition: init walks this order and destroy walks it backwards.
     * Guarded by _mutex.
     */
    private final List<ApplicationComponent> _applicationComponents = 
        new ArrayList<ApplicationComponent>();
    /**
     * Names of beans that registered successfully, so that destroy unregisters exactly those.
     */
    private final List<ManagedBeanName> _managedBeanNames = 
        new ArrayList<ManagedBeanName>();
    /**
     * Explicit choice per requested type, consulted by getPreferredApplicationComponent before
     * scanning. It is keyed by the exact Class passed in, so a preference set for a supertype is
     * not found when asking for a subtype.
     */
    private final Map<Class<?>,ApplicationComponent> _preferredComponents = 
        new HashMap<Class<?>,ApplicationComponent>();
    /**
     * Lock for lifecycle state, configuration and the component list.
     */
    private final Object _mutex = new Object[0];
    /**
     * Lets only one calculateAndSetStatus run at a time; a caller that fails to acquire it sets
     * _needsStatusUpdate instead of waiting.
     */
    private final Semaphore _statusUpdateSemaphore = new Semaphore(1);
    /**
     * Set when a status recalculation was skipped because another one was running;
     * triggerHeartbeat clears it and recalculates.
     */
    private AtomicBoolean _needsStatusUpdate = new AtomicBoolean(false);
    private Hostname _hostname;
    private ConnectionProperties _connectionProperties;
    private ManagedBeanRegistry _managedBeanRegistry;
    private State _state;
    /**
     * Earliest heartbeat time in milliseconds at which realizeStatus runs again. It starts at
     * zero, so the first heartbeat runs it.
     */
    private volatile long _nextRealizeStatusTime;
    
    /**
     * Run the realizeStatus method on the application components at regular
     * intervals from the heartbeat.
     */
    private final ApplicationComponentMethodExecutor _realizeStatusExecutor = 
        new ApplicationComponentMethodExecutor(new ChainedRunLock(
             new SynchronizeOnFirstRunLock(), new SingleThreadedRunLock()))
        {
            // Asks each component's control to realize its status, skipping components that return
            // no control.
            protected void execute(ApplicationComponent ac, long time)
            {
                ApplicationComponentControl acc = ac.getServiceControl();
                
                if (acc != null) {
                    acc.realizeStatus();
                }
            }
    
        };

    /**
     * Call heartbeat on all application components that need it, on each
     * triggered heartbeat.
     */
    private final ApplicationComponentMethodExecutor _componentHeartbeatExecutor =
        new ApplicationComponentMethodExecutor(new ChainedRunLock(
             new SynchronizeOnFirstRunLock(), new SingleThreadedRunLock()))
    {
            // Only components implementing NeedHeartbeat receive the heartbeat time; all others
            // are passed over.
            protected void execute(ApplicationComponent ac, long time)
            {
                if (ac instanceof NeedHeartbeat) {
                    ((NeedHeartbeat) ac).heartbeat(time);
                }
            }
        };

    /**
     * One instance backs both the summary and the detailed heartbeat beans registered in init, and
     * it records the time of each heartbeat.
     */
    private final HeartbeatMonitorBean _heartbeatMonitorBean = 
        new HeartbeatMonitorBean();

    
    /**
     * Resolves the local canonical host name for use in managed bean names. If the lookup fails,
     * the hostname falls back to this object's hash code as a string, so construction does not
     * fail on name resolution. The registry stays null until it is set or until init installs a
     * NullManagedBeanRegistry.
     */
    public StandardApplication(String name)
    {
        _name = name;
        try
        {
            _hostname = new Hostname(
                InetAddress.getLocalHost().getCanonicalHostName());
        }
        catch(UnknownHostException e)
        {
            _hostname = new Hostname(String.valueOf(hashCode()));
            LOG.log(Level.WARNING, "[" + getName() + "] Failed to lookup host name, " +
                    "setting managed bean host name to '" + _hostname.toString() + "'.", e);
        }
        _state = State.NEW;
        _managedBeanRegistry = null;
        _connectionProperties = null;

        LOG.info("");
        LOG.info("");
        LOG.info("");
        LOG.info("Creating StandardApplication " + getName() + ".");
        LOG.info("");
    }

    public String getName()
    {
        return _name;
    }
    
    /**
     * Only allowed while NEW. If no registry has been set by the time init runs, init installs a
     * NullManagedBeanRegistry.
     */
    public void setManagedBeanRegistry(ManagedBeanRegistry registry)
        throws IllegalApplicationStateException
    {
        synchronized(_mutex)
        {
            checkState(State.NEW, "setManagedBeanRegistry");

            _managedBeanRegistry = registry;
        }
    }

    /**
     * Return the managed bean registry used by this Application.
     * Null is a valid response before init, where a NullManagedBeanRegistry
     * is set if none has been given.
     */
    public ManagedBeanRegistry getManagedBeanRegistry() 
    {
        // Read without the mutex; the result is null before init if no registry was set.
        return _managedBeanRegistry;
    }

    public Hostname getHostname()
    {
        return _hostname;
    }
    
    /**
     * Only allowed while NEW and with a non-null argument; the value is wrapped in a new Hostname
     * before it is stored.
     */
    public void setHostname(Hostname hostname)
        throws IllegalApplicationStateException,
               IllegalArgumentException
    {
        synchronized(_mutex)
        {
            checkState(State.NEW, "setHostname");

            ConfigUtil.checkNotNullParam(hostname, "hostname");
            
            _hostname = new Hostname(hostname);
        }
    }

    /**
     * Add an <code>ApplicationComponent</code> to the 
     * <code>Application</code>.
     * @exception IllegalArgumentException because you can not add another one
     * with the <b>same component name</b> as one previously added.
     * @see ApplicationComponent#getCompoundName()
     */
    public void addApplicationComponent(ApplicationComponent applicationComponent)
        throws IllegalApplicationStateException
    {
        // Compound names must be unique among added components. A different instance with the same
        // name is rejected, while re-adding the same instance is a logged no-op. The check is a
        // linear scan over the components already added.
        synchronized(_mutex)
        {                                
            checkState(State.NEW, "addApplicationComponent");
                
            String name = applicationComponent.getCompoundName();
            
            // Check that there is not another component registered with the same name
            for (Iterator iterator = _applicationComponents.iterator(); iterator.hasNext(); )
            {
                ApplicationComponent oldApplicationComponent = (ApplicationComponent) iterator.next();
                
                if (oldApplicationComponent.getCompoundName().equals(name)) 
                {
                    if (oldApplicationComponent != applicationComponent) {
                        throw new IllegalArgumentException(
                            "Illegal add of another ApplicationComponent with same compound name ('" +
                            name + "') as a previously added one.");                                             
                    }
                    else
                    {
                        // Same instance already added, just log and skip
                        LOG.fine(
                            "ApplicationComponent '" +
                            name + "' already exists in Application '"+ getName() +"', skipped.");                                             
                        return;
                    }
                }
            }
                
            _applicationComponents.add(applicationComponent);
    
            LOG.fine(
                "Added ApplicationComponent '" +
                name + "' to the Application '"+ getName() +"'.");    
        }
    }    
    

    /**
     * The checks run in this order: the component must already be added; repeating the same
     * mapping returns quietly; a different component already preferred for clazz is rejected; the
     * component must be an instance of clazz. Every failure except the state check throws
     * IllegalArgumentException.
     */
    public void setPreferredApplicationComponent(Class<?> clazz, String compoundName) throws IllegalApplicationStateException 
    {
        synchronized(_mutex) {
            checkState(State.NEW, "setPreferredComponent");
            
            ApplicationComponent component = getApplicationComponent(compoundName);
            
            if (component == null)
            {
                throw new IllegalArgumentException("Component " + compoundName + " not found in application " + getName());
            }            
        
            if (_preferredComponents.containsKey(clazz))
            {
                if (_preferredComponents.get(clazz) == component)
                {
                    // Already the preferred component, ignore
                    return;
                }
                                                
                throw new IllegalArgumentException("Application " + getName() + 
                                                   " already contains a preferred supplier of " + clazz +
                                                   " named " + _preferredComponents.get(clazz).getCompoundName());
            }
            else if (!clazz.isAssignableFrom(component.getClass()))
            {
                throw new IllegalArgumentException("Component " + compoundName + " of class " + component.getClass() +
                        " is not of type " + clazz);                
            }
            else {
                _preferredComponents.put(clazz, component);
            }
        }
    }

    /**
     * Only callable once INITIALIZED. A component preferred for exactly clazz wins; otherwise the
     * components are scanned and the single assignable one is returned. With two matches, say a
     * (x.A) and b (x.B), the exception lists 'a (x.A), b (x.B)'. With no match an exception is
     * thrown as well, so a null result is never returned.
     */
    public <T extends Object> T getPreferredApplicationComponent(Class<T> clazz)
        throws IllegalApplicationStateException
    {
        checkState(State.INITIALIZED, "getPreferredApplicationComponent");
        
        T result = clazz.cast(_preferredComponents.get(clazz));
        
        if (result != null) {
            return result;
        } else {
            synchronized(_mutex)
            {                                
                // Every match is collected so the ambiguity message can list them all, while
                // result keeps the first match.
                List<String> found = new ArrayList<String>();
                
                for (ApplicationComponent c : _applicationComponents) {
                    if (clazz.isAssignableFrom(c.getClass())) {
                        if (result == null) {
                            result = clazz.cast(c);
                        }
                        
                        found.add(
                            c.getCompoundName() + 
                            " (" + c.getClass().getName() + ")");
                    }
                }
                
                if (found.size() > 1) {
                    StringBuilder all = new StringBuilder();
                    
                    for (String s : found) {
                        if (all.length() > 0) {
                        	all.append(", ");
                        }
                        
                        all.append(s);
                    }
                    
                    throw new IllegalApplicationStateException("Multiple components of type " + clazz +
                    		" found: " + all.toString() + ", register a preferred application component" +
                    		" in the initiation of the application " + getName());
                }
                
                if (result == null) {
                    throw new IllegalApplicationStateException("No application component of type " +
                    		clazz + " found in application " + getName());
                }
                
                return result;
            }
        }
    }        
    
    /**
     * Set all ApplicationComponents currently associated at once.
     * @exception IllegalApplicationStateException if the Application is 
     *  <b>not</b> in the state <code>State.NEW</code> 
     *  or if there are other ApplicationComponents already added to
     *  the Application.
     * Use <code>addApplicationComponent(ApplicationComponent)</code> instead.
     * @exception IllegalArgumentException if there would be a ManagedBeanName
     *  clash when using <code>getCompoundName()</code>
     * @see #addApplicationComponent(ApplicationComponent)
     */
    public void setApplicationComponents(ApplicationComponent[] applicationComponents)
        throws IllegalApplicationStateException
    {
        // Only usable on an empty application in state NEW. Each element goes through
        // addApplicationComponent, so duplicate names still fail, and a failure part way through
        // leaves the earlier elements added.
        synchronized(_mutex)
        {
            checkState(State.NEW, "setApplicationComponents");
            
            if (_applicationComponents.size() != 0) 
            {
                throw new IllegalApplicationStateException(
                    "[" + getName() + "] setApplicationComponents is not allowed, Application" +
                    " already has " + _applicationComponents.size() + " " +
                    "applicationComponents.");       
            }
            
            // And then add them..
            for (int i = 0; i < applicationComponents.length; i++)
            {
                addApplicationComponent(applicationComponents[i]);
            }
        }
    }    


    /**
     * Get an existing ApplicationComponent within this Application.
     */
    public ApplicationComponent getApplicationComponent(String compoundName)
    {
        // Linear search by compound name that skips null entries; it returns null when nothing
        // matches.
        synchronized(_mutex)
        {                                
            // Look up the component registered with the given name
            for (Iterator<ApplicationComponent> i = _applicationComponents.iterator(); i.hasNext(); )
            {
                ApplicationComponent o = i.next();
                
                if (o != null && o.getCompoundName().equals(compoundName))
                {
                    return o;
                }                
            }
        }
        
        return null;
    }    

    
    /**
     * Get all components currently associated with the Application.
     * <b>Changes to this array are <i>not</i> reflected in any other way than
     * the array itself, ie. do not do that</b>
     */
    public ApplicationComponent[] getApplicationComponents()
    {
        // Returns a fresh array, so callers can iterate it without holding the mutex.
        synchronized(_mutex) {
            return _applicationComponents.toArray(new ApplicationComponent[0]);
        }
    }
    
    /**
     * @throws IllegalArgumentException if any argument is invalid.
     * @throws InitFailedException if a managed bean could not be registered.
     */
    public void init()
        throws IllegalArgumentException,
               InitFailedException
    {
        // Only the first call made while NEW does the work; a repeated call, or one after destroy,
        // returns silently.
        synchronized(_mutex)
        {
            if(_state != State.NEW)
            {
               return;
            }
            _state = State.INIT_IN_PROGRESS;

            LOG.info("Application '" + getName() + "' initialization started.");
            
            // Makes sure a registry exists before any registerMBean call.
            if(_managedBeanRegistry == null)
            {
                LOG.info("No registry for " +
                         "Application '" + getName() + "' using NullManagedBeanRegistry.");
                _managedBeanRegistry = new NullManagedBeanRegistry(Level.FINE);
            }

            // Connection properties stored by setConnectionProperties are applied only at this
            // point, to the components present at init. A failure is logged and init continues.
            if (_connectionProperties != null) {
                try {
                	// Apply the connection properties to all components
                    doReadConnectionProperties(_connectionProperties);
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "[" + getName() + "] Could not apply all connection properties, defaults will be used.", e);
                }
            }
            
            // Initialize and add status update listeners to the components.
            for(ApplicationComponent applicationComponent : _applicationComponents)
            {
                // Components are initialized in addition order. The service control subscribes to
                // each one, so later status changes trigger calculateAndSetStatus.
                applicationComponent.init(this);
                applicationComponent.getServiceControl().addStatusChangeListener(_serviceControl);
            }
            
            // Computes the first aggregated status only after every component is initialized and
            // subscribed.
            _serviceControl.calculateAndSetStatus();
                        
            // Any registration failure here ends init with InitFailedException.
            registerMBean("Control", DetailLevel.SUMMARY, _serviceControl, 
                           StandardApplicationServiceControlMBean.class);

            registerMBean("ProductVersion", DetailLevel.SUMMARY, 
                    new ProductVersionBean(), ProductVersionMBean.class);

            registerMBean("HeartbeatMonitorSummary", DetailLevel.SUMMARY, 
                    _heartbeatMonitorBean, HeartbeatMonitorSummaryMBean.class);
            
            registerMBean("HeartbeatMonitor", DetailLevel.INFO, 
                    _heartbeatMonitorBean, HeartbeatMonitorMBean.class);
                        
            _state = State.INITIALIZED;

            LOG.info("Application '" + getName() + "' initialization finished.");
        }
    }

    /**
     * Builds the bean name from the domainless host, the application name, the bean name and, when
     * non-null, the detail level. The name is recorded only after registration returns, so destroy
     * unregisters only beans that were registered. Any exception is logged and rethrown as
     * InitFailedException.
     */
    private void registerMBean(String name, DetailLevel detailLevel,
            Object mbean, Class<?> mbeanClass)
            throws InitFailedException {
        StandardManagedBeanName beanName = null;
            try {
                beanName = new StandardManagedBeanName();
                beanName.set("host", _hostname.getDomainlessHostname());
                beanName.set("application", _name);
                beanName.set("name", name);
                if (null != detailLevel) {
                    beanName.set("detailLevel", detailLevel.toString());
                }                
                _managedBeanRegistry.registerManagedBean(beanName, mbean, mbeanClass);
                _managedBeanNames.add(beanName);
            } catch (Exception e) {
                String msg = "Could not register managed bean with name  '" +
                name + "' for " + getName() + ".";
                LOG.log(Level.SEVERE, msg, e);
                throw new InitFailedException(msg, e);
            }
    }
    
    /**
     * Runs only from INITIALIZED; every other state returns silently, so a second destroy does
     * nothing.
     */
    public void destroy()
    {
        synchronized(_mutex)
        {
            if(_state != State.INITIALIZED)
            {
                // Not fatal
                return;
            }

            LOG.info("Application '" + getName() + "' destroy started.");

            _state = State.DESTROY_IN_PROGRESS;

            // Unregister all managed beans.
            for(ManagedBeanName name : _managedBeanNames)
            {
                // Each unregistration failure is logged and skipped, so the remaining beans and
                // the component teardown are still processed.
                try
                {
                    _managedBeanRegistry.unregisterManagedBean(name);
                }
                catch(Exception e)
                {
                    LOG.log(Level.WARNING,
                        "Could not unregister managed bean with name  '" +
                            name + "' for " + this + ".", e);
                }
            }

            // Destroy all application components in reverse order.
            for(ListIterator i = _applicationComponents.listIterator(_applicationComponents.size());
                i.hasPrevious();)
            {
                // Reverse of addition order, so each component is destroyed before the ones added
                // earlier than it.
                ApplicationComponent applicationComponent =
                    (ApplicationComponent) i.previous();
                applicationComponent.destroy();
            }

            _state = State.DESTROYED;

            LOG.info("Application '" + getName() + "' destroy finished.");
        }
    }

    /**
     * Calls readConnectionProperties for all application components.
     */
    private void doReadConnectionProperties(ConnectionProperties connectionProperties) 
        throws ConnectionPropertiesConfigurationException, IllegalApplicationStateException 
    {
        // Applies the properties in list order; the first component that throws stops the
        // remaining ones and the exception reaches the caller.
        for(ApplicationComponent applicationComponent : _applicationComponents)
        {
            applicationComponent.readConnectionProperties(connectionProperties);
        }        
    }

    /*
     * See JavaDocs on Application.
     */
    public void readConnectionProperties(ConnectionProperties connectionProperties) 
        throws IllegalApplicationStateException, IllegalArgumentException, 
            ConnectionPropertiesConfigurationException 
    {
        // Unlike setConnectionProperties, this applies the properties at once and only to
        // components already added; exceptions propagate to the caller.
        synchronized(_mutex) {
            checkState(State.NEW, "readConnectionProperties");            
            ConfigUtil.checkNotNullParam(connectionProperties, "connectionProperties");

            doReadConnectionProperties(connectionProperties);
        }
    }

    /*
     * See JavaDocs on Application.
     */
    public void setConnectionProperties(ConnectionProperties connectionProperties) 
        throws IllegalApplicationStateException, IllegalArgumentException
    {
        // Stores the properties for init to apply later; a second call replaces the first.
        synchronized(_mutex) {
            checkState(State.NEW, "setConnectionProperties");            
            ConfigUtil.checkNotNullParam(connectionProperties, "connectionProperties");
            
            _connectionProperties = connectionProperties;
        }
    }
    
    /**
     * The same instance that init registers as the Control bean.
     */
    public ServiceControl getServiceControl()
    {
        return _serviceControl;
    }

    /**
     * Trigger this method as often as you want to have heartbeats etc.
     */
    public void triggerHeartbeat()
    {
        // Meant to be called repeatedly by the caller's own scheduler. Exceptions are logged and
        // swallowed so that the next heartbeat still runs; Errors are logged as severe and
        // rethrown.
        try {
            long time = System.currentTimeMillis();
             
            _heartbeatMonitorBean.setLastEventTime(time);
            
            // compareAndSet clears the flag only for the caller that saw it set, so one deferred
            // recalculation runs once.
            if (_needsStatusUpdate.compareAndSet(true, false)) {
                // state of monitored components has changed, calculate the new state
                _serviceControl.calculateAndSetStatus();
            }
            
            triggerRealizeStatusHeartbeat(time);
            triggerApplicationComponentHeartbeat(time);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "[" + getName() + "] Exception during heartbeat.", e);
        }
        catch (Error e) {
            LOG.log(Level.SEVERE, "[" + getName() + "] Application heartbeat " +
            		"flatline! Critical application error!", e);
            
            throw e;
        }
    }
    
    private void triggerRealizeStatusHeartbeat(long time)
    {
        // Example: with the next time at 0, a heartbeat at t runs realizeStatus and moves the next
        // time to t + 60000; heartbeats before that skip it.
        if (time >= _nextRealizeStatusTime) {
            _nextRealizeStatusTime = time + BACK_OFF_TIME;
        
            realizeStatus(time);
        }
    }

    private void triggerApplicationComponentHeartbeat(long time) {
        // Runs on every heartbeat, without throttling.
        _componentHeartbeatExecutor.execute(time);
    }

    /**
     * Cause all application components to realize the status they should
     * be in.
     * @return an integer representing the new status code, might change at
     * any time.
     * @see com.dorvavia.management.ServiceControl#getStatusCode()
     */
    public int realizeStatus() {
        // This public entry point bypasses the one-minute throttle and does not move
        // _nextRealizeStatusTime.
        return realizeStatus(System.currentTimeMillis());
    }
    
    private int realizeStatus(long time) {
        // Returns the aggregate code current after the executor finishes. If the executor does not
        // obtain its lock, no component is touched and the current code is returned unchanged.
        _realizeStatusExecutor.execute(time);
        
        return _serviceControl.getStatusCode();
    }
        
    
    /**
     * Requires the exact state. For example, setHostname during INIT_IN_PROGRESS fails with a
     * message naming the operation and the current state.
     */
    private void checkState(State state, String operation)
        throws IllegalApplicationStateException
    {
        if(state != _state)
        {
            throw new IllegalApplicationStateException(
                "[" + getName() + "] " + operation + " not allowed in state " +
                _state + ".");
        }
    }
    
    /**
     * Returns null unless INITIALIZED, which callers treat as nothing to do; the iterator is
     * created while holding the mutex.
     */
    private Iterator<ApplicationComponent> applicationComponentsIteratorIfRunning() {
        synchronized(_mutex) {
            if (_state != State.INITIALIZED) {
                return null;
            }
            
            return _applicationComponents.iterator();
        }    
    }
    
    public String toString()
    {
        return getName();
    }
    

    /**
     * Runs one per-component action over all components, guarded by a RunLock. If tryLock fails,
     * the call returns at once without waiting.
     */
    private abstract class ApplicationComponentMethodExecutor {
        RunLock _lock;

        private ApplicationComponentMethodExecutor(RunLock lock) {
            _lock = lock;
        }
        
        public void execute(long time) {
            // Stays false when a component throws. It is passed to release as the outcome of the
            // run, while the exception itself propagates to the caller.
            boolean success = false;
            if (!_lock.tryLock()) {
                return;
            }
            try {
                // Outside INITIALIZED no component is visited, but the run still counts as
                // successful.
                Iterator<ApplicationComponent> i = applicationComponentsIteratorIfRunning();
                if (i != null) {
                    while (i.hasNext()) {
                        ApplicationComponent ac = i.next();
                        
                        execute(ac, time);
                    }
                }
                success = true;
            } finally {
                _lock.release(success);
            }
        }
    
        protected abstract void execute(ApplicationComponent ac, long time);
    } 

    private class MyServiceControl extends AbstractServiceControl implements StatusChangeListener, StandardApplicationServiceControlMBean
    {
        /**
         * Forwards to each component's control in list order and returns the aggregated code; when
         * not INITIALIZED it only returns the current code.
         */
        public int startServing()
        {
            Iterator<ApplicationComponent> i = applicationComponentsIteratorIfRunning();
            if (i == null) {
                return getStatusCode();
            }
            
            while(i.hasNext())
            {
                ApplicationComponent applicationComponent = i.next();
                ServiceControl serviceControl = applicationComponent.getServiceControl();
                serviceControl.startServing();
            }
            
            return getStatusCode();
        }
        
        /**
         * Same pattern as startServing, forwarding stopServing to every component.
         */
        public int stopServing()
        {
            Iterator<ApplicationComponent> i = applicationComponentsIteratorIfRunning();
            if (i == null) {
                return getStatusCode();
            }
            
            while(i.hasNext())
            {
                ApplicationComponent applicationComponent = i.next();
                ServiceControl serviceControl = applicationComponent.getServiceControl();
                serviceControl.stopServing();
            }
            
            return getStatusCode();
        }
        
        /**
         * Same pattern as startServing, forwarding connect to every component.
         */
        public int connect()
        {
            Iterator<ApplicationComponent> i = applicationComponentsIteratorIfRunning();
            if (i == null) {
                return getStatusCode();
            }
            
            while(i.hasNext())
            {
                ApplicationComponent applicationComponent = i.next();
                ServiceControl serviceControl = applicationComponent.getServiceControl();
                serviceControl.connect();
            }
            
            return getStatusCode();
        }
        
        /**
         * Same pattern as startServing, forwarding disconnect to every component.
         */
        public int disconnect()
        {
            Iterator<ApplicationComponent> i = applicationComponentsIteratorIfRunning();
            if (i == null) {
                return getStatusCode();
            }
            
            while(i.hasNext())
            {
                ApplicationComponent applicationComponent = i.next();
                ServiceControl serviceControl = applicationComponent.getServiceControl();
                serviceControl.disconnect();
            }
            
            return getStatusCode();
        }

        public String getDescription()
        {
            return "Status/operation is the aggregated view/control of ApplicationComponents.";
        }
        
        public int realizeStatus() {
            return StandardApplication.this.realizeStatus();
        }           
        
        /**
         * Method called when any of the application components changes state.
         * @see com.dorvavia.management.StatusChangeListener#statusChange(int)
         */        
        public void statusChange(int statuCode)
        {
            // The reported code is ignored; the aggregate is recomputed from all components.
            calculateAndSetStatus();                
        }

        /**
         * Never blocks. If another recalculation holds the semaphore, this call only sets
         * _needsStatusUpdate so the next triggerHeartbeat recalculates, and a listener callback
         * never waits.
         */
        void calculateAndSetStatus() 
        {            
            if (!_statusUpdateSemaphore.tryAcquire()) {
                // another status update is running concurrently, store this one for later
                _needsStatusUpdate.set(true);
                return;
            }
                        
            try
            {
                // The start value is ANDed with every component's code, so a bit survives only if
                // all components have it. Codes 257 and 1 give 1; codes 256 and 1 give 0. With no
                // components the status stays 257.
                int statusCode = 257;
    
                for(ApplicationComponent applicationComponent : _applicationComponents)
                {
                    ServiceControl serviceControl =
                        applicationComponent.getServiceControl();
    
                    // Logical AND of all the applicationComponent status codes.
                    statusCode &= serviceControl.getStatusCode();
                    
                    // Once the code is zero, further ANDs cannot set any bit, so the loop stops
                    // early.
                    if (statusCode == 0) {
                        // we will never get another bit set, no use to continue the loop.
                        break;
                    }
                }
                
                setStatus(statusCode);
                
            } finally {
                // Released in finally so that an exception from a component does not block later
                // recalculations.
                _statusUpdateSemaphore.release();
            }            
        }
    }
}
