/*
 * Names, looks up, binds, unbinds and lists remote objects in one RMI registry, and exposes its
 * host, port and RmiEnvironment.
 */
package com.dorvavia.pear;

import com.dorvavia.cm.search.index.RmiEnvironment;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.rmi.Remote;
import java.util.List;

/**
 * A mild abstraction over an RMI Registry.
 */
@PublicApi
public interface RMIRegistry
{
    public String getRegistryURL(String name);

    public String getHost();

    public int getPort();
    
    public Remote lookup(String name);

    public void bind(String name, Remote obj);

    public void unbind(String name);

    public String[] list();

    public List listAsList();

    public RmiEnvironment getRmiEnvironment();
}
