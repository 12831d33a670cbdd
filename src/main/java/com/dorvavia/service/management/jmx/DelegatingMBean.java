/*
 * Forwards each DynamicMBean call to one named MBean over an MBeanServerConnection, so that bean
 * can be registered in another server and behave like the original. Attribute reads, writes and
 * invocations pass straight through, with failures wrapped in exceptions that the DynamicMBean
 * signatures allow. The MBeanInfo is fetched once from the delegate, rewritten to name this class,
 * and cached for later calls.
 */
package com.dorvavia.service.management.jmx;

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

public class DelegatingMBean implements DynamicMBean {
    private static final String CLASS = DelegatingMBean.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS);
    
    /**
     * The connection and target name are fixed at construction, so every call goes to the same
     * remote bean.
     */
    private MBeanServerConnection server;
    private ObjectName mbean;
    /**
     * Null until the first successful getMBeanInfo; a failed fetch leaves it null, so the next
     * call tries again.
     */
    private MBeanInfo mbeanInfo;

    public DelegatingMBean(MBeanServerConnection server, ObjectName mbean) {
        this.server = server;
        this.mbean = mbean;
    }

    
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        try {
            return server.getAttribute(mbean, attribute);
        } catch (Exception e) {
            // Any failure, including an AttributeNotFoundException or ReflectionException raised
            // by the connection itself, reaches the caller as an MBeanException with the original
            // as its cause.
            throw new MBeanException(e);
        }
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        try {
            server.setAttribute(mbean, attribute);
        } catch (Exception e) {
            throw new MBeanException(e);
        }
    }

    public AttributeList getAttributes(String[] attributes) {
        try {
            return server.getAttributes(mbean, attributes);
        } catch (Exception e) {
            // DynamicMBean.getAttributes declares no checked exceptions, so a failure is carried
            // out as an unchecked IllegalStateException whose cause is the original.
            IllegalStateException ie = new IllegalStateException();
            ie.initCause(e);
            throw ie;
        }
    }

    public AttributeList setAttributes(AttributeList attributes) {
        try {
            return server.setAttributes(mbean, attributes);
        } catch (Exception e) {
            IllegalStateException ie = new IllegalStateException();
            ie.initCause(e);
            throw ie;
        }
    }

    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        try {
            return server.invoke(mbean, actionName, params, signature);
        } catch (Exception e) {
            throw new MBeanException(e);
        }
    }

    /**
     * Builds this bean's info from the delegate's MBeanInfo, cached after the first successful call.
     */
    public MBeanInfo getMBeanInfo() {
        LOG.logp(Level.FINE, CLASS, "getMBeanInfo", "Getting mbeanInfo for " + mbean);
        if (mbeanInfo == null) {
            try {
                MBeanInfo info = server.getMBeanInfo(mbean);
                // Attributes, operations and notifications come from the delegate, but the class
                // name and the single constructor describe this class, so clients see a
                // DelegatingMBean that offers the delegate's interface.
                mbeanInfo = new MBeanInfo(
                        getClass().getName(),
                        "Delegates " + info.getClassName() + " (" + info.getDescription() + ")",
                        info.getAttributes(),
                        new MBeanConstructorInfo[] {new MBeanConstructorInfo("", getClass().getDeclaredConstructors()[0])},
                        info.getOperations(),
                        info.getNotifications());
            } catch (Exception e) {
                LOG.logp(Level.SEVERE, CLASS, "getMBeanInfo", "Could not get MBeanInfo from delegate " + mbean + ": " + e, e);
                IllegalStateException ie = new IllegalStateException();
                ie.initCause(e);
                throw new RuntimeOperationsException(ie);
            }
        }
        return mbeanInfo;
    }
}
