package com.dorvavia.application.config;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.config.model.ModelConfig;
import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.InputStream;
import java.util.logging.Logger;

/**
 * This class can load configuration files for application components. It is
 * used through the following example:<pre>
 * Application app = new StandardApplication("test");<br/>
 * MyApp c = new MyApp();<br/>
 * app.addApplicationComponent(c);<br/>
 * <br/>
 * config = new ResourceConfig("config");<br/>
 * config.apply(app);
 * </pre>
 *
 * The XML resource for each component is expected to be named after the
 * component's compound name plus the suffix .xml, and is looked up under the
 * base resource path (in the example "config").
 *
 * If the resource to be read is in a different path than the default,
 * use {@link #apply(ApplicationComponent, String)}.
 *
 * The actual resource file looks like:<pre>
 * &lt;beans&gt;<br/>
 *     &lt;bean name="filesystem"&gt;<br/>
 *         &lt;property name="baseFile"&gt;CONTENT&lt;/property&gt;<br/>
 *     &lt;/bean&gt;<br/>
 * &lt;/beans&gt;<br/>
 * </pre>
 *
 * More information about XML configuration can be found in {@link ModelConfig}.
 */
@PublicApi
public class ResourceConfig {
    private static final Logger LOG = LogUtil.getLog();

    String _resourcePath;

    ModelConfig config;

    /**
     * @param resourcePath The base resource path for all the configuration
     *          resources this ResourceConfig instance is to apply to components.
     */
    public ResourceConfig(String resourcePath) {
        // A null base counts as empty. One leading and one trailing slash are removed so
        // getResourcePath joins with exactly one "/". For example "/config/" becomes "config",
        // giving "config/test_client.xml".
        _resourcePath = resourcePath == null ? "" : resourcePath;
        if (_resourcePath.startsWith("/")) {
            _resourcePath = _resourcePath.substring(1);
        }
        if  (_resourcePath.endsWith("/")) {
            _resourcePath = _resourcePath.substring(0,
                    _resourcePath.length() - 1);
        }
        config = new ModelConfig();
    }

    /**
     * Applies all the available resources in this base to all
     * {@link ApplicationComponent} in the {@link Application}. The name of the
     * resource is expected to equal the component's compound name.
     * Components without a resource are skipped.
     *
     * @param application The application with the components to be configured.
     * Null is ok, will return without error.
     */
    public void apply(Application application) throws ConfigurationRuntimeException,
            IllegalApplicationStateException {
        // A null application returns before anything is logged.
        if (null == application) {
            return;
        }
        LOG.config("Applying config xml from base  '" + _resourcePath + "' " +
                "to ApplicationComponents in '" + application + "'.");

        ApplicationComponent[] applicationComponents =
            application.getApplicationComponents();

        // Missing resources are only logged here, so components without a file are skipped. A
        // resource that is found but fails still throws.
        for (int i = 0; i < applicationComponents.length; i++) {
            apply(applicationComponents[i], getResourcePath(applicationComponents[i]), false);
        }
    }

    /**
     * Apply a configuration to a component. The resource used will be
     * from the path treating the base as a directory and the resource
     * name as a file under this directory. The filename will have the format
     * of the component's compound name.
     */
    public void apply(ApplicationComponent applicationComponent)
    throws ConfigurationRuntimeException, IllegalApplicationStateException {
        // Unlike apply(Application), this throws when the component's resource is missing.
        apply(applicationComponent, getResourcePath(applicationComponent));
    }

    /**
     * Apply a configuration to a component. The resource used will be
     * from the resourcePath given parameter. The application component
     * passed in will be the root element for all bean operations. 
     *
     * A null component is ok, will return without error
     */
    public void apply(ApplicationComponent applicationComponent,
            String resource) throws ConfigurationRuntimeException,
            IllegalApplicationStateException {
        apply(applicationComponent, resource, true);
    }

    /**
     * With an empty base this yields "/test_client.xml". The leading slash is removed again at
     * lookup.
     */
    private String getResourcePath(ApplicationComponent applicationComponent) {
        return _resourcePath + "/" + applicationComponent.getCompoundName() +
                ".xml";
    }

    /**
     * The lookup order is the context class loader, then the locator's class loader, then the
     * locator class itself. A null name returns null.
     */
    InputStream getResourceAsStream(Class<?> resourceLocator, String name) {
        if (name == null) {
            return null;
        }

        // ClassLoader names have no leading slash. For example "/config/a.xml" is looked up as
        // "config/a.xml".
        String relative = name.startsWith("/") ? name.substring(1) : name;

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        InputStream stream = classLoader.getResourceAsStream(relative);

        if (stream == null && resourceLocator != null) {
            stream = resourceLocator.getClassLoader().getResourceAsStream(relative);
        }

        if (stream == null && resourceLocator != null) {
            // The original name is used here, so a name without a leading slash resolves relative
            // to the locator's package.
            stream = resourceLocator.getResourceAsStream(name);
        }

        return stream;
    }

    private void apply(ApplicationComponent applicationComponent,
            String resource, boolean throwExceptionOnMissingResource)
            throws ConfigurationRuntimeException,
            IllegalApplicationStateException {

        LOG.config("Applying config xml in resource '" + resource + "' " +
                "on '" + applicationComponent + "'.");

        // The component is logged before this check, so a null component still produces a log
        // line.
        if (null == applicationComponent) {
            return;
        }

        InputStream is = getResourceAsStream(getClass(), resource);
        if (is == null) {
            String message = String.format("Could not get resource '%s', apply on ApplicationComponent '%s' is not possible",
                    resource,
                    applicationComponent);
            // Public single-component calls pass true; apply(Application) passes false.
            if(throwExceptionOnMissingResource) {
                throw new ConfigurationRuntimeException(message);
                
            } else {
                LOG.config(message);
                return;                
            }
            
        }
        // Only ConfigurationRuntimeException is wrapped with the resource and compound name; other
        // exceptions propagate as they are. The stream is closed on every path.
        try {
            config.apply(is, applicationComponent);
        } catch (ConfigurationRuntimeException e) {
            String message = String.format("Failed to apply resource '%s' on " +
                    "ApplicationComponent '%s'", resource, applicationComponent.getCompoundName());
            throw new ConfigurationRuntimeException(message, e);
        } finally {
            StreamUtil.close(is);
        }
    }

}
