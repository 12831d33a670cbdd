package com.dorvavia.pear.management.impl;

import com.dorvavia.pear.config.ConfigRead;

import java.net.MalformedURLException;

import javax.management.Attribute;
import javax.management.ObjectName;

import mx4j.tools.adaptor.http.HttpAdaptor;
import mx4j.tools.adaptor.http.XSLTProcessor;

public class Mx4jManagementGui extends ManagementGui
{
    public Mx4jManagementGui(ConfigRead config) throws MalformedURLException
    {
        super(config);
    }
    
    public void start() throws Exception
    {
        super.start();
        registerAdaptor();
    }
    
    private void registerAdaptor() throws Exception
    {
        HttpAdaptor adapter = new HttpAdaptor();
        ObjectName name = new ObjectName("Server:name=HttpAdaptor");
        server.registerMBean(adapter, name);
        
        adapter.setPort(webPort);
        adapter.setHost(webHost);
        
            
        XSLTProcessor p = new XSLTProcessor();
        ObjectName processorName = new ObjectName("Server:name=XSLTProcessor");
        server.registerMBean(p, processorName);
        server.setAttribute(name, new Attribute("ProcessorName", processorName));

        adapter.start();
    }
}
