/*
 * Serves an application with an EchoComponent over a JMX RMI connector backed by its own
 * MBeanServer. It then runs ManagementOperationsCenter.main with "node1=" and the connector's
 * address. The test polls the first found MBean server until the application's summary Control
 * MBean shows up there. It reads status and invokes stopServing and startServing through that
 * MBean, and checks that the echo component's own status follows. It also checks that
 * component-level Control, DelegateStatus and the center's own MBeans are present. The connector
 * is stopped and the application destroyed even when an assertion fails.
 */
package com.dorvavia.service.management.jmx;

import com.dorvavia.application.StandardApplication;
import com.dorvavia.application.StandardApplicationLifecycleTest.EchoComponent;
import com.dorvavia.management.ServiceControl;
import com.dorvavia.management.jmx.JMXManagedBeanRegistry;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import junit.framework.TestCase;

/**
 * ManagementOperationsCenter main delegates the MBeans of an application served over JMX
 * on this machine, and control operations reach the application through it.
 */
public class ManagementOperationsCenterTest extends TestCase
{
    public void testMainDelegatesRemoteApplication() throws Exception
    {
        // Makes sure the platform server exists. The test then takes the first server found by
        // MBeanServerFactory as the one the center uses.
        ManagementFactory.getPlatformMBeanServer();
        MBeanServer center = MBeanServerFactory.findMBeanServer(null).get(0);

        // A separate server, so the application's MBeans reach the center only through the
        // connector.
        MBeanServer remote = MBeanServerFactory.newMBeanServer();
        StandardApplication app = new StandardApplication("mocapp");
        EchoComponent echo = new EchoComponent();
        app.addApplicationComponent(echo);
        app.setManagedBeanRegistry(new JMXManagedBeanRegistry(remote));
        app.init();
        // No port is given, so the connector picks one; getAddress after start gives the full
        // address passed to main.
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
            new JMXServiceURL("service:jmx:rmi://localhost"), null, remote);
        server.start();
        // The old value is saved so the finally block can clear the property if it had no value
        // before the test.
        String naming = System.getProperty("java.naming.factory.url.pkgs");
        try {
            ManagementOperationsCenter.main(new String[] {"node1=" + server.getAddress()});

            ObjectName query = new ObjectName("com.dorvavia:application=mocapp,name=Control,detailLevel=SUMMARY,*");
            Set<ObjectName> names = center.queryNames(query, null);
            // The delegated name may appear after main returns, so the test waits up to 100 × 50
            // ms = 5 s.
            for (int i = 0; names.isEmpty() && i < 100; i++) {
                Thread.sleep(50);
                names = center.queryNames(query, null);
            }
            assertEquals(1, names.size());
            ObjectName control = names.iterator().next();

            assertEquals(ServiceControl.ON_STATUS, center.getAttribute(control, "StatusCode"));
            // stopServing returns CONNECTED through the delegate, and the echo component itself
            // must then report CONNECTED.
            assertEquals(ServiceControl.CONNECTED, center.invoke(control, "stopServing", null, null));
            assertEquals(ServiceControl.CONNECTED, echo.getStatusCode());
            assertEquals(ServiceControl.ON_STATUS, center.invoke(control, "startServing", null, null));
            assertEquals(ServiceControl.ON_STATUS, echo.getStatusCode());
            // Component-level Control MBeans are delegated as well as the application's summary
            // one.
            ObjectName component = new ObjectName("com.dorvavia:application=mocapp,module=echo,component=server,name=Control,*");
            assertEquals(ServiceControl.ON_STATUS, center.getAttribute(center.queryNames(component, null).iterator().next(), "StatusCode"));
            assertEquals(1, center.queryNames(new ObjectName("com.dorvavia:application=mocapp,name=DelegateStatus,*"), null).size());
            assertFalse(center.queryNames(new ObjectName("com.dorvavia:application=ManagementOperationsCenter,*"), null).isEmpty());
        } finally {
            if (naming == null) {
                System.clearProperty("java.naming.factory.url.pkgs");
            }
            // The connector is stopped before the application is destroyed.
            server.stop();
            app.destroy();
        }
    }
}
