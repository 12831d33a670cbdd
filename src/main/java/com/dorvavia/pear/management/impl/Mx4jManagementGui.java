/*
 * Supplies the web console through the MX4J HTTP adaptor. start registers an HttpAdaptor and an
 * XSLTProcessor in the server set by setMBeanServer, links the two and starts the adaptor, and
 * stop unregisters both. Both use fixed names, so a second start without a stop in between fails
 * because the first names are still registered.
 */
package com.dorvavia.pear.management.impl;

import com.dorvavia.pear.config.ConfigRead;

import java.net.MalformedURLException;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.ObjectName;

import mx4j.tools.adaptor.http.HttpAdaptor;
import mx4j.tools.adaptor.http.XSLTProcessor;

public class Mx4jManagementGui extends ManagementGui
{
    private HttpAdaptor adapter;

    public Mx4jManagementGui(ConfigRead config) throws MalformedURLException
    {
        super(config);
    }
    
    public void start() throws Exception
    {
        super.start();
        registerAdaptor();
    }
    
    /**
     * Frees both names, so a later start can register them again. Unregistering the adaptor also
     * stops it, which closes its socket and thread.
     */
    public void stop()
    {
        if (adapter != null)
        {
            try
            {
                server.unregisterMBean(new ObjectName("Server:name=HttpAdaptor"));
                server.unregisterMBean(new ObjectName("Server:name=XSLTProcessor"));
            } catch (JMException e)
            {
                throw new RuntimeException(e);
            }
            // Cleared so that a repeated stop skips the unregistering.
            adapter = null;
        }
        super.stop();
    }
    
    private void registerAdaptor() throws Exception
    {
        adapter = new HttpAdaptor();
        ObjectName name = new ObjectName("Server:name=HttpAdaptor");
        // Registered before port and host are set; these only need to be in place before the
        // adaptor is started at the end.
        server.registerMBean(adapter, name);
        
        adapter.setPort(webPort);
        adapter.setHost(webHost);
        
            
        XSLTProcessor p = new XSLTProcessor();
        ObjectName processorName = new ObjectName("Server:name=XSLTProcessor");
        server.registerMBean(p, processorName);
        // Set through the server by attribute name, pointing the adaptor at the processor
        // registered just above.
        server.setAttribute(name, new Attribute("ProcessorName", processorName));

        // Begins listening on the configured webHost and webPort.
        adapter.start();
    }
}
