/*
 * Creates policies whose classes may need constructor arguments. The instantiator first tries the
 * no-argument constructor; if that fails, it takes the class's single public constructor and fills
 * each parameter from the Application: the application itself, a CmClient's user server, the
 * preferred component, or the first matching component. The chosen constructor and its resolved
 * arguments are cached per class name in a synchronized map, and getManagedBeans exposes that
 * map's statistics. Failures surface as InstantiationException, which the base PolicyFactory logs
 * and rethrows as a runtime error.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.impl.PolicyInstantiator;
import com.dorvavia.common.collections.CollectionStatistics;
import com.dorvavia.common.collections.StatisticsMapWrapper;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.user.server.UserServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PolicyFactoryDependencyInjecting extends PolicyFactory
{
    /**
     * Holds a constructor with argument values resolved once. The same args array is handed back
     * on every call, so all instances of a class receive the same component objects.
     */
    public static class ArgedConstructor
    {
        final private Constructor<?> constructor;
        final private Object[] args;

        public ArgedConstructor(Constructor<?> constructor, Object[] args)
        {
            this.constructor = constructor;
            this.args = args;
        }

        public Constructor<?> getConstructor()
        {
            return constructor;
        }

        public Object[] getArgs()
        {
            return args;
        }
    }

    public PolicyFactoryDependencyInjecting(Application application) {
        super(new DependencyInjectionPolicyInstantiator(application));
    }

    /**
     * The base method is package-private; this override only widens it to protected and returns
     * the parent's result unchanged.
     */
    @Override
    protected Object createPolicyInstance(String policyName, String policyClassName,
            InputTemplate inputTemplate) throws CMException
    {
        Object policy = super.createPolicyInstance(policyName, policyClassName, inputTemplate);

        return policy;
    }

    public static class DependencyInjectionPolicyInstantiator implements
            PolicyInstantiator {
        
        private final Application application;
        private final Map<String, ArgedConstructor> cache;
        private final CollectionStatistics statistics;

        public DependencyInjectionPolicyInstantiator(Application application) {
            this.application = application;
            Map<String, ArgedConstructor> map = new HashMap<String, PolicyFactoryDependencyInjecting.ArgedConstructor>();
            StatisticsMapWrapper<String, ArgedConstructor> statisticsMapWrapper = new StatisticsMapWrapper<String, PolicyFactoryDependencyInjecting.ArgedConstructor>(map);
            // The statistics wrapper sits inside the synchronized map, so every cache access is
            // serialized and also passes through the wrapper the statistics come from.
            cache = Collections.synchronizedMap(statisticsMapWrapper);
            statistics = statisticsMapWrapper.getStatistics();
        }

        public Object createInstance(String policyClassName)
                throws InstantiationException, IllegalAccessException,
                ClassNotFoundException {

            Class<?> policyClass = Class.forName(policyClassName, true,
                    Thread.currentThread().getContextClassLoader());
            
            try
            {
                // A usable no-argument constructor wins. Its InstantiationException or
                // IllegalAccessException is swallowed so that constructor injection is tried next.
                return policyClass.newInstance();
            }
            catch (InstantiationException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            
            // Try to get one of available public constructors.
            ArgedConstructor argedConstructor = cache.get(policyClassName);
            
            if (null == argedConstructor)
            {
                Constructor<?> constructors[] = policyClass.getConstructors();

                // getConstructors returns only public constructors. A class with none, or with two
                // such as (Application) and (UserServer), is rejected here.
                if (constructors.length != 1)
                {
                    throw new InstantiationException("The policy " 
                        + policyClassName + " shoule have exactly one constructor, can not instansiate.");
                }
                
                Constructor<?> constructor = constructors[0];

                Class<?>[] paramTypes = constructor.getParameterTypes();

                Object[] args = new Object[paramTypes.length];

                ApplicationComponent[] applicationComponents = application
                        .getApplicationComponents();

                // A parameter with no match gets null, and the constructor is still called with
                // it.
                for (int i = 0; i < args.length; i++)
                {
                    args[i] = getConstructorArg(paramTypes[i],
                            applicationComponents, application);
                }
                
                argedConstructor = new ArgedConstructor(constructor, args);
                // The entry is stored only after every argument has resolved, so an exception
                // while resolving leaves nothing cached and the next call retries.
                cache.put(policyClassName, argedConstructor);
            }
            
            try
            {
                return argedConstructor.getConstructor().newInstance(argedConstructor.getArgs());
            }
            catch (InvocationTargetException ite)
            {
                // Exceptions thrown by the policy constructor are rewrapped as
                // InstantiationException with the original as cause, so the base factory reports
                // them as "could not be instantiated".
                throw (InstantiationException) new InstantiationException(
                        "Could not instaniate policy " +
                            policyClassName + " This is probably a bug.").initCause(ite);
            }
            
        }

        private Object getConstructorArg(Class<?> paramType,
                ApplicationComponent[] applicationComponents,
                Application application) throws IllegalAccessException,
                InstantiationException
        {
            // isAssignableFrom matches Application and any supertype of it, so a parameter
            // declared as Object also receives the application.
            if (paramType.isAssignableFrom(Application.class))
            {
                return application;
            }

            // Only the first CmClient in component order supplies the user server; with no
            // CmClient, the lookup falls through to the general rules below.
            if (paramType.isAssignableFrom(UserServer.class))
            {
                for (ApplicationComponent ac : applicationComponents)
                {
                    if (ac instanceof CmClient) {
                        return ((CmClient) ac).getUserServer();
                    }
                }
            }

            // try the application's preferred application component first

            Object preferred = null;

            try
            {
                // An IllegalApplicationStateException from this lookup is treated the same as
                // having no preferred component.
                preferred = application.getPreferredApplicationComponent(paramType);

                if (preferred != null)
                {
                    return preferred;
                }
            }
            catch (IllegalApplicationStateException e)
            {
            }

            // no preferred? look in all application components

            for (int j = 0; j < applicationComponents.length; j++)
            {
                // Components are checked in array order, and the first whose runtime class fits
                // the parameter is used.
                if (paramType.isAssignableFrom(applicationComponents[j].getClass()))
                {
                    return applicationComponents[j];
                }
            }

            return null;
        }
    }

    public DescriptiveManagedBean[] getManagedBeans() {
        DescriptiveManagedBean[] descriptiveManagedBeans = {
                new StandardDescriptiveManagedBean(
                        CollectionStatistics.class, getPolicyConstructorCache(),
                        DetailLevel.FINEST, "PolicyFactory", "PolicyConstructorCache")
        };
        
        return descriptiveManagedBeans;
    }

    private CollectionStatistics getPolicyConstructorCache() {
        // The cast holds only because the constructor installs a
        // DependencyInjectionPolicyInstantiator. The nested class's private field is reachable
        // here because Java allows access within the enclosing class.
        return ((DependencyInjectionPolicyInstantiator) getInstantiator()).statistics;
    }
}
