/*
 * Base for Mockito tests that builds mocks of application types with a few fixed stubbed answers.
 * Components, their controls and applications are created as mocks, and application mocks get a
 * name, a host name and a managed bean registry.
 */
package com.dorvavia.application;

import com.dorvavia.management.ManagedBeanRegistry;
import com.dorvavia.management.NullManagedBeanRegistry;
import com.dorvavia.management.ServiceControl;
import com.dorvavia.test.common.TestBaseMockito;

import java.util.logging.Level;

import org.mockito.Mock;
import org.mockito.Mockito;

public class MockBase extends TestBaseMockito {
    @Mock private ApplicationComponentControl serviceControl;
    
    public ServiceControl mockServiceControl() {
        ServiceControl sc = Mockito.mock(ServiceControl.class);
        return sc;
    }
    
    public ApplicationComponentControl mockApplicationComponentControl() {
        ApplicationComponentControl acc = Mockito.mock(ApplicationComponentControl.class);
        // A status code of 0 is stubbed; other methods keep Mockito's default answers.
        Mockito.when(acc.getStatusCode()).thenReturn(0);
        return acc;
    }
    
    public ApplicationComponent mockAc(String name, ApplicationComponentControl acc) {
        ApplicationComponent ac = Mockito.mock(ApplicationComponent.class);
        Mockito.when(ac.getCompoundName()).thenReturn(name);
        // The service control returned is the class's @Mock field serviceControl.
        Mockito.when(ac.getServiceControl()).thenReturn(serviceControl);
        return ac;
    }
    
    public Application mockApp(String name) {
        // Defaults to a NullManagedBeanRegistry at Level.OFF.
        return mockApp(name, new NullManagedBeanRegistry(Level.OFF));
    }

    public Application mockApp(String name, ManagedBeanRegistry registry) {
        Application app = Mockito.mock(Application.class);
        Mockito.when(app.getName()).thenReturn(name);
        // Every mocked application reports the host name "foo.example".
        Mockito.when(app.getHostname()).thenReturn(new Hostname("foo.example"));
        Mockito.when(app.getManagedBeanRegistry()).thenReturn(registry); 
        
        return app;
    }

}
