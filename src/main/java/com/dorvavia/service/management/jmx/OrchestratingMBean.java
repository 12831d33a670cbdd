/*
 * Dynamic MBean that passes each attribute read, write and operation on to every MBean the
 * connection returns for its filter pattern, and gathers the per-bean results into Lists.
 * getObjectNames repeats the query on every call, so the set of targets follows whatever matches
 * at that moment, and an empty match is an error. getMBeanInfo builds its description once from
 * the first matching bean, with attribute types and non-void return types changed to
 * java.util.List to match what the fan-out methods return.
 */
package com.dorvavia.service.management.jmx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.JMRuntimeException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

public class OrchestratingMBean implements DynamicMBean {

    private static final String CLASS = OrchestratingMBean.class.getName();

    private static final Logger LOG = Logger.getLogger(CLASS);

    /**
     * Return type string that getOperations leaves unchanged.
     */
    static String VOID = "void";

    private MBeanServerConnection server;

    private ObjectName filter;

    private MBeanInfo mbeanInfo;

    public OrchestratingMBean(MBeanServerConnection server, ObjectName filter) {
        this.server = server;
        this.filter = filter;
    }

    /**
     * Query runs on every call; an empty result throws JMRuntimeException, and an IOException from
     * the connection becomes a RuntimeOperationsException wrapping an IllegalStateException.
     */
    protected Set getObjectNames() {
        try {
            Set names = server.queryNames(filter, null);

            if (names.size() == 0) {
                throw new JMRuntimeException(
                        "No mbean available for " + filter);
            }

            return names;
        } catch (IOException e) {
            IllegalStateException ie = new IllegalStateException();
            ie.initCause(e);
            throw new RuntimeOperationsException(ie);
        }
    }

    /**
     * Whichever name the set iterator yields first; the JMX query API gives the returned set no
     * fixed order.
     */
    protected ObjectName getMasterName() throws MBeanException {
        Set names = getObjectNames();
        return (ObjectName) names.iterator().next();
    }

    /**
     * Returns one value per matching bean; a failure on any bean, or an empty match, becomes an
     * MBeanException and the values already read are discarded.
     */
    public Object getAttribute(String attribute)
            throws AttributeNotFoundException, MBeanException,
            ReflectionException {
        try {
            Iterator beans = getObjectNames().iterator();

            List result = new ArrayList();
            while (beans.hasNext()) {
                ObjectName name = (ObjectName) beans.next();
                result.add(server.getAttribute(name, attribute));
            }

            return result;
        } catch (Exception e) {
            throw new MBeanException(e);
        }
    }

    /**
     * Writes bean by bean, so a failure part way leaves earlier beans already changed.
     */
    public void setAttribute(Attribute attribute)
            throws AttributeNotFoundException, InvalidAttributeValueException,
            MBeanException, ReflectionException {
        try {
            Iterator beans = getObjectNames().iterator();

            while (beans.hasNext()) {
                ObjectName name = (ObjectName) beans.next();
                server.setAttribute(name, attribute);
            }
        } catch (Exception e) {
            throw new MBeanException(e);
        }
    }

    /**
     * DynamicMBean declares no checked exceptions here, so failures leave as IllegalStateException
     * with the cause attached.
     */
    public AttributeList getAttributes(String[] attributes) {
        try {
            List lists = new ArrayList();
            Iterator beans = getObjectNames().iterator();

            while (beans.hasNext()) {
                ObjectName name = (ObjectName) beans.next();
                lists.add(server.getAttributes(name, attributes));
            }

            return mergeAttributeList(lists);
        } catch (Exception e) {
            IllegalStateException ie = new IllegalStateException();
            ie.initCause(e);
            throw ie;
        }
    }

    /**
     * Each bean returns the attributes it actually set; these lists are merged by name like a
     * read.
     */
    public AttributeList setAttributes(AttributeList attributes) {
        try {
            Iterator beans = getObjectNames().iterator();

            List lists = new ArrayList();

            while (beans.hasNext()) {
                ObjectName name = (ObjectName) beans.next();
                lists.add(server.setAttributes(name, attributes));
            }

            return mergeAttributeList(lists);
        } catch (Exception e) {
            IllegalStateException ie = new IllegalStateException();
            ie.initCause(e);
            throw ie;
        }
    }

