package com.dorvavia.pear;

import com.dorvavia.pear.management.MBean;

import java.util.List;

/**
 * The MBean interface of an RMI Registry wrapper.
 */
public interface SUNRMIRegistryMBean extends MBean 
{
    /**
     * This management view exposes queries and unbind, but not lookup or bind.
     */
    public String getRegistryURL(String name);

    public String getHost();

    public int getPort();

    public void unbind(String name);

    public String[] list();

    public List listAsList();

}
