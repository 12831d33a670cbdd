/*
 * Exposes a bean that lives behind an MBeanServerConnection as a local DynamicMBean. Every
 * attribute read, attribute write and operation call is forwarded to the same ObjectName on that
 * connection. The connection and name are fixed at construction, and the only other state is a
 * lazily built MBeanInfo. Remote failures are wrapped rather than passed through: single-attribute
 * calls and invoke raise MBeanException, bulk attribute calls raise IllegalStateException, and the
 * metadata lookup raises RuntimeOperationsException.
 */
package com.dorvavia.pear.management.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

/**
 * Implementation of <code>DynamicMBean</code> that delegates to another
 * <code>MBeanServer</code>.
 */
public class DelegatingMBean implements DynamicMBean
{
    private final static String CLASS = DelegatingMBean.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Connection that receives every forwarded call; each method dereferences it without a null
     * check.
     */
    private MBeanServerConnection server;
    /**
     * Name of the remote bean, passed unchanged on every forwarded call.
     */
    private ObjectName mbean;
    /**
     * Cached metadata, null until the first successful getMBeanInfo; a failed lookup leaves it
     * null, so the next call tries again.
     */
    private MBeanInfo mbeanInfo;
    
    public DelegatingMBean(MBeanServerConnection server, ObjectName mbean)
    {
        this.server = server;
        this.mbean = mbean;
    }
    
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException,
            ReflectionException
    {
        try
        {
            return server.getAttribute(mbean, attribute);
        }
        catch (Exception e)
        {
            // Every failure is wrapped, including a remote AttributeNotFoundException, so callers
            // see MBeanException with the real cause inside instead of the specific declared
            // exceptions.
            throw new MBeanException(e);
        }
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException,
            InvalidAttributeValueException, MBeanException, ReflectionException
    {
        try
        {
            server.setAttribute(mbean, attribute);
        }
        catch (Exception e)
        {
            throw new MBeanException(e);
        }
    }

    public AttributeList getAttributes(String[] attributes)
    {
        try
        {
            return server.getAttributes(mbean, attributes);
        }
        catch (Exception e)
        {
            // DynamicMBean declares no checked exceptions for bulk reads, so the failure travels
            // as the cause of an unchecked IllegalStateException.
            IllegalStateException ie = new IllegalStateException();
            ie.initCause(e);
            throw ie;
        }
    }

    public AttributeList setAttributes(AttributeList attributes)
    {
        try
        {
            return server.setAttributes(mbean, attributes);
        }
        catch (Exception e)
        {
            IllegalStateException ie = new IllegalStateException();
            ie.initCause(e);
            throw ie;
        }
    }

    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException,
            ReflectionException
    {
        try
        {
            return server.invoke(mbean, actionName, params, signature);
        }
        catch (Exception e)
        {
            throw new MBeanException(e);
        }
    }

    public MBeanInfo getMBeanInfo()
    {
        logger.logp(Level.FINE, CLASS, "getMBeanInfo", "Getting mbeanInfo for " + mbean);
        
        // After the first success the cached copy is returned, so later changes to the remote
        // bean's metadata are not seen.
        if (mbeanInfo == null)
        {
            try
            {
                MBeanInfo info = server.getMBeanInfo(mbean);
                // Copies the remote attributes, operations and notifications, but reports this
                // class as the bean class; e.g. a remote class a.B described as pool gives the
                // description "Delegates a.B (pool)". The single constructor entry is taken from
                // the first declared constructor of the runtime class.
                mbeanInfo = new MBeanInfo(getClass().getName(),
                    "Delegates " + info.getClassName() + " (" + info.getDescription() + ")",
                    info.getAttributes(),
                new MBeanConstructorInfo[] {
                            new MBeanConstructorInfo("", getClass().getDeclaredConstructors()[0] )},
                info.getOperations(),
                info.getNotifications());
            }
            catch (Exception e)
            {
                // Logged before throwing because the wrapping exceptions carry no message of their
                // own.
                logger.logp(Level.SEVERE, CLASS, "getMBeanInfo", "Could not get MBeanInfo from delegate " + mbean + ": " + e, e);
                IllegalStateException ie = new IllegalStateException();
                ie.initCause(e);
                throw new RuntimeOperationsException(ie);
            }
        }
        
        return mbeanInfo;
    }
}