    /**
     * Groups values by attribute name: bean A giving [x=1, y=2] and bean B giving [x=3] merge to
     * x=[1, 3] and y=[2]. Output order follows the HashMap, and a name missing from some beans
     * gets a shorter list.
     */
    protected AttributeList mergeAttributeList(List lists) {
        Iterator listIterator = lists.iterator();

        Map ret = new HashMap();
        while (listIterator.hasNext()) {
            Iterator atts = ((List) listIterator.next()).iterator();
            while (atts.hasNext()) {
                Attribute attribute = (Attribute) atts.next();
                List vals = (List) ret.get(attribute.getName());
                // The first time a name is seen, its value list is created.
                if (vals == null) {
                    vals = new ArrayList();
                    ret.put(attribute.getName(), vals);
                }

                vals.add(attribute.getValue());
            }
        }

        AttributeList result = new AttributeList();

        for (Iterator toRet = ret.entrySet().iterator(); toRet.hasNext();) {
            Map.Entry e = (Map.Entry) toRet.next();
            result.add(new Attribute((String) e.getKey(), e.getValue()));
        }

        return result;
    }

    /**
     * Collects each bean's return value in query order; void operations add their null results.
     */
    public Object invoke(String actionName, Object[] params, String[] signature)
            throws MBeanException, ReflectionException {
        try {
            Iterator beans = getObjectNames().iterator();
            List result = new ArrayList();

            while (beans.hasNext()) {
                ObjectName name = (ObjectName) beans.next();
                result.add(server.invoke(name, actionName, params, signature));
            }

            return result;
        } catch (Exception e) {
            throw new MBeanException(e);
        }
    }

    protected MBeanOperationInfo[] getOperations(MBeanInfo info) {
        MBeanOperationInfo[] orig = info.getOperations();

        MBeanOperationInfo[] dele = new MBeanOperationInfo[orig.length];

        for (int i = 0; i < orig.length; i++) {
            MBeanOperationInfo mi = orig[i];

            String rt = mi.getReturnType();
            // Non-void return types become List, since invoke returns a list; name, signature and
            // impact are kept.
            if (!rt.equals(VOID)) {
                rt = List.class.getName();
            }

            dele[i] = new MBeanOperationInfo(mi.getName(), mi.getDescription(),
                    mi.getSignature(), rt, mi.getImpact());
        }

        return dele;
    }

    protected MBeanAttributeInfo[] getAttributes(MBeanInfo info) {
        MBeanAttributeInfo[] orig = info.getAttributes();

        MBeanAttributeInfo[] dele = new MBeanAttributeInfo[orig.length];

        for (int i = 0; i < orig.length; i++) {
            MBeanAttributeInfo ai = orig[i];

            // Every attribute is typed as List because getAttribute returns one value per bean.
            dele[i] = new MBeanAttributeInfo(ai.getName(), List.class.getName(),
                    ai.getDescription(), ai.isReadable(), ai.isWritable(), ai
                            .isIs());
        }

        return dele;
    }

    public MBeanInfo getMBeanInfo() {
        // Cached only on success; a failed build leaves it null so the next call tries again, and
        // all matches are described by the first bean's interface.
        if (mbeanInfo == null) {
            try {
                ObjectName mbean = getMasterName();

                LOG.logp(Level.FINE, CLASS, "getMBeanInfo",
                        "Getting mbeanInfo for " + mbean);
                MBeanInfo info = server.getMBeanInfo(mbean);

                mbeanInfo = new MBeanInfo(getClass().getName(), "Delegates "
                        + info.getClassName() + " (" + info.getDescription()
                        + ")", getAttributes(info),
                        new MBeanConstructorInfo[] { new MBeanConstructorInfo(
                                "",
                                getClass().getDeclaredConstructors()[0]) },
                        getOperations(info), info.getNotifications());
            } catch (Exception e) {
                LOG.logp(Level.SEVERE, CLASS, "getMBeanInfo",
                        "Could not get MBeanInfo from delegate : " + e, e);
                IllegalStateException ie = new IllegalStateException();
                ie.initCause(e);
                throw new RuntimeOperationsException(ie);
            }
        }

        return mbeanInfo;
    }
}
