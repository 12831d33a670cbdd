/*
 * Exposes read-only facts about the running JVM for management: host, JVM and OS descriptions,
 * heap sizes in megabytes, system properties, class-loader lookups, and thread and stack-trace
 * listings. Runtime and system-property readers are called fresh on each request, so every value
 * is current when asked for. Thread views start from the root thread group found by
 * getRootThreadGroup, and the HTML forms wrap listThreads and allStackTraces. The only state is
 * the name read from the configuration.
 */
package com.dorvavia.pear.management.impl;

import com.dorvavia.pear.config.ConfigRead;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@SuppressWarnings("unchecked")
public class SystemInfo implements SystemInfoMBean {
    /**
     * Divisor that turns Runtime byte counts into whole megabytes; for example 268435456 / 1048576
     * = 256, and anything under 1048576 bytes reports 0 because the division truncates.
     */
    public static final int MEGABYTE = 1024 * 1024;

    /**
     * Set from the "name" key of the configuration by the first constructor; the no-argument
     * constructor leaves it null, so getName then returns null.
     */
    protected String name;

    public SystemInfo(ConfigRead config) {
        name = config.getString("name");
    }

    public SystemInfo() {
    }

    private Runtime getRuntime() {
        return Runtime.getRuntime();
    }

    /**
     * Climbs parent links from the calling thread's group until one has no parent, so counts and
     * listings cover every group in the JVM rather than only the caller's.
     */
    private ThreadGroup getRootThreadGroup() {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        while (group.getParent() != null) {
            group = group.getParent();
        }
        return group;
    }

    /**
     * The lifecycle calls do nothing and isRunning reports true regardless, because the bean opens
     * nothing that would need starting or releasing.
     */
    public void start() throws Exception {
        // nop
    }

    public void stop() throws Exception {
        // nop
    }

    public boolean isRunning() {
        return true;
    }

    public String getName() {
        return name;
    }

    public InetAddress getLocalHost() throws UnknownHostException {
        return InetAddress.getLocalHost();
    }

    public String getJVMInfo() {
        return System.getProperty("java.vm.name") + " " +
                System.getProperty("java.vm.version") + " " +
                System.getProperty("java.vm.vendor");
    }

    public String getJavaInfo() {
        return System.getProperty("java.vm.version") + " " +
                System.getProperty("java.vm.vendor");
    }

    public String getOsInfo() {
        return System.getProperty("os.name") + " " +
                System.getProperty("os.version") + " " +
                System.getProperty("os.arch") + " (" +
                getRuntime().availableProcessors() + " CPU:s)";
    }

    /**
     * Max is the heap limit the JVM may grow to, total is what it currently holds, and free is the
     * unused part of total; all three are whole megabytes via MEGABYTE.
     */
    public Long getMaxMemory() {
        return new Long(getRuntime().maxMemory() / MEGABYTE);
    }

    public Long getFreeMemory() {
        return new Long(getRuntime().freeMemory() / MEGABYTE);
    }

    public Long getTotalMemory() {
        return new Long(getRuntime().totalMemory() / MEGABYTE);
    }

    public URL getCodeSourceLocation() {
        return getClass().getProtectionDomain().getCodeSource().getLocation();
    }

    public ClassLoader getClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }

    public Properties getSystemProperties() {
        return System.getProperties();
    }

    /**
     * The count comes from ThreadGroup.activeCount on the root group, which is an estimate, since
     * threads may start or end while it is taken.
     */
    public Integer getThreadsActiveCount() {
        return new Integer(getRootThreadGroup().activeCount());
    }

    public String listThreadsHTML() {
        return "<pre>" + listThreads(getRootThreadGroup(), 0) + "</pre>";
    }

    /**
     * Recursive: writes the group name at indentLevel tabs, then its directly owned threads one
     * level deeper, then recurses into each direct subgroup at indentLevel + 1; enumerate is
     * called with recurse false so each thread appears once, under its own group.
     */
    public String listThreads(ThreadGroup group, int indentLevel) {
        StringBuffer buff = new StringBuffer();

        buff.append(indent(indentLevel));
        buff.append("ThreadGroup: " + group.getName());

        // The array is sized from an estimate, and enumerate may fill fewer slots if threads ended
        // meanwhile, so the loop stops at the first null slot.
        Thread[] threads = new Thread[group.activeCount()];
        group.enumerate(threads, false);

        for (int i = 0; i < threads.length && threads[i] != null; i++) {
            buff.append(indent(indentLevel + 1));
            buff.append("Thread: " + threads[i].getName());
        }

        ThreadGroup[] groups = new ThreadGroup[group.activeGroupCount()];
        group.enumerate(groups, false);
        for (int i = 0; i < groups.length && groups[i] != null; i++) {
            buff.append(listThreads(groups[i], indentLevel + 1));
        }

        return buff.toString();
    }

    public List findResource(String name) throws IOException {
        return Collections.list(getClassLoader().getResources(name));
    }

    /**
     * Finds Thread.getAllStackTraces by reflection and invokes it; the target argument is ignored
     * because the method is static. If the method is absent or throws, an empty map is returned so
     * the HTML view renders an empty table, while IllegalAccessException goes to the caller.
     */
    public Map allStackTraces() throws IllegalAccessException {
        Map trace = null;
        try {
            Method m = Thread.class.getMethod("getAllStackTraces");
            trace = (Map) m.invoke(Thread.class);
        } catch (NoSuchMethodException e) {
            trace = new HashMap();
        } catch (InvocationTargetException e) {
            trace = new HashMap();
        }

        return trace;
    }

    /**
     * One table row per thread: the thread's toString in a top-aligned cell, then its frames one
     * per line inside a pre block.
     */
    public String allStackTracesHTML() throws IllegalAccessException {
        Map trace = allStackTraces();
        Iterator iter = trace.entrySet().iterator();
        StringBuffer buf = new StringBuffer("<table>");
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Thread t = (Thread) entry.getKey();

            buf.append("<tr><td valign=\"top\">").append(t.toString()).append(
                    "</td>");
            buf.append("<td><pre>");
            StackTraceElement[] s = (StackTraceElement[]) entry.getValue();
            for (int i = 0; i < s.length; i++) {
                buf.append(s[i].toString()).append("\n");
            }

            buf.append("</pre></td>");
            buf.append("</tr>");
        }
        buf.append("</table>");
        return buf.toString();
    }

    /**
     * Loads the named class through the context class loader and reports where its code came from;
     * an unknown name raises ClassNotFoundException.
     */
    public URL classCodeSource(String name) throws ClassNotFoundException {
        Class clazz = getClassLoader().loadClass(name);
        return clazz.getProtectionDomain().getCodeSource().getLocation();
    }

    /**
     * Returns indentLevel tab characters; zero or a negative level gives an empty string.
     */
    private String indent(int indentLevel) {
        StringBuffer buff = new StringBuffer();

        for (int i = 0; i < indentLevel; i++) {
            buff.append("\t");
        }

        return buff.toString();
    }
}
