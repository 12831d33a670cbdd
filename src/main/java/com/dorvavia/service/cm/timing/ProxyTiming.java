/*
 * Acts as the dynamic-proxy handler that times and counts calls to a service interface. It records
 * each call in a CallTimer under the interface name and method name. createTimedService registers
 * every interface method, builds the handler and returns a proxy that implements both the
 * interface and ProxyImplProvider. On each call, invoke reads the timing and counting switches
 * from the TimingControlMBean, runs the real call, logs it, and then rethrows any failure. The
 * summary beans built from the same CallTimer are created lazily, linked to the handler of a
 * compare service when one exists, and exposed through getManagedBeans.
 */
package com.dorvavia.service.cm.timing;

import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.DynamicManagedObject;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ProxyTiming
    implements InvocationHandler, ProxyImplProvider
{
	private static Logger LOG = LogUtil.getLog();
	
    protected CallTimer callTimer;
    protected ProxyTiming compareProxyTiming;
    protected String [] classNameFilter;
    protected List<String> methods = new ArrayList<String>();
    protected CallTimerClassSummaryBean callTimerClassSummaryBean;
    protected CallTimerSummaryBean callTimerSummaryBean;
    protected TimingControlMBean timingBean;
    protected Class<?> _serviceInterface;
    protected Object _service;
    private String name;

    protected ProxyTiming()
    {
        this(null, null, null, null);
    }

    protected ProxyTiming(CallTimer callTimer, String[] classNameFilter, ProxyTiming compareProxyTiming, TimingControlMBean timingBean)
    {
        // Without a timer the handler gets its own CallTimerHashMap, so in that case its data is
        // not shared with other handlers.
        if (callTimer != null)
            this.callTimer = callTimer;
        else
            this.callTimer = new CallTimerHashMap();

        this.classNameFilter = classNameFilter;
        this.compareProxyTiming = compareProxyTiming;
        this.timingBean = timingBean;
    }

    public Object getProxyImpl()
    {
        return this;
    }

    public static Object createTimedService(Class<?> serviceInterface, Object serviceImpl, String name, CallTimer callTimer, Object compareService, String [] classNameFilter, TimingControlMBean timingBean) 
    {
        // Only a compare service that is itself a dynamic proxy is unwrapped, and its handler is
        // cast to ProxyTiming; anything else leaves no comparison.
        ProxyTiming compareProxyTiming = (compareService != null && Proxy.isProxyClass(compareService.getClass())) ? (ProxyTiming)Proxy.getInvocationHandler(compareService) : null;
        ProxyTiming psm = new ProxyTiming(callTimer, classNameFilter, compareProxyTiming, timingBean);
        Method [] m = serviceInterface.getMethods();
        String serviceInterfaceName = serviceInterface.getName();
        for(int i=0; i<m.length; i++) {
            // Overloads share one name, so they map to a single timer entry; registering creates
            // zero-count rows that appear before any call.
            String mName = makeMethodName(m[i]);
            psm.methods.add(mName);
            psm.callTimer.register(serviceInterfaceName, mName);
            psm._serviceInterface = serviceInterface; 
            psm._service = serviceImpl;
            psm.name = name;
        }
        
        // The thread context class loader defines the proxy class, and the proxy also implements
        // ProxyImplProvider so owners can get this handler back.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return Proxy.newProxyInstance(loader, new Class [] {serviceInterface, ProxyImplProvider.class}, psm);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {            
        // Forward calls (if any) on the ProxyImplProvider interface.
        try {
            // Methods declared by a type this handler is an instance of run on the handler itself
            // and are neither timed nor logged. This includes ProxyImplProvider and Object's
            // equals, hashCode and toString.
            if (method.getDeclaringClass().isInstance(this)) 
                return method.invoke(this, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw (cause != null ? cause : e);
        }    

        // Is the call filtered?
        boolean measureTime = timingBean != null ? timingBean.isTiming() : true;
        // Both flags are read on every call, so a change to the control bean applies to the next
        // call; with no bean, both are on.
        boolean countRequests = timingBean != null ? timingBean.isCounting() : true;
                
        long before = 0L;
        if (measureTime)
            before = System.currentTimeMillis();
        
        // Proxy call
        Throwable th = null;
        Object result = null;
        // Any failure is held until after logging, so failed calls are counted and timed too.
        try {            
            result = method.invoke(getService(), args);
        } catch (Throwable t) {
            th = t;
        }
        long after = 0L;
        if (measureTime)
            after = System.currentTimeMillis();
        // Log call (unless the call was filtered)
        if (countRequests || measureTime) {
            String className = getInterfaceClass().getName();
            String methodName = makeMethodName(method);
            // When only counting, -1 is logged, which MethodData treats as a call without
            // duration.
            logCall(className, methodName, measureTime ? after-before : -1);
        }
        if(th!=null) {
        	// Reflection wraps the service's own exception; it is unwrapped so callers see what
        	// the service threw.
        	if (th instanceof InvocationTargetException) {
        		Throwable targetException = th.getCause();
        		if (targetException != null)
        			throw targetException;
        	}
            throw th;
        }

        return result;
    }

    public void setCallTimer(CallTimer callTimer) 
    {
    	this.callTimer = callTimer;
    }
    
    protected static String makeMethodName(Method method)
    {
        return method.getName();
    }

    protected void logCall(String className, String methodName, long duration) 
    {
    	if(callTimer!=null)
    		callTimer.logCall(className, methodName, duration);
    }

    public CallTimerSummaryBean createCallTimerSummaryBean()
    {
        // Built once and cached; the compare handler's bean is built first so the hit ratio
        // compares against its counts. The cast requires the timer to also be a CallTimerData.
        if(callTimerSummaryBean==null) {        	
            CallTimerSummary comp = null;
            
            if(compareProxyTiming!=null)
                comp = (CallTimerSummary)compareProxyTiming.createCallTimerSummaryBean();

            callTimerSummaryBean = new CallTimerSummary(classNameFilter,(CallTimerData)callTimer,comp);
        }
        return callTimerSummaryBean;
    }

    public CallTimerClassSummaryBean createClassSummaryBean()
    {
        if(callTimerClassSummaryBean==null) {        	
            CallTimerClassSummary comp = null; 

            if(compareProxyTiming!=null) 
                comp = (CallTimerClassSummary)compareProxyTiming.createClassSummaryBean();
                
            callTimerClassSummaryBean = new CallTimerClassSummary(_serviceInterface.getName(), (CallTimerData)callTimer,comp);
        }
        return callTimerClassSummaryBean;
    }

    public DescriptiveManagedBean[] getManagedBeans(DetailLevel allLevel, DetailLevel methodsLevel, String group)
    {
        List<StandardDescriptiveManagedBean> list = new ArrayList<StandardDescriptiveManagedBean>();
        
        // A timer that keeps no data, such as CallTimerStdOut, yields an empty array and a
        // warning.
        if (callTimer instanceof CallTimerData) {
            if (allLevel != null) {
                StandardDescriptiveManagedBean mbd =
                    new StandardDescriptiveManagedBean(
                        CallTimerSummaryBean.class,
                        createCallTimerSummaryBean(),
                        allLevel,
                        group,
                        name + ".allmethods");

                list.add(mbd);
            }

            if (methodsLevel != null) {
                StandardDescriptiveManagedBean mbd = 
                    new StandardDescriptiveManagedBean(
                        DynamicManagedObject.class,
                        createClassSummaryBean(),
                        methodsLevel,
                        group,
                        name);
            
                list.add(mbd);
            }
        } else {
        	LOG.warning("No ManagedBeans since no callTimerData " + callTimer);
        }      
        
        return list.toArray(new DescriptiveManagedBean[list.size()]);
    }
    
    public Class<?> getInterfaceClass()
    {
    	return _serviceInterface;
    }
    
    protected Object  getService() throws CMSServiceUnavailableException 
    {
    	return _service; 
    }
}
