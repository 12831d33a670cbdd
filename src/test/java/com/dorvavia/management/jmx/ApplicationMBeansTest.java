/*
 * Initializes a StandardApplication holding one EchoComponent, with a JMX registry on the platform
 * MBean server, and checks the MBeans it registers. It then opens an RMI JMX connector to that
 * server and drives the control MBean through a typed proxy, as a remote client would. The checks
 * show the application's connection status and the component's status changing apart, and that
 * destroy unregisters every MBean under the application's name.
 */
package com.dorvavia.management.jmx;

import com.dorvavia.application.StandardApplication;
import com.dorvavia.application.StandardApplicationLifecycleTest.EchoComponent;
import com.dorvavia.application.management.StandardApplicationServiceControlMBean;
import com.dorvavia.management.ServiceControl;

import java.lang.management.ManagementFactory;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import junit.framework.TestCase;

/**
 * An application's MBeans in the platform MBean server, driven by a JMX client.
 */
public class ApplicationMBeansTest extends TestCase
{
    public void testControlOverJmx() throws Exception
    {
        MBeanServer platform = ManagementFactory.getPlatformMBeanServer();
        StandardApplication app = new StandardApplication("jmxapp");
        EchoComponent echo = new EchoComponent();
        app.addApplicationComponent(echo);
        // Set before init; right after init five names match the application's pattern.
        app.setManagedBeanRegistry(new JMXManagedBeanRegistry(platform));
        app.init();
        // The trailing wildcard matches any further key properties after application=jmxapp.
        ObjectName pattern = new ObjectName("com.dorvavia:application=jmxapp,*");
        assertEquals(5, platform.queryNames(pattern, null).size());

        // No port is given, so the connector picks one; getAddress below returns the real URL.
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
            new JMXServiceURL("service:jmx:rmi://localhost"), null, platform);
        server.start();
        JMXConnector client = JMXConnectorFactory.connect(server.getAddress());
        try {
            MBeanServerConnection conn = client.getMBeanServerConnection();
            // Takes the first match; the wildcard covers key properties beyond name and
            // detailLevel.
            ObjectName name = conn.queryNames(new ObjectName("com.dorvavia:application=jmxapp,name=Control,detailLevel=SUMMARY,*"), null).iterator().next();
            // The proxy turns each interface call into a remote attribute or operation call over
            // the connection.
            StandardApplicationServiceControlMBean control = JMX.newMBeanProxy(conn, name, StandardApplicationServiceControlMBean.class);
            // the component serves without a connection, so the two parts change apart
            assertEquals(ServiceControl.SERVING, control.disconnect());
            assertEquals(ServiceControl.SERVING, echo.getStatusCode());
            assertEquals(ServiceControl.ON_STATUS, control.connect());
            // After connect, realizing the status brings the component to ON_STATUS as well.
            assertEquals(ServiceControl.ON_STATUS, control.realizeStatus());
            assertEquals(ServiceControl.ON_STATUS, echo.getStatusCode());
        } finally {
            // The client closes before its server stops, and the application is destroyed last so
            // its MBeans are still there while the proxy is in use.
            client.close();
            server.stop();
            app.destroy();
        }
        // The platform server is shared by the whole JVM, so this checks that destroy left nothing
        // under the pattern.
        assertEquals(0, platform.queryNames(pattern, null).size());
    }
}
