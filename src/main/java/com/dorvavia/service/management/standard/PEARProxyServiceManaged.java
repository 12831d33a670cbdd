/*
 * Wraps a service object in a dynamic proxy that also exposes the ContainedModule,
 * ModuleControlProvider and ManagedBeanProvider interfaces, with an instance of this class as
 * invocation handler. The public factory chooses the module control, and the protected factory
 * copies its arguments into the handler and builds the proxy. At call time, invoke sends methods
 * declared by a type the handler implements to the handler itself. All other methods go to the
 * service, but only while the module control is serving. Otherwise, or when the service throws an
 * unavailability exception, the caller gets an exception built from the configured constructor,
 * and onException first disconnects the control.
 */
package com.dorvavia.service.management.standard;

import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.management.api.ContainedModule;
import com.dorvavia.service.management.api.ContainedModuleMBean;
import com.dorvavia.service.management.api.ManagedBeanProvider;
import com.dorvavia.service.management.api.ModuleContainer;
import com.dorvavia.service.management.api.ModuleControl;
import com.dorvavia.service.management.api.ModuleControlMBean;
import com.dorvavia.service.management.api.ModuleControlProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes use of a dynamic proxy to a given
 * implementation of a service to create management beans. 
 */
public class PEARProxyServiceManaged
    implements InvocationHandler, ContainedModule, ContainedModuleMBean,
    ManagedBeanProvider, ModuleControlProvider
{
  private static final String CLASS = PEARProxyServiceManaged.class.getName();
  private static final Logger LOG = Logger.getLogger(CLASS);

  public static final Class DEFAULT_EXCEPTION_CLASS =
      CMSServiceUnavailableException.class;

  protected Object _service;
  protected Class _serviceInterface;
  protected ModuleControl _moduleControl;
  /**
   * Always the declaring class of _exceptionConstructor, as set by the factory. invoke and
   * onException use it to tell whether a thrown exception is already of the wanted type.
   */
  protected Class _exceptionClass;
  protected Constructor _exceptionConstructor;
  protected boolean _managesStatus;
  /**
   * Either level left at OFF means getManagedBeans reports no bean of that kind.
   */
  protected DetailLevel _containedModuleLevel = DetailLevel.OFF;
  protected DetailLevel _moduleControlLevel = DetailLevel.OFF;
  protected String _name;

  /**
   * Creates a managed proxy for the given <code>service</code> as an
   * implementation of the given <code>serviceInterface</code>.
   * 
   * The module control used is the one provided by the service (if
   * <code>checkServiceForModuleControl</code> is set), else the given
   * <code>moduleControl</code>, else a newly created one that is connected
   * and serving.
   */
  public static Object createManagedService(Class serviceInterface,
      Object service, ModuleControl moduleControl,
      boolean checkServiceForModuleControl, DetailLevel moduleControlLevel,
      DetailLevel createdModuleControlLevel, DetailLevel containedModuleLevel,
      String name, Constructor exceptionConstructor)
  {
    boolean trace = LOG.isLoggable(Level.FINER);
    
    if (trace)
    {
        LOG.entering(CLASS, "createManagedService", 
            new Object[] {serviceInterface, service, moduleControl});
    }
    
    try
    {
        boolean managesStatus = false;
    
        ModuleControl effectiveModuleControl = null;
    
        // The control of the service is preferred only when the caller asks for it. A provider
        // that returns null falls back to the given control.
        if (checkServiceForModuleControl && service instanceof ModuleControlProvider)
        {
            effectiveModuleControl = ((ModuleControlProvider) service)
                    .getModuleControl();
        }
    
        if (effectiveModuleControl == null)
        {
            if (moduleControl != null)
            {
                effectiveModuleControl = moduleControl;
            }
            else
            {
                // With no control found, one is built with 0x101, the code that ModuleStatusUtil's
                // bits mark as connected and serving, so calls pass straight through. It then
                // takes createdModuleControlLevel as its bean level.
                effectiveModuleControl = new BasicModuleControl(true, 0x101);
                managesStatus = true;
                moduleControlLevel = createdModuleControlLevel;
            }
        }
    
        // A plain handler; ProxyRemoteServiceManaged passes its own instance to the protected
        // factory instead.
        PEARProxyServiceManaged psm = new PEARProxyServiceManaged();
    
        return createManagedService(serviceInterface, service,
            effectiveModuleControl, managesStatus, moduleControlLevel,
            containedModuleLevel, name, null, exceptionConstructor, psm);
    } finally
    {
        if (trace)
        {
            LOG.exiting(CLASS, "createManagedService");
        }
    }
  }

  protected static Object createManagedService(Class serviceInterface,
      Object service, ModuleControl moduleControl, boolean managesStatus,
      DetailLevel moduleControlLevel, DetailLevel containedModuleLevel,
      String name, Class[] extraInterfaces, Constructor exceptionConstructor,
      PEARProxyServiceManaged psm)
  {
    boolean trace = LOG.isLoggable(Level.FINER);
    
    if (trace)
    {
        LOG.entering(CLASS, "createManagedService", 
            new Object[] {serviceInterface, service, moduleControl});
    }
    
    try
    {
        psm._serviceInterface = serviceInterface;
        psm._service = service;
        psm._managesStatus = managesStatus;
        psm._moduleControl = moduleControl;
        psm._moduleControlLevel = moduleControlLevel;
        psm._containedModuleLevel = containedModuleLevel;
        psm._name = name;
    
        // Without a constructor, the String constructor of CMSServiceUnavailableException is used.
        // If it were missing, that would surface as an IllegalArgumentException.
        if (exceptionConstructor == null)
        {
            try
            {
                exceptionConstructor = getExceptionConstructor(DEFAULT_EXCEPTION_CLASS);
            }
            catch (NoSuchMethodException e)
            {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    
        psm._exceptionConstructor = exceptionConstructor;
        psm._exceptionClass = exceptionConstructor.getDeclaringClass();
    
        // Proxy requires every listed interface to be visible from this loader, the context class
        // loader of the current thread.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
    
        // The service interface comes first. A method declared in more than one listed interface
        // is dispatched with the Method of the first one, which decides where invoke routes it.
        Vector interfaces = new Vector();
    
        interfaces.add(serviceInterface);
        interfaces.add(ContainedModule.class);
        interfaces.add(ModuleControlProvider.class);
        interfaces.add(ManagedBeanProvider.class);
    
        if (extraInterfaces != null)
        {
            for (int i = 0; i < extraInterfaces.length; i++)
            {
                interfaces.add(extraInterfaces[i]);
            }
        }
    
        return Proxy.newProxyInstance(loader, (Class[]) interfaces
                .toArray(new Class[0]), psm);
    } finally {
        if (trace)
        {
            LOG.exiting(CLASS, "createManagedService");
        }
    }
  }

  /**
   * Finds a class from a string describing an exception class, and a
   * constructor of that class taking a single argument of type String. These
   * requirements must be fulfilled:
   * <ol>
   * <li>extends Throwable</li>
   * <li>has a constructor with one argument of type String</li>
   * </ol>
   * 
   * Exceptions are thrown if any requirement fails.
   * 
   * @throws ClassNotFoundException
   *           if no class exists with the given name.
   * @throws NoSuchMethodException
   *           if this constructor does not exist.
   */
  public static Constructor getExceptionConstructor(String className)
      throws ClassNotFoundException, NoSuchMethodException
  {
    // A null name gives a null constructor, which the protected factory then replaces with the
    // default.
    if (className == null)
    {
      return null;
    }

    // Loaded through the context class loader, the same loader the proxy is defined in.
    Class exceptionClass = Thread.currentThread().getContextClassLoader()
        .loadClass(className);

    return getExceptionConstructor(exceptionClass);
  }

  public static Constructor getExceptionConstructor(Class exceptionClass)
      throws NoSuchMethodException
  {
    // Checked first, so a class that is not a Throwable fails with ClassCastException even if it
    // has a String constructor.
    if (!Throwable.class.isAssignableFrom(exceptionClass))
    {
      throw new ClassCastException(
          "Exception class must extend Throwable ("
              + exceptionClass
              + ")");
    }

    // Only a public constructor taking exactly one String qualifies; otherwise getConstructor
    // throws NoSuchMethodException.
    return exceptionClass.getConstructor(new Class[]
    { String.class });
  }

  /**
   * Returns the remote <code>Service</code> interface handled by our
   * <code>InvocationHandler</code>.
   */
  public Class getInterfaceClass()
  {
    return _serviceInterface;
  }

  // javadoc inherited
  public Object invoke(Object proxy, Method method, Object[] args)
      throws Throwable
  {
    try
    {
      // Methods of a type the handler implements, including Object methods, run on the handler
      // even when the control is not serving. Service calls obtain their target through
      // getService, so subclasses can supply it per call.
      if (method.getDeclaringClass().isInstance(this))
      {
        return method.invoke(this, args);
      } else if (_moduleControl == null || _moduleControl.isServing())
      {
        // no module control to check, or this service is serving
        return method.invoke(getService(), args);
      }

    } catch (InvocationTargetException e)
    {
      // Reflection wraps whatever the target threw; callers see the unwrapped cause, or the
      // wrapper itself if there is none.
      Throwable cause = e.getCause();
      // Unavailability exceptions, of the base type or the configured one, go to onException. It
      // never returns normally, so this branch never reaches the code below.
      if (cause instanceof CMSServiceUnavailableException || _exceptionClass.isInstance(cause))
      {
        onException(cause);
      } else 
      {
        throw (cause != null ? cause : e);
      }
    } catch (CMSServiceUnavailableException e)
    {
      // Thrown by getService before the call reaches the service, and handled the same way.
      onException(e);
    }

    // Reached only when a control exists and is not serving. A proxy named "orders", for example,
    // reports "orders is not serving".
    Object[] params = new Object[] {getName() + " is not serving"};

    Throwable t = (Throwable) _exceptionConstructor.newInstance(params);
    t.fillInStackTrace();
    throw t;
  }

  /**
   * Disconnect ourselves and rethrow the unavailable exception, which is either
   * the specified exception (if already of the correct type) or a new exception
   * of the correct type that is based on the specified cause.
   * 
   * @throws CMSServiceUnavailableException
   *           or a subtype of this.
   */
  protected void onException(Throwable e) throws Throwable
  {
    boolean trace = LOG.isLoggable(Level.FINER);
    
    if (trace)
    {
        LOG.entering(CLASS, "onException", e);
    }
    
    try
    {   
        // Only a connected control is disconnected, so the warning is logged once until the
        // control connects again.
        if (_moduleControl != null && _moduleControl.isConnected())
        {
            LOG
             .logp(Level.WARNING, CLASS, "onException",
            		 "Disconnecting ContainedModule " + getName() + " due to a service unavailable exception");
            
            _moduleControl.disconnect();
        }
    
        // An exception already of the configured type is rethrown as it is. Anything else is
        // replaced by a new exception of that type carrying only its message.
        if (_exceptionClass.isInstance(e))
        {
            throw e;
        } else
        {
            LOG
             .logp(Level.FINE, CLASS, "onException",
                    "Rethrowing a CMSServiceUnavailableException as a " +
                    _exceptionClass.getName(),
                    e);
    
            // The original exception does not become the cause; it survives only in the FINE log
            // record.
            Throwable t = (Throwable) _exceptionConstructor.newInstance(e.getMessage());
            
            t.fillInStackTrace();

            throw t;
        }
    } finally {
        if (trace)
        {
            LOG.exiting(CLASS, "onException", _moduleControl);
        }
    }
  }

  /**
   * This hook and destroyModule do nothing; the wrapped service is reported separately through
   * getChildren.
   */
  public void initModule(ModuleContainer moduleContainer) throws Exception
  {
  }

  public void destroyModule(ModuleContainer module) throws Exception
  {
  }

  public ContainedModule[] getChildren()
  {
	// Stays null when the service is unavailable, and null falls to the empty-array branch.
	Object myService = null;
	try {
        myService = getService();
	} catch (CMSServiceUnavailableException e) {
		LOG.logp(Level.WARNING, CLASS , "getChildren", 
			"Reporting no children for unavailable service " + getName());
		LOG.logp(Level.FINE, CLASS , "getChildren", 
				"Full stack trace", e);
	}
    // The wrapped service is the only possible child, and only when it is itself a
    // ContainedModule.
    if (myService instanceof ContainedModule)
    {
      return new ContainedModule[]
      { (ContainedModule) myService };
    } else
    {
      return new ContainedModule[0];
    }
  }

  public String getName()
  {
    return _name;
  }
  
  public ModuleControl getModuleControl() {
  	return _moduleControl;
  }

  /**
   * Here it returns the stored object; ProxyRemoteServiceManaged overrides it to fetch a remote
   * handle on each call.
   */
  protected Object getService() throws CMSServiceUnavailableException
  {
    return _service;
  }

  /**
   * If ContainedModuleDetailLevel is OFF, no ContainedModule bean is
   * reported; likewise for the ModuleControl bean.
   */
  public DescriptiveManagedBean[] getManagedBeans()
  {
    ArrayList beans = new ArrayList();

    if (_containedModuleLevel != DetailLevel.OFF)
    {
      StandardDescriptiveManagedBean managedBeanDescription = new StandardDescriptiveManagedBean(
          ContainedModuleMBean.class, this,
          _containedModuleLevel, null, "ContainedModule");

      beans.add(managedBeanDescription);
    }

    // The control bean is described as ModuleControlMBean when the control implements it, and as
    // the plain ModuleControl interface otherwise.
    if (_moduleControlLevel != DetailLevel.OFF && _moduleControl != null)
    {
      Class iface = (_moduleControl instanceof ModuleControlMBean) ? ModuleControlMBean.class
          : ModuleControl.class;

      StandardDescriptiveManagedBean managedBeanDescription = new StandardDescriptiveManagedBean(
          iface, _moduleControl, _moduleControlLevel, null, "ModuleControl");

      beans.add(managedBeanDescription);
    }

    return (DescriptiveManagedBean[]) beans.toArray(new DescriptiveManagedBean[beans
        .size()]);
  }

  /**
   * A proxy is reduced to its handler before comparing, so a proxy equals its own handler; the
   * comparison itself is Object identity.
   */
  public boolean equals(Object other)
  {
    // When given a proxy, compare against its invocation handler.
    if ((other != null) && Proxy.isProxyClass(other.getClass()))
    {
      other = Proxy.getInvocationHandler(other);
    }
    
    return super.equals(other);
  }

  /**
   * hashCode on the proxy is routed to the handler by invoke, so a proxy and its handler share
   * this identity hash, which keeps hashCode consistent with equals.
   */
  public int hashCode()
  {
    return super.hashCode();
  }  
}
