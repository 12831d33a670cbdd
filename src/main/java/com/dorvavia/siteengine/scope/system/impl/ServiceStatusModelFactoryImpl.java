package com.dorvavia.siteengine.scope.system.impl;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.scope.system.ServiceStatus;

import java.util.HashMap;
import java.util.Map;

public class ServiceStatusModelFactoryImpl implements
        ServiceStatusModelFactory {

    private ServiceStatusFactory serviceStatusFactory;

    public ServiceStatusModelFactoryImpl(ServiceStatusFactory serviceStatusFactory) {
        this.serviceStatusFactory = serviceStatusFactory;
    }

    /**
     * Creates a model of ServiceStatus for a controllercontext.
     * 
     * The model has keys of all modules (using application component module name),
     * and also the full compound name of each application component (whic is more specific)
     */
    public Map<String, ServiceStatus> createServiceStatusModel(ControllerContext con) {
        Map<String, ServiceStatus> model = new HashMap<String, ServiceStatus>();

        Application application = con.getApplication();
        
        ApplicationComponent[] applicationComponents = application.getApplicationComponents();
        
        for (ApplicationComponent component : applicationComponents) {  
            String moduleName = component.getModuleName();
            
            if (!model.containsKey(moduleName)) {
                model.put(moduleName, serviceStatusFactory.createServiceStatus(component));
            }
            
            model.put(component.getCompoundName(), serviceStatusFactory.createServiceStatus(component));
        }

        return model;
    }

}
