/*
 * Holds one application's config and a registry of named modules, and resolves module names and
 * config ids for the code that runs inside it. The config constructor fills two maps from the
 * ref.dorvavia.config section: one from name to module and one from name to ContentId. getModule
 * looks a name up in the module map; when the entry is a ContentId, it builds a new object from
 * that id's config content. Config lookups go through ApplicationFactory.getProvider and are
 * wrapped as a ConfigReadImpl. start adds views of the CM client under fixed names when a
 * "CmClient" module exists, then looks up the MBean server. processObjects gives every object it
 * is passed to every ObjectProcessor found among them.
 */
package com.dorvavia.pear;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.CmClientProvider;
import com.dorvavia.cm.client.ContentProvider;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.UncachedContentRepositoryProvider;
import com.dorvavia.cm.client.impl.FilesContentId;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.pear.config.impl.ConfigReadImpl;
import com.dorvavia.pear.impl.DorvaviaMBeanServer;
import com.dorvavia.pear.impl.DorvaviaMBeanServerPlain;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.jsp.UserFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The Application class represents a single application, such as the content
 * server, the search engine, or an instance of a user-defined application.
 *
 */
@PublicApi
public class Application {
    public final static String CLASS = Application.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * If "installRoot" is set in the config, it will be used as the install
     * root.
     */
    public static final String COMMON_INSTALL_ROOT = "installRoot";

    private ApplicationFactory factory;
    private ConfigRead config;
    /**
     * Values are either live modules or ContentIds; getModule turns a ContentId into an object on
     * each call. getModuleNames returns this map's live key set.
     */
    private Map<String, Object> moduleMap = new HashMap<String, Object>();
    /**
     * Consulted by getConfig(String) before it falls back to using the name itself as a
     * FilesContentId.
     */
    private Map<String, ContentId> objectNameToId; // named server objects
    /**
     * Grows with each processObjects call and is never cleared, so processors found in earlier
     * calls also run on the objects of later calls.
     */
    private List<ObjectProcessor> objectProcessors = new ArrayList<ObjectProcessor>();
    protected DorvaviaMBeanServerPlain mbeanServer;

    public Application() {
        // Leaves config and factory null. getName, toString, hasRMIRegistry and getInstallRoot
        // need them set before use.
        objectNameToId = new HashMap<String, ContentId>();
    }

    /**
     * Each modules[i] is registered under names[i]. Its config id comes from the
     * ref.dorvavia.config entry of that name, so names must be at least as long as modules.
     */
    public Application(ConfigRead config, Object[] modules, String[] names) {
        this();

        this.config = config;

        ConfigRead refs = config.getSubConfig("ref.dorvavia.config");

        // If names repeats a name, the later module and id overwrite the earlier ones. Example:
        // when names[0] is "CmClient" and refs maps "CmClient" to v, modules[0] is stored under
        // "CmClient" with the id FilesContentId(v).
        for (int i = 0; i < modules.length; i++) {
            String typeName = names[i];
            String instanceName = refs.getString(typeName);
            ContentId objId = new FilesContentId(instanceName);

            moduleMap.put(typeName, modules[i]);
            objectNameToId.put(typeName, objId);
        }
    }

    public void setFactory(ApplicationFactory factory) {
        this.factory = factory;
    }

    /**
     * Makes two passes. The first copies the entries and collects any values that are
     * ObjectProcessors; the second calls every processor on every copied object, including the
     * processors themselves. Keys must be ContentIds or the cast fails. Example: three entries
     * with one processor give three processObject calls.
     */
    public void processObjects(Map contentIdMap) {
        Map<Object, Object> objects = new HashMap<Object, Object>();

        Iterator iterator = contentIdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();

            ContentId objId = (ContentId) entry.getKey();
            Object obj = entry.getValue();

            objects.put(objId, obj);

            if (obj instanceof ObjectProcessor) {
                objectProcessors.add((ObjectProcessor) obj);
            }
        }

