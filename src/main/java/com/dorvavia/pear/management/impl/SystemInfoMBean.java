/*
 * Management interface for SystemInfo, which answers every call declared here. Under the standard
 * MBean naming rule the getters appear as read-only attributes and the other methods as
 * operations, added to whatever DorvaviaMBean declares.
 */
package com.dorvavia.pear.management.impl;

import com.dorvavia.pear.management.DorvaviaMBean;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface SystemInfoMBean extends DorvaviaMBean {
    public InetAddress getLocalHost() throws UnknownHostException;

    public String getJVMInfo();

    public String getJavaInfo();

    public String getOsInfo();

    /**
     * Memory figures are whole megabytes, truncated.
     */
    public Long getMaxMemory();

    public Long getFreeMemory();

    public Long getTotalMemory();

    public URL getCodeSourceLocation();

    public ClassLoader getClassLoader();

    public Properties getSystemProperties();

    public Integer getThreadsActiveCount();

    public String listThreadsHTML();

    public String listThreads(ThreadGroup group, int indentLevel);

    public List findResource(String name) throws IOException;

    public Map allStackTraces() throws IllegalAccessException;

    public String allStackTracesHTML() throws IllegalAccessException;

    public URL classCodeSource(String name) throws ClassNotFoundException;

}
