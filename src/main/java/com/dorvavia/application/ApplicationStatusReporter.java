/*
 * Public facade for the application status reporter: every heartbeat, naming, settings and
 * lifecycle call is forwarded to one ApplicationStatusReporterInternal created in the constructor.
 * The public constructor fixes the module name "cm", the component name
 * "applicationStatusReporter" and an empty control description. Subclasses can choose other names
 * through the protected constructor. getServiceControl hands out that same internal object, so
 * control calls and facade calls act on shared state.
 */
package com.dorvavia.application;

import com.dorvavia.cm.client.ContentRepositoryClient;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Application component that reports the heartbeat of an application,
 * delegating all work to {@link ApplicationStatusReporterInternal}.
 */
@PublicApi
final public class ApplicationStatusReporter implements ApplicationComponent, NeedHeartbeat {
   /**
    * Holds all of the reporter's state; it is created once and never replaced.
    */
   private final ApplicationStatusReporterInternal _internal;

   public static final String DEFAULT_MODULE_NAME = "cm";

   public static final String DEFAULT_COMPONENT_NAME =
           "applicationStatusReporter";

   /**
    * Evaluates to "cm_applicationStatusReporter", the module_component form that getCompoundName
    * is expected to match when default names are used.
    */
   public static final String DEFAULT_COMPOUND_NAME = DEFAULT_MODULE_NAME + "_" +
           DEFAULT_COMPONENT_NAME;

   public ApplicationStatusReporter(ContentRepositoryClient repositoryClient) {
       this(repositoryClient, DEFAULT_MODULE_NAME,
            DEFAULT_COMPONENT_NAME, "");
   }

   /**
    * Any IllegalArgumentException raised while constructing the internal object escapes from here,
    * and no facade exists afterwards.
    */
   protected ApplicationStatusReporter(
           ContentRepositoryClient repositoryClient, String moduleName,
           String componentName, String controlDescription)
           throws IllegalArgumentException {
       _internal = new ApplicationStatusReporterInternal(repositoryClient, moduleName, componentName,
                                       controlDescription);
   }

   public void heartbeat(long millisSinceStart) {
      _internal.heartbeat(millisSinceStart);
   }

   public String getModuleName() {
      return _internal.getModuleName();
   }

   public String getComponentName() {
      return _internal.getComponentName();
   }

   public String getCompoundName() {
      return _internal.getCompoundName();
   }

   public void readConnectionProperties(
           ConnectionProperties connectionProperties)
           throws IllegalApplicationStateException,
           ConnectionPropertiesConfigurationException {
       _internal.readConnectionProperties(connectionProperties);
   }

   public void setApplicationStatusReporterSettings(ApplicationStatusReporterSettings settings)
           throws IllegalArgumentException, IllegalApplicationStateException {
      _internal.setApplicationStatusReporterSettings(settings);
   }

   public ApplicationStatusReporterSettings getApplicationStatusReporterSettings() {
       return _internal.getApplicationStatusReporterSettings();
   }

   public boolean init(Application application) throws IllegalArgumentException, InitFailedException {
      return _internal.init(application);
   }

   public boolean destroy() {
      return _internal.destroy();
   }

   /**
    * Returns the delegate itself, not a copy, so changes made through the control are visible to
    * the facade.
    */
   public ApplicationComponentControl getServiceControl() {
       return _internal;
   }
}