        Iterator processors = objectProcessors.iterator();
        while (processors.hasNext()) {
            ObjectProcessor processor = (ObjectProcessor) processors.next();

            iterator = objects.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();

                ContentId objId = (ContentId) entry.getKey();
                Object obj = entry.getValue();

                // Config is read again for each processor-object pair. If any config is absent, a
                // ConfigReadException ends the remaining calls.
                ConfigRead configRead = getConfig(objId);
                processor.processObject(obj, configRead);
            }
        }
    }

    /**
     * Get the name of this application.
     *
     * @return the name of this application.
     */
    public String getName() {
        return config.getString("name");
    }

    public ApplicationFactory getFactory() {
        return factory;
    }

    public ConfigRead getConfig() {
        return config;
    }

    public ConfigRead getConfig(String name) {
        ContentId objId = objectNameToId.get(name);

        // Names without a registered id are treated as config ids themselves.
        if (objId == null) {
            objId = new FilesContentId(name);
        }

        return getConfig(objId);
    }

    public Set getModuleNames() {
        return moduleMap.keySet();
    }

    public Object getModule(String name, Class moduleClass) {
        Object module = getModule(name);

        // The type check runs after ContentId resolution, so it tests the created object and not
        // the stored id.
        if (!moduleClass.isInstance(module)) {
            throw new ConfigReadException("Module not instance of "
                                          + moduleClass.getName() + " (was " + module.getClass().getName()
                                          + ")");
        }

        return module;
    }

    public Object getModule(String name) {
        Object module = getModuleByName(name);

        if (module instanceof ContentId) {
            // Every call creates and returns a fresh object.
            module = createObject(module); // <- but not cached!!
        }

        return module;
    }

    protected String createModuleMissingErrorMessage(String name) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("No module with name '");
        buffer.append(name);
        buffer.append("' present in configuration. Available modules are:");

        // Modules are listed in HashMap iteration order, which has no fixed sequence.
        Iterator iterator = moduleMap.keySet().iterator();
        while (iterator.hasNext()) {
            buffer.append(' ');
            buffer.append(iterator.next());
        }

        return buffer.toString();
    }

    Object getModuleByName(String name) {
        Object module = getModuleByNameWithoutException(name);

        // A stored null value cannot be told apart from an absent name, and both throw.
        if (module == null) {
            throw new ConfigReadException(createModuleMissingErrorMessage(name));
        }

        return module;
    }

    Object getModuleByNameWithoutException(String name) {
        return moduleMap.get(name);
    }

    public File getInstallRoot() {
        File installRoot = null;
        // The installRoot config entry wins. Otherwise the factory supplies the default, so
        // setFactory must have been called.
        if (config.isSet(COMMON_INSTALL_ROOT)) {
            installRoot = new File(config.getString(COMMON_INSTALL_ROOT));
        } else {
            installRoot = factory.defaultInstallRoot();
        }
        return installRoot;
    }

    public ConfigRead getConfig(ContentId objId) {
        ContentRead content = getConfigContent(objId);

        // Reads the settings from the "config" section of the fetched content.
        return new ConfigReadImpl(content, "config");
    }

    protected ContentRead getConfigContent(ContentId objId) {
        try {
            ContentProvider provider = ApplicationFactory.getProvider();

            // A null provider, a null content and a CMException all reach the caller as a
            // ConfigReadException, which is unchecked.
            if (provider == null) {
                throw new ConfigReadException(
                    "Can't find config without a  content provider present");
            }

            ContentRead content = provider.getContent(objId);

            if (content == null) {
                throw new ConfigReadException("Can't find config for " + objId);
            }

            return content;
        } catch (CMException e) {
            throw new ConfigReadException("Exception when getting config for "
                                          + objId, e);
        }
    }

    public Object createObject(Object objId) {

        // Only ContentIds are accepted. A live module object passed here throws.
        if (objId instanceof ContentId) {
            ContentRead cfg = getConfigContent((ContentId) objId);

            return ApplicationFactory.createObject(cfg);
        } else {
            throw new ConfigReadException(
                "Application.createObject expected a ContentId but got: "
                + objId);
        }
    }

    public boolean hasRMIRegistry() {
        return config.hasSubConfig("RMIRegistry");
    }

    /**
     * Returns the registered MBean server of this application, or null if
     * none is available.
     */
    public DorvaviaMBeanServerPlain lookupMBeanServer() {
        DorvaviaMBeanServerPlain dorvaviaMBeanServer = null;

        try {
            // "MBeanServer" is preferred over "MBeanServerPlain". A ConfigReadException from a
            // wrong module type or failed creation is logged and results in null.
            if (hasMBeanServer()) {
                dorvaviaMBeanServer = (DorvaviaMBeanServer) getModule("MBeanServer",
                                                                      DorvaviaMBeanServer.class);

                logger.finer("Has MBeanServer");
            } else if (hasMBeanServerPlain()) {
                dorvaviaMBeanServer = (DorvaviaMBeanServerPlain) getModule("MBeanServerPlain",
                                                                           DorvaviaMBeanServerPlain.class);

                logger.finer("Has MBeanServerPlain");
            } else {
                logger.info("No MBeanServer in application " + getName()
                            + ", can not be managed");
            }
        } catch (ConfigReadException e) {
            /* couldn't find DorvaviaMBeanServer in config as symbolic name "MBeanServer" */
            logger.info("No MBeanServer, can not be managed: " + e);
        }

        return dorvaviaMBeanServer;
    }

    /**
     * returns true if this application has an DorvaviaMBeanServer registered.
     */
    public boolean hasMBeanServer() {
        // Tests presence without creating the module or throwing.
        return (getModuleByNameWithoutException("MBeanServer") != null);
    }

    /**
     * returns true if this application has an DorvaviaMBeanServerPlain registered.
     */
    public boolean hasMBeanServerPlain() {
        return (getModuleByNameWithoutException("MBeanServerPlain") != null);
    }

    public String toString() {
        // Calls getName, so it fails when config was never set.
        return getName() + "@" + getClass().getName();
    }

    //use this method to create and assign various interfaces to the cmClient
    //this is only done if the factory SET the CMClient
    public void start() throws Exception {
        // The "CmClient" module must also implement UncachedContentRepositoryProvider and
        // UserFactoryProvider, or the casts below fail after some entries have already been added.
        CmClientProvider cmClientProvider = (CmClientProvider) moduleMap
                                            .get("CmClient");
        if (cmClientProvider != null) {
            CmClient cmClient = cmClientProvider.getCmClient();

            moduleMap.put("PolicyCMServer", cmClient.getPolicyCMServer());

            moduleMap.put("ClientCMServer", cmClient.getCMServer());
            // "CMServer" and "ClientCMServer" hold the same object, as do "CachingCMServer" and
            // "TimingContentRepository".
            moduleMap.put("CMServer", cmClient.getCMServer());
            moduleMap.put("CachingCMServer", cmClient.getContentRepository());
            moduleMap.put("TimingContentRepository", cmClient
                          .getContentRepository());

            moduleMap.put("EJBContentRepository", ((UncachedContentRepositoryProvider) cmClientProvider)
                          .getUncachedContentRepository());

            moduleMap.put("UserServer", cmClient.getUserServer());
            moduleMap.put("UserFactory", ((UserFactoryProvider) cmClientProvider)
                          .getUserFactory());

        }
        // Uses an identity comparison. Only the factory's current application looks up and keeps
        // an MBean server.
        if (ApplicationFactory.getApplication() == this) {
            mbeanServer = lookupMBeanServer();
        }
    }

    /**
     * Has nothing to release. Stopping goes through the factory.
     */
    public void stop() throws Exception {
    }

    /**
     * Replaces any module already registered under the name.
     */
    protected void addModule(String name, Object module) {
        moduleMap.put(name, module);
    }
}
