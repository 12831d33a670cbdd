/*
 * Runs a module-configuration step as an Ant task: it loads module type templates from a defaults
 * directory and an optional custom directory, rebuilds the module instances recorded in the config
 * directory, then configures them either automatically or by prompting the user. Afterwards it
 * publishes the results as Ant project properties. execute drives the order: preExecute must
 * register every template before the stored instances are rebuilt, because building an instance
 * looks up its type's template. All steps share five maps: templates keyed by type name, instance
 * lists keyed by type, instances keyed by content id, open config contents keyed by name, and J2EE
 * module sets keyed by module kind. Each instance's settings live in a "<name>.properties" file in
 * the config directory, which later runs read back.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentProvider;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.impl.FilesContent;
import com.dorvavia.cm.client.impl.FilesContentId;
import com.dorvavia.cm.client.impl.FilesContentProvider;
import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.input.InputRequest;

/**
 * Extends Ant's Task, so the inherited project field decides where I/O goes. With a project,
 * println logs through the task and prompts go through the project's input handler. Without one,
 * the stdout and stdin wrappers below are used.
 */
public class ConfigHandler extends Task {
    /**
     * Serves as the logger name and as the source-class argument of every logp call.
     */
    private static final String CLASS = ConfigHandler.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * DETAIL_ADVANCED matches the detailLevel == 0 checks in newModuleInstance and
     * chooseModuleInstance, where the user picks subtypes and instances. With any other level, the
     * first subtype is taken automatically, an existing first instance is kept, and an unsharable
     * first instance leads to a new one.
     */
    public static final int DETAIL_ADVANCED = 0;
    public static final int DETAIL_BASIC = 1;

    /**
     * Content group names: TYPES_GROUP is read in getDefaultConfig, INSTANCES_GROUP in
     * getConfigInstances and its "ref.instances." property prefix, and INJECT_GROUP in the inject
     * step of injectConfigInAnt.
     */
    public static final String TYPES_GROUP = "types";
    public static final String INSTANCES_GROUP = "instances";
    public static final String INJECT_GROUP = "inject";

    /**
     * Values that getJ2EEModuleType returns. They are the only keys of j2eeModules, so
     * addModuleInstance rejects any other kind.
     */
    public static final String J2EE_EJB = "ejb";
    public static final String J2EE_WEB = "web";
    public static final String J2EE_CLIENT = "java";

    /**
     * Module property names that are copied into Ant properties under the "config.pear.web."
     * prefix.
     */
    private static final String EXCLUDE_COMMONS_LOGGING = "excludeCommonsLogging";

    private static final String INCLUDE_COMMONS_BEANUTILS = "includeCommonsBeanUtils";

    /**
     * Read only by promptLine, and only when no Ant project is set.
     */
    protected BufferedReader stdin = new BufferedReader(
            new InputStreamReader(System.in));

    /**
     * Written by println and promptLine only when no Ant project is set; flushed after each write
     * so prompts appear before input is read.
     */
    protected PrintWriter stdout = new PrintWriter(new OutputStreamWriter(
            System.out));

    /**
     * Maps a type name to its template module, filled by addTemplate. Instances are clones of
     * these templates.
     */
    protected HashMap moduleTypes = new HashMap();

    /**
     * Maps a type name to the list of instances of that type and of its subtypes, since
     * addModuleInstance also files each instance under every ancestor type. getModuleInstances
     * adds an empty list for any type it is asked about.
     */
    protected HashMap moduleInstances = new HashMap();

    /**
     * Maps a ContentId to its live instance. createModuleInstance checks it first, so repeated
     * requests for one id return the same object.
     */
    protected HashMap instanceProvider = new HashMap();

    /**
     * Caches one Content per instance name, so each properties file is opened, and possibly
     * cleared, once per run.
     */
    protected HashMap configProvider = new HashMap();

    /**
     * Holds one set of instances for each J2EE module kind. injectConfigInAnt reads these sets to
     * build the module list properties.
     */
    protected HashMap j2eeModules = new HashMap();

    /**
     * Set when the user answers "<" in confirm, or when chooseModuleInstance returns null;
     * doInteractiveConfigure reads it to step back one type.
     */
    public boolean goBack;

    /**
     * When a project is set, execute defaults defaultsDir and configDir to "default" and "config"
     * under the project base dir. customDir gets no default.
     */
    protected File defaultsDir, configDir, customDir;

    protected boolean verbose, debug, readOnly, autoCreate, defaultInstances,
            isInteractive, clearOld;

    /**
     * Zero means advanced, matching DETAIL_ADVANCED; see the checks in newModuleInstance and
     * chooseModuleInstance.
     */
    protected int detailLevel;

    protected File javaHomeDir;

    /**
     * getPortPrefix resets this to null after reading it, which keeps isPort false.
     */
    protected String portPrefix;

    /**
     * customProvider stays null unless customDir exists when createDefaultsProvider runs;
     * getDefaultConfig checks it for null before use.
     */
    protected ContentProvider defaultsProvider, customProvider;

    /**
     * The defaults "ConfigTypes" content and, when the custom directory has one, its custom
     * counterpart, both read for their "types" group.
     */
    protected ContentRead typesContent, customTypesContent;

    /**
     * The "SiteInstances" config content. Each non-abstract instance is recorded there under its
     * type group, and createConfiguredInstances reads it back on the next run.
     */
    protected Content instancesContent;

    /**
     * Lazily built map from instance name to type name; see getConfigInstances.
     */
    protected HashMap configInstances;

    /**
     * Types whose "<type>.present" or "<package>.present" property is not true. Their stored
     * instances are omitted, and doAutoConfigure skips them.
     */
    protected HashSet absentTypes;

    /**
     * Printed by confirmConfig before an interactive run.
     */
    public static String[] welcome = {
            "Welcome to the Dorvavia configurator",
            "",
            "Defaults are shown in square brackets, type return to use default value.",
            "",
            "In order to get help on a parameter, just type \"?\"",
            "followed by return to get the associated help text.",
            "",
            "In order to go back in the configuration sequence, just type \"<\"",
            "followed by return.", "" };

    /**
     * Pre-creates the three J2EE sets so addModuleInstance can add to them without a null check
     * for known kinds.
     */
    public ConfigHandler() {
        j2eeModules.put(J2EE_EJB, new HashSet());
        j2eeModules.put(J2EE_WEB, new HashSet());
        j2eeModules.put(J2EE_CLIENT, new HashSet());
    }

    public void initDebug() throws BuildException {
        // Only touches the logger when the debug attribute was set; execute calls this after the
        // user has confirmed.
        if (debug) {
            Logger.getLogger(".").setLevel(Level.ALL);
        }
    }

    public boolean confirmConfig() {
        println("");
        for (int i = 0; i < welcome.length; i++) {
            println(welcome[i]);
        }
        // Default "y" means an empty answer continues the run.
        return confirm("Continue?", "y");
    }

    public boolean confirm(String prompt) throws BuildException {
        // With no default, an empty answer yields null, and the loop in the two-argument overload
        // asks again.
        return confirm(prompt, null);
    }

    public boolean confirm(String prompt, String defAns) throws BuildException {
        String ans = null;
        // Repeats until promptLine returns a non-null answer. With a null default, that means
        // until the user types something.
        while (ans == null) {
            ans = promptLine(prompt + " (y,n)", defAns);
        }
        // "<" is not a yes, so the method returns false and the caller sees goBack set.
        if ("<".equals(ans)) {
            goBack = true;
        }
        // Only "y" or "yes", ignoring case, count as yes; any other text is a no.
        return ("y".equalsIgnoreCase(ans) || "yes".equalsIgnoreCase(ans));
    }

    protected void preExecute() throws BuildException {
        // Templates must exist before stored instances are rebuilt, since newModuleInstance throws
        // when a type has no template.
        createDefaultsProvider();
        createConfiguredInstances();
    }

    public void execute() throws BuildException {
        if (!readOnly) {
            // Only an interactive run that may write changes asks for confirmation; a no aborts
            // the build.
            if (isInteractive && !confirmConfig())
                throw new BuildException("Configure aborted by user.");
        }
        initDebug();

        // Defaults and overrides from ant
        if (project != null) {
            if (defaultsDir == null)
                defaultsDir = new File(project.getBaseDir(), "default");
            if (configDir == null)
                configDir = new File(project.getBaseDir(), "config");

            // Only warns if port.prefix is set; the value is then dropped.
            getPortPrefix(project);
        }

        // Loading happens even in read-only mode, so the Ant properties below can still be derived
        // from stored configs.
        preExecute();
        if (!readOnly) {
            if (!isInteractive)
                doAutoConfigure();
            else
                doInteractiveConfigure();
        }
        // Publishing needs a project to write properties into.
        if (project != null)
            injectConfigInAnt();
    }

    /**
     * Works in two passes: first every instance named in getConfigInstances is created, then each
     * one that is not yet ready is configured. As a result, all listed instances are registered
     * before the first configure call runs.
     */
    protected void doAutoConfigure() throws BuildException {
        /*
         * Auto configure builds the entire object graph and then just
         * configures everything.
         */

        Map instances = getConfigInstances();

        // Auto-creating new tree and injecting properties
        Iterator instanceNames = instances.keySet().iterator();

        List modules = new ArrayList();
        while (instanceNames.hasNext()) {
            String name = (String) instanceNames.next();
            String type = (String) instances.get(name);

            // The absentTypes check runs first; a type that is blank after trimming marks an
            // instance removed through an empty override value.
            if (absentTypes.contains(type)) {
                // Skip old instances of missing type
                println("Skipping " + name);
                continue;
            } else if (type.trim().length() == 0) {
                // Type in ConfigInstance deleted. Hence skip.
                println("Instance " + name + " deleted in custom config");
                continue;
            }

            // Returns the instance rebuilt by createConfiguredInstances when one exists. The type
            // argument is used only when the stored config has no "configType" entry and no other
            // type is found.
            AbstractModule module = createModuleInstance(new FilesContentId(
                    name), type);

            modules.add(module);
        }

        for (int i = 0; i < modules.size(); i++) {
            AbstractModule module = (AbstractModule) modules.get(i);
            // isReady lets already-complete modules, such as ones configured as a dependent of an
            // earlier module, skip a second configure.
            if (!module.isReady()) {
                module.configure();
            }
        }
    }

    /**
     * Builds the name-to-type map on the first call and returns the cached map afterwards. Sources
     * are, in order of increasing priority: the "instances" group of the defaults ConfigInstances
     * (only when defaultInstances is set), then Ant properties, then a forced container entry.
     */
    public Map getConfigInstances() throws BuildException {
        ContentId instDefId = new FilesContentId("ConfigInstances");
        if (configInstances == null) {
            configInstances = new HashMap();
            try {
                if (defaultInstances) {
                    ContentRead instDef = defaultsProvider
                            .getContent(instDefId);
                    String[] names = instDef
                            .getContentReferenceNames(INSTANCES_GROUP);
                    for (int i = 0; i < names.length; i++) {
                        String name = names[i];
                        String type = instDef.getContentReference(
                                INSTANCES_GROUP, name).getContentIdString();
                        configInstances.put(name, type);
                    }
                }
                if (project != null) {
                    Map projProps = project.getProperties();
                    Iterator propNames = projProps.keySet().iterator();
                    while (propNames.hasNext()) {
                        String name = (String) propNames.next();
                        // "ref.instances." is 14 characters, so for example "ref.instances.web1"
                        // with value "WebAppContainer" becomes entry web1 -> WebAppContainer. It
                        // replaces any default entry of the same name.
                        if (name.startsWith("ref." + INSTANCES_GROUP + ".")) {
                            configInstances.put(name.substring(14), projProps
                                    .get(name));
                        }
                    }
                }
                // A PEAR instance is always required
                if (!configInstances.containsValue("PEAR")) {
                    println("PEAR instance must be present, adding");
                    configInstances.put("j2eecontainer", "PEAR");
                }

            } catch (CMException e) {
                e.printStackTrace();
                throw new BuildException("Error in configure: " + e);
            }
        }
        return configInstances;
    }

    /**
     * Resolves which instance fills depType for a referrer, trying in order: Ant property
     * "ref.<referrer>.<depType>", the referrer-named group in the defaults ConfigInstances, Ant
     * property "default.<depType>", and the "default" group of ConfigInstances. It returns null
     * when none is set.
     */
    protected ContentId getDependentReference(ContentId referrerId,
            String depType) throws BuildException {
        ContentId instDefId = new FilesContentId("ConfigInstances");

        try {
            ContentRead instDef = defaultsProvider.getContent(instDefId);

            // Instance specifics override default in ant
            ContentId dependentId = null;
            String dependentIdStr = project.getProperty("ref."
                    + referrerId.getContentIdString() + "." + depType);

            // An Ant reference property for this exact referrer wins over everything stored in
            // content.
            if (dependentIdStr == null) {
                dependentId = instDef.getContentReference(referrerId
                        .getContentIdString(), depType);
                if (dependentId == null) {
                    // Default overrides specified in ant overrides default in
                    // content
                    dependentIdStr = project.getProperty("default." + depType);

                    // A default for the dependent type itself is used only when neither the
                    // referrer-specific property nor the content reference exists.
                    if (dependentIdStr == null)
                        dependentIdStr = instDef.getComponent("default",
                                depType);
                    if (dependentIdStr != null)
                        dependentId = new FilesContentId(dependentIdStr);
                }
            } else
                dependentId = new FilesContentId(dependentIdStr);

            return dependentId;
        } catch (CMException e) {
            e.printStackTrace();
            throw new BuildException("Error in configure: " + e);
        }
    }

    /**
     * Reads key name from the "default" group of the defaults ConfigInstances and returns null
     * when absent. getProperty calls it with "<instance>.<name>" and "<type>.<name>" keys.
     */
    protected String getDefaultsProviderValue(String name) throws BuildException {
        ContentId instDefId = new FilesContentId("ConfigInstances");
        String value = null;
        try {
            ContentRead instDef = defaultsProvider.getContent(instDefId);
            return instDef.getComponent("default", name);
        }
        catch (CMException e) {
            e.printStackTrace();
            throw new BuildException("Error in configure: " + e);
        }
    }

    /**
     * Builds the list of types to walk through interactively, in two passes. The first takes every
     * template with configPrio below 99 whose parent is not abstract. The second adds each type
     * that has an instance list, is not a client and has no abstract parent, whatever its
     * priority. The list is then sorted by configPrio ascending.
     */
    protected List calculateTypesToConfigure() throws BuildException {
        logger.logp(Level.FINEST, CLASS, "execute",
                "Calculating types to prompt");

        List typeList = new ArrayList();
        Iterator allTypes = moduleTypes.keySet().iterator();

        while (allTypes.hasNext()) {
            String type = (String) allTypes.next();

            AbstractModule template = getTemplate(type);
            if (template == null) {
                throw new BuildException("Type "
                        + type
                        + " is not available, check your ConfTypes.properties");
            }

            AbstractModule parent = null;
            if (template.getParentType() != null) {
                parent = getTemplate(template.getParentType());
            }

            // Add basic configurable components except if it defines its
            // own parents.
            if (template.getConfigPrio() < 99
                    && (parent == null || !parent.isAbstract())) {
                logger.logp(Level.FINEST, CLASS, "execute", "Adding type "
                        + type);
                typeList.add(type);
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    if (template.getConfigPrio() >= 99) {
                        logger.logp(Level.FINEST, CLASS, "execute",
                                "Skipping type " + type
                                        + ", no configPrio set ("
                                        + template.getConfigPrio() + ")");
                    } else {
                        logger.logp(Level.FINEST, CLASS, "execute",
                                "Skipping type " + type
                                        + ", has real parent ("
                                        + parent.getType() + ")");
                    }
                }
            }

        }

        // Includes types that only got an empty list through getModuleInstances, since that method
        // stores the list it creates.
        Set instanceTypes = moduleInstances.keySet();
        Iterator iTypes = instanceTypes.iterator();

        while (iTypes.hasNext()) {
            String type = (String) iTypes.next();

            logger.logp(Level.FINEST, CLASS, "execute", "Checking type " + type);

            AbstractModule template = getTemplate(type);

            AbstractModule parent = null;
            if (template.getParentType() != null) {
                parent = getTemplate(template.getParentType());
            }

            // Add basic configurable components except if it defines its
            // own parents.
            if ((!typeList.contains(type))
                    && (!template.isClient())
                    && (parent == null || !parent.isAbstract())) {
                logger.logp(Level.FINEST, CLASS, "execute", "Adding type "
                        + type);
                typeList.add(type);
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    if (typeList.contains(type)) {
                        logger
                                .logp(Level.FINEST, CLASS, "execute",
                                        "Type exisits (" + type + ")");
                    } else {
                        logger.logp(Level.FINEST, CLASS, "execute",
                                "Type does not exist (Parent: " + parent + ")");
                    }
                }
            }

        }

        logger.logp(Level.FINEST, CLASS, "execute", "Sorting types");

        // Collections.sort is stable, so types with equal priority keep the order in which they
        // were added. Those in turn follow HashMap key order.
        Collections.sort(typeList, new Comparator() {
            public int compare(Object o1, Object o2) {
                AbstractModule m1 = getTemplate((String) o1);
                AbstractModule m2 = getTemplate((String) o2);

                return m1.getConfigPrio() - m2.getConfigPrio();
            }
        });

        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CLASS, "execute", "Config order (type,"
                    + " prio)");
            for (Iterator i = typeList.iterator(); i.hasNext();) {
                String name = (String) i.next();
                AbstractModule curr = getTemplate(name);
                logger.logp(Level.FINEST, CLASS, "execute", "    name=" + name
                        + ", prio=" + curr.getConfigPrio());
            }
        }

        return typeList;
    }

    /**
     * Steps through the sorted types with a ListIterator. For each one it optionally confirms,
     * lets the user choose or create an instance, and configures it. When goBack is set, the
     * cursor moves back so that the previous type is offered again.
     */
    protected void doInteractiveConfigure() throws BuildException {
        // Interactive configuration sequence

        List typeList = calculateTypesToConfigure();

        final ListIterator typesToConfigure = typeList.listIterator();
        while (typesToConfigure.hasNext()) {
            final String type = (String) typesToConfigure.next();
            final AbstractModule instance;
            final AbstractModule template = getTemplate(type);
            // Cleared for each type, so a "<" given for an earlier type does not carry over.
            goBack = false;

            // Components with priority 0 are configured without asking.
            if (template.getConfigPrio() == 0
                    || confirm("Do you want to configure "
                            + "instance(s) of type " + type)) {
                // The null name lets chooseModuleInstance derive one from the type, and the null
                // referrer means no instance is excluded from the choices.
                instance = chooseModuleInstance(null, "Choose " + type
                        + " instance to configure", type, null, null);
                // Clears any goBack set while choosing, so only a null result below steps back.
                goBack = false;
                if (instance != null) {
                    // The error is logged with the module type and rethrown unchanged, which stops
                    // the whole sequence.
                    try {
                        instance.configure();
                    } catch (BuildException e) {
                        logger.logp(Level.SEVERE, CLASS, "execute",
                                "Error configuring " + instance.getType());
                        throw e;
                    } catch (RuntimeException e) {
                        logger.logp(Level.SEVERE, CLASS, "execute",
                                "Error configuring " + instance.getType());
                        throw e;
                    }
                } else {
                    goBack = true;
                }
            }

            // After next() returned element k, the cursor is at k+1. One previous() moves it to k,
            // and a second moves it to k-1, so the next loop pass returns k-1. For example, "<" at
            // the third type (index 2) reopens index 1. At index 0 the second step is skipped, so
            // the first type is asked again.
            if (goBack) {
                // Move two steps back in list since current
                // element was "peeked" but unused (the goBack
                // variable). Skip the second step if it will
                // put us at the start of the list since
                // previous from the default list iterator
                // implementation throws exception if at start
                // of the list (index -1).
                typesToConfigure.previous();
                if (typesToConfigure.previousIndex() > -1) {
                    typesToConfigure.previous();
                }
            }
        }
    }

    /**
     * Turns the configured instances into Ant properties, section by section: application install
     * roots, the container, JMS, the RMI registry list, web and EJB containers, injections, EJB
     * client naming URLs, the J2EE module lists, and per-instance property file names. When a kind
     * is missing, a "...notpresent" brand and an external flag are set so build files can test for
     * it.
     */
    protected void injectConfigInAnt() throws BuildException {
        // Inject generated config in ant

        // Set the install root of the non-web PEAR applications
        List apps = getModuleInstances("DorvaviaApplication");
        apps.addAll(getModuleInstances("PEARApplication"));

        // If pear.home.dir is unset, the parent is null and java.io.File treats the path as
        // relative to the working directory.
        File pearWorkDir = new File(project.getProperty("pear.home.dir"),
                "work/ears/dorvavia");

        for (int i = 0; i < apps.size(); i++) {
            AbstractModule inst = (AbstractModule) apps.get(i);
            // Only non-web J2EE applications get a default installRoot, and only when none is
            // stored.
            if (inst.isJ2EEModule()
                    && !inst.getJ2EEModuleType().equals(J2EE_WEB)) {
                String pearWorkDirString = inst.getProperty("installRoot",
                        false);

                if (pearWorkDirString == null) {
                    try {
                        inst.setProperty("installRoot", pearWorkDir
                                .getCanonicalPath());
                    } catch (IOException e) {
                        throw new BuildException(
                                "Error getting canonical path: " + e);
                    }
                }
            }
        }

        List j2ees = getModuleInstances("J2EEContainer");
        // Only the first container instance is published; any further ones are ignored here.
        if (j2ees.size() > 0) {
            AbstractModule containers = (AbstractModule) j2ees.get(0);
            project.setProperty("config.pear.j2ee.name", containers
                    .getProperty("name"));
            project.setProperty("config.pear.j2ee.brand", containers
                    .getProperty("brand"));
            project.setProperty("config.pear.j2ee.host", containers
                    .getProperty("host"));
            project.setProperty("config.pear.j2ee.port", containers
                    .getProperty("port"));

            String pearWorkDirString = containers.getProperty("installRoot",
                    false);

            // Same default as for the applications above: the canonical work path when installRoot
            // is unset.
            if (null == pearWorkDirString) {
                try {
                    containers.setProperty("installRoot", pearWorkDir
                            .getCanonicalPath());
                } catch (IOException e) {
                    throw new BuildException(
                            "Could not get canonical path.", e);
                }
            }

            project.setProperty("config.pear.j2ee.web.port", containers
                    .getProperty("ManagementRegistry", "web.port"));
        } else {
            // Mark the application server as absent
            project.setProperty("config.pear.j2ee.brand", "j2eenotpresent");
        }

        // Only a server whose "external" property is exactly "false" supplies the JMS brand; with
        // several, each later match sets it again.
        List jmsservers = getModuleInstances("JMSServer");
        for (int i = 0; i < jmsservers.size(); i++) {
            AbstractModule jmsserver = (AbstractModule) jmsservers.get(i);
            if ("false".equals(jmsserver.getProperty("external"))) {
                project.setProperty("config.pear.jms.brand", jmsserver
                        .getProperty("brand"));
            }
        }

        // A brand already present as an Ant property also counts, so the absent marker is set only
        // when none exists at all.
        if (project.getProperty("config.pear.jms.brand") == null) {
            // Mark the jms server as absent
            project.setProperty("config.pear.jms.brand", "jmsnotpresent");
            project.setProperty("config.pear.jms.external", "true");
        }

        // Builds one line per registry, for example "reg1: h1:1099 (T)". Entries after the first
        // are joined with a newline plus tab and space padding.
        String result = "";
        List rmiregs = getModuleInstances("RMIRegistry");
        int jbmonoCnt = 0, jbsplitCnt = 0, sunsplitCnt = 0;
        for (int i = 0; i < rmiregs.size(); i++) {
            AbstractModule rmiReg = (AbstractModule) rmiregs.get(i);
            String rmiRegName = rmiReg.getType();
            if (rmiRegName.equals("JBossNamingMonolithic")) {
                jbmonoCnt++;
            } else if (rmiRegName.equals("JBossNaming")) {
                jbsplitCnt++;
            } else if (rmiRegName.equals("SUNRMIRegistry")) {
                sunsplitCnt++;
            }
            result = result + rmiReg.getName() + ": "
                    + rmiReg.getProperty("host") + ":"
                    + rmiReg.getProperty("port") + " (" + rmiRegName + ")";
            if (i < rmiregs.size() - 1) {
                result = result + "\n\t\t     ";
            }
        }
        project.setProperty("config.pear.rmi.reglist", result);

        // Picks the brand by a fixed precedence over the three counted registry types. When none
        // of them is present, config.pear.pear.brand is not set.
        if (jbmonoCnt > 0) {
            project.setProperty("config.pear.pear.brand",
                    "jbossnaming-monolithic");
        } else if (jbsplitCnt > 0) {
            project.setProperty("config.pear.pear.brand", "jbossnaming-split");
        } else if (sunsplitCnt > 0) {
            project.setProperty("config.pear.pear.brand", "sunrmi-split");
        }

        List webs = getModuleInstances("WebAppContainer");
        for (int i = 0; i < webs.size(); i++) {
            AbstractModule web = (AbstractModule) webs.get(i);
            // Any web container marked external sets the flag, even one without a brand.
            if ("true".equals(web.getProperty("external"))) {
                project.setProperty("config.pear.web.external", "true");
            }

            // Only web containers with a brand are injected
            if (web.getProperty("brand") != null) {
                project.setProperty("config.pear.web.brand", web
                        .getProperty("brand"));
                project.setProperty("config.pear.web.host", web
                        .getProperty("host"));
                project.setProperty("config.pear.web.port", web
                        .getProperty("port"));

                if (web.getProperty(EXCLUDE_COMMONS_LOGGING) != null) {
                    project.setProperty("config.pear.web."
                            + EXCLUDE_COMMONS_LOGGING, web
                            .getProperty(EXCLUDE_COMMONS_LOGGING));
                }

                // Add develMode property.
                String webDevelMode = web.getProperty("develMode", false);
                if (webDevelMode != null) {
                    project.setProperty("config.pear.web.develMode",
                            webDevelMode);
                }

                // add warDirSuffix property
                String warDirSuffix = web.getProperty("warDirSuffix", false);
                if (warDirSuffix != null) {
                    project.setProperty("config.pear.web.warDirSuffix",
                            warDirSuffix);
                }
                // Add warDir property.
                File warDir = new File(web.getProperty("warDir"));
                if (!warDir.isAbsolute()) {
                    // not abs path, make abs in pear home
                    warDir = new File(project.getProperty("pear.home.dir"), web
                            .getProperty("warDir"));
                }
                try {
                    project.setProperty("config.pear.web.warDir", warDir
                            .getCanonicalPath());
                } catch (IOException e) {
                    throw new BuildException(
                            "Error getting canonical path: " + e);
                }
            }
        }

        // As for JMS, the marker is set only when no container supplied a brand and none was
        // preset.
        if (project.getProperty("config.pear.web.brand") == null) {
            // Mark the web container as absent
            project.setProperty("config.pear.web.brand", "webnotpresent");
            project.setProperty("config.pear.web.external", "true");
        }

        Iterator ejbs = getModuleInstances("EJBContainer").iterator();
        boolean foundDefault = false;
        // Stops at the first container whose "default" property is "true"; later containers are
        // not examined.
        while (ejbs.hasNext() && !foundDefault) {
            AbstractModule ejb = (AbstractModule) ejbs.next();

            String isDefaultContainer = ejb.getProperty("default");

            if ("true".equals(isDefaultContainer)) {
                project.setProperty("config.pear.ejb.name", ejb
                        .getProperty("name"));
                project.setProperty("config.pear.ejb.brand", ejb
                        .getProperty("brand"));
                project.setProperty("config.pear.ejb.host", ejb
                        .getProperty("host"));
                project.setProperty("config.pear.ejb.port", ejb
                        .getProperty("port"));

                if (ejb.getProperty(INCLUDE_COMMONS_BEANUTILS) != null) {
                    project.setProperty("config.pear.web."
                            + INCLUDE_COMMONS_BEANUTILS, ejb
                            .getProperty(INCLUDE_COMMONS_BEANUTILS));
                }

                String external = ejb.getProperty("external", false);
                if ("true".equals(external)) {
                    project.setProperty("config.pear.ejb.external", "true");
                }

                // Add develMode property.
                String ejbDevelMode = ejb.getProperty("develMode", false);
                if (ejbDevelMode != null) {
                    project.setProperty("config.pear.ejb.develMode",
                            ejbDevelMode);
                }

                foundDefault = true;
            }
        }

        // Besides the brand marker, ejb.not.present gives build files a simple flag to test.
        if (!foundDefault) {
            // Mark the EJB container as absent
            project.setProperty("config.pear.ejb.brand", "ejbnotpresent");
            project.setProperty("config.pear.ejb.external", "true");
            project.setProperty("ejb.not.present", "true");
        }

        // Injections are processed only when changes may be written, since injecting records
        // references in config content.
        if (!readOnly) {
            Map injects = new HashMap();
            // Defaults are stored under the same "ref.inject.<name>" key that Ant properties use,
            // so a property with that key, read afterwards, replaces the default.
            if (defaultInstances) {
                ContentId instDefId = new FilesContentId("ConfigInstances");

                try {
                    ContentRead instDef = defaultsProvider
                            .getContent(instDefId);
                    String[] names = instDef
                            .getContentReferenceNames(INJECT_GROUP);
                    for (int i = 0; i < names.length; i++) {
                        String name = names[i];
                        String parent = instDef.getContentReference(INJECT_GROUP,
                                name).getContentIdString();
                        injects.put("ref." + INJECT_GROUP + "." + name, parent);
                    }
                } catch (CMException e) {
                    throw new BuildException("Error accessing ConfigInstances"
                            + e);
                }
            }

            Map projProps = project.getProperties();
            Iterator propNames = projProps.keySet().iterator();
            while (propNames.hasNext()) {
                String name = (String) propNames.next();
                if (name.startsWith("ref." + INJECT_GROUP + ".")) {
                    injects.put(name, project.getProperty(name));
                }
            }

            // Each entry maps a child to one or more parents. Its value may list several separated
            // by commas or spaces: "web1, ejb1" injects the child into web1 and then into ejb1.
            Iterator childs = injects.keySet().iterator();
            while (childs.hasNext()) {
                String child = (String) childs.next();
                String parent = (String) injects.get(child);

                // Remove the master prefix
                child = child.substring("ref.inject.".length());

                if (parent == null || parent.trim().length() == 0) {
                    System.err.println("Skipping inject " + child);
                    continue;
                }

                // Only instances already in the registry take part; missing children or parents
                // are reported on stderr and skipped rather than created.
                if (moduleInstanceExists(child)) {
                    StringTokenizer tok = new StringTokenizer(parent, ", ");
                    while (tok.hasMoreTokens()) {
                        parent = tok.nextToken();
                        if (!moduleInstanceExists(parent)) {
                            System.err.println("Warning: can't inject " + child
                                    + " into " + parent
                                    + " which doesn't exist");
                            continue;
                        }
                        injectInto(parent, child);
                        System.err.println("Injecting " + child + " into "
                                + parent);
                    }
                } else {
                    System.err
                            .println("Warning: can't inject " + child
                                    + ", not present");
                }
            }
        }

        // For each EJB client, every referrer that is an EJB module gets
        // "config.<referrer>.ejbref.<serverType>.naming.url" set to the client's
        // java.naming.provider.url.
        List ejbClients = getModuleInstances("EJBClient");
        for (int i = 0; i < ejbClients.size(); i++) {
            AbstractModule inst = (AbstractModule) ejbClients.get(i);
            Iterator refs = inst.getReferrers().iterator();
            String namingUrl = inst.getProperty("java.naming.provider.url");
            while (refs.hasNext()) {
                AbstractModule referrer = (AbstractModule) refs.next();
                if (referrer.isJ2EEModule()
                        && referrer.getJ2EEModuleType().equals(J2EE_EJB)) {
                    project.setProperty("config." + referrer.getName()
                            + ".ejbref." + inst.getServerType()
                            + ".naming.url", namingUrl);
                }
            }
        }

        // Sort the j2ee clients according to their start priorities
        Object[] orderedJ2eeClients = ((Set) j2eeModules.get(J2EE_CLIENT))
                .toArray();
        Arrays.sort(orderedJ2eeClients, new Comparator() {
            public int compare(Object o1, Object o2) {
                int p1 = getPrio((AbstractModule) o1);
                int p2 = getPrio((AbstractModule) o2);
                return (p1 - p2);
            }

            @Override
            public boolean equals(Object obj) {
                return (false);
            }

            @Override
            public int hashCode() {
                return super.hashCode();
            }

            /** Get module prio where disabled modules get prio -1 */
            private int getPrio(AbstractModule m) {
                String pStr = m.getProperty("startPrio");
                if ("DISABLED".equalsIgnoreCase(pStr)) {
                    pStr = "-1";
                }
                return (Integer.parseInt(pStr));
            }
        });

        // The order is EJB modules, then sorted clients, then web modules. EJB and web modules
        // come from HashSets, so their order within a group is not fixed.
        ArrayList allMods = new ArrayList();
        allMods.addAll((Set) j2eeModules.get(J2EE_EJB));
        allMods.addAll(Arrays.asList(orderedJ2eeClients));
        allMods.addAll((Set) j2eeModules.get(J2EE_WEB));

        Iterator j2eeMods = allMods.iterator();

        // create property list of ALL j2ee mods and property for ENABLED only
        StringBuffer j2eeModList = new StringBuffer();
        StringBuffer enabledJ2eeModList = new StringBuffer();
        while (j2eeMods.hasNext()) {
            AbstractModule mod = (AbstractModule) j2eeMods.next();
            String name = mod.getName();
            String type = mod.getJ2EEModuleType();
            String ear = mod.getMetaProperty("j2ee.earName", false);

            String prefix = "config." + name;

            // Modules without a "j2ee.earName" meta property are placed in the default ear name.
            if (ear == null) {
                ear = "dorvavia";
            }

            // disabled clients are not included in enabled-list
            boolean disabled = type.equals(J2EE_CLIENT)
                    && "DISABLED".equalsIgnoreCase(mod.getProperty("startPrio"));

            if (!disabled) {
                if (enabledJ2eeModList.length() > 0) {
                    enabledJ2eeModList.append(",");
                }
                enabledJ2eeModList.append(name);
            }

            if (j2eeModList.length() > 0) {
                j2eeModList.append(",");
            }
            j2eeModList.append(name);

            // For a web module named shop, this gives config.shop.type=web and
            // config.shop.arch=shop.war, plus the war, context root and skip settings.
            project.setProperty(prefix + ".type", type);

            project.setProperty(prefix + ".earName", ear);

            if (type.equals(J2EE_WEB)) {
                project.setProperty(prefix + ".warname", mod
                        .getMetaProperty("j2ee.warName"));
                project.setProperty(prefix + ".arch", name + ".war");
                project.setProperty(prefix + ".contextRoot", mod
                        .getProperty("contextRoot"));
                project.setProperty(prefix + ".skipPEARConfig", mod
                        .getProperty("skipPEARConfig"));
            } else if (type.equals(J2EE_EJB)) {
                String ejbModule = mod.getName();

                project.setProperty(prefix + ".ejbjar", mod
                        .getMetaProperty("j2ee.ejbJar"));
                project.setProperty(prefix + ".container", mod.getProperty(
                        "EJBContainer", "brand"));
                project
                        .setProperty(prefix + ".host", mod.getProperty(
                                "EJBContainer", "host"));
                project.setProperty(prefix + ".arch", name + "-ejb.jar");

                // iterate through the dependencies and add all
                // config prop's as a dep for the ejb module
                List deps = mod.getDependsOnTypes();
                Iterator depsIter = deps.iterator();

                while (depsIter.hasNext()) {
                    AbstractModule depMod = mod.getDependent((String) depsIter
                            .next());
                    Iterator props = depMod.getAllPropNames().iterator();

                    while (props.hasNext()) {
                        String prop = (String) props.next();
                        String value = depMod.getProperty(prop, false);

                        if (value != null) {
                            project.setProperty("config." + ejbModule
                                    + ".ejbdep.config." + prop, value);
                        }
                    }
                }
            } else if (type.equals(J2EE_CLIENT)) {
                project.setProperty(prefix + ".arch", name + ".jar");
            } else {
                throw new BuildException("Invalid j2ee application type: "
                        + type);
            }

            // Two forms: space-separated with "lib/" before each entry for a manifest, and
            // comma-separated without a prefix.
            List classpath = mod.getClasspath();

            project.setProperty(prefix + ".manifest.classpath",
                    classpathString(classpath, " ", "lib/"));
            project.setProperty(prefix + ".commasep.classpath",
                    classpathString(classpath, ","));
        }
        project.setProperty("config.j2eemods", j2eeModList.toString());
        project.setProperty("config.enabledj2eemods", enabledJ2eeModList
                .toString());

        // Each id maps to "<id>.properties", the file name getConfigContent uses in configDir.
        // checkOptionalDepends runs once per registered instance at the end.
        Iterator instanceIds = instanceProvider.keySet().iterator();
        while (instanceIds.hasNext()) {
            ContentId id = (ContentId) instanceIds.next();
            AbstractModule module = (AbstractModule) instanceProvider.get(id);
            String name = module.getName();

            project.setProperty("config." + name + ".propertyfile", id
                    .getContentIdString()
                    + ".properties");

            module.checkOptionalDepends();
        }

    }

    /**
     * Both modules are fetched through getModuleInstance, which would create one that is missing.
     * The caller in injectConfigInAnt checks both exist first.
     */
    protected void injectInto(String parentId, String childId)
            throws BuildException {
        AbstractModule child = getModuleInstance(childId);
        AbstractModule parent = getModuleInstance(parentId);

        parent.injectInto(child);
    }

    /**
     * Records an injected dependent under "dorvavia.config" only. In read-only mode
     * createModuleInstance reads these back as optional dependents.
     */
    public void connectInjectedDependent(AbstractModule referrer,
            String refType, AbstractModule dependent) throws BuildException {
        try {
            // In read-only mode neither the content is opened nor a reference written.
            if (!readOnly) {
                Content content = getConfigContent(referrer.getName());
                content.setContentReference("dorvavia.config",
                        refType, dependent.getContentId());
            }
        } catch (CMException e) {
            throw new BuildException(
                    "Content access failure in connectOptionalDependent ("
                            + referrer.getName() + "." + refType + " -> "
                            + dependent.getName(), e);
        }
    }

    protected String classpathString(List classpath, String delim) {
        return classpathString(classpath, delim, "");
    }

    /**
     * Puts pfx before each entry and delim between entries. For example, ["a.jar","b.jar"] with "
     * " and "lib/" gives "lib/a.jar lib/b.jar", and an empty list gives "".
     */
    protected String classpathString(List classpath, String delim, String pfx) {
        StringBuffer strPath = new StringBuffer();
        for (int i = 0; i < classpath.size(); i++) {
            if (i > 0)
                strPath.append(delim);
            strPath.append(pfx);
            strPath.append(classpath.get(i));
        }
        return strPath.toString();
    }

    /**
     * Opens the defaults directory as a content provider and registers a template for each type
     * listed in its ConfigTypes. It then does the same for the custom directory's ConfigTypes when
     * that directory exists. absentTypes is created here because addTemplate adds to it.
     */
    public void createDefaultsProvider() throws BuildException {
        if (defaultsDir.exists() && defaultsDir.isDirectory()) {
            defaultsProvider = new FilesContentProvider(defaultsDir);
            absentTypes = new HashSet();
        } else {
            throw new BuildException("Invalid 'defaultsdir': " + defaultsDir);
        }

        ContentId typesId = new FilesContentId("ConfigTypes");

        try {
            typesContent = defaultsProvider.getContent(typesId);

            String[] types = typesContent.getContentReferenceNames("types");

            // First load factory types
            for (int i = 0; i < types.length; i++) {
                String type = types[i];
                // Factory types are registered first; addTemplate leaves an existing template in
                // place, so a custom type reusing a factory name keeps the factory template.
                addTemplate(type);
            }

            // Then load custom types
            if (customDir.exists()) {
                if (!customDir.isDirectory()) {
                    throw new BuildException("Invalid 'customdir': "
                            + customDir);
                }
                customProvider = new FilesContentProvider(customDir);
                if (customProvider.contentExists(typesId)) {
                    customTypesContent = customProvider.getContent(typesId);

                    types = customTypesContent
                            .getContentReferenceNames("types");

                    for (int i = 0; i < types.length; i++) {
                        String type = types[i];
                        addTemplate(type);
                    }
                }
            }

        } catch (CMException e) {
            throw new BuildException("Error creating content provider", e);
        }
    }

    /**
     * Rebuilds every instance recorded in the "SiteInstances" content, type by type. A missing
     * config directory is created first.
     */
    public void createConfiguredInstances() throws BuildException {
        if (!configDir.exists()) {
            configDir.mkdirs();
        } else if (!configDir.isDirectory()) {
            throw new BuildException("'configdir' must be a directory, now: "
                    + configDir);
        }

        instancesContent = getConfigContent("SiteInstances");

        try {
            // Iterates over a copy of the type names rather than the live key set of moduleTypes.
            HashSet typesCopy = new HashSet();
            typesCopy.addAll(moduleTypes.keySet());

            Iterator types = typesCopy.iterator();

            while (types.hasNext()) {
                String type = (String) types.next();

                String[] instances = instancesContent
                        .getContentReferenceNames(type);

                // Instances of absent types are left out with a message; an absent type with no
                // stored instances just loops zero times.
                if (absentTypes.contains(type) && instances.length > 0) {
                    // Skip old instances of missing type
                    println("Omitting instances of type " + type);
                } else {
                    for (int i = 0; i < instances.length; i++) {
                        ContentId instanceId = instancesContent
                                .getContentReference(type, instances[i]);
                        // A null type makes createModuleInstance take the type from the stored
                        // "configType" or from getConfigInstances; without either, it throws.
                        createModuleInstance(instanceId, null);
                    }
                }
            }
        } catch (CMException e) {
            throw new BuildException("Error creating configured instances", e);
        }
    }

    /**
     * Returns the registered instance for that name, or creates it from its stored config.
     * Creation with a null type throws when no type can be found.
     */
    public AbstractModule getModuleInstance(String name) throws BuildException {
        ContentId id = new FilesContentId(name);
        return createModuleInstance(id, null);
    }

    public boolean moduleInstanceExists(String name) throws BuildException {
        ContentId id = new FilesContentId(name);
        // Checks only the in-memory registry, not whether a properties file exists.
        return instanceProvider.containsKey(id);
    }

    /**
     * Never returns null. A missing list is created and stored, so the caller can add to it and
     * the type becomes a key of moduleInstances.
     */
    public List getModuleInstances(String type) {
        List instanceList = (List) moduleInstances.get(type);
        if (instanceList == null) {
            instanceList = new ArrayList();
            moduleInstances.put(type, instanceList);
        }
        return instanceList;
    }

    public boolean hasModuleInstanceName(String type, String name) {
        List instanceList = getModuleInstances(type);
        for (int i = 0; i < instanceList.size(); i++) {
            AbstractModule inst = (AbstractModule) instanceList.get(i);
            if (name.equals(inst.getName()))
                return true;
        }
        return false;
    }

    /**
     * Registers an instance under its own type and, recursively, under every ancestor type. For
     * type X with parent Y, the instance lands in the lists of both X and Y. The id map entry is
     * simply written again with the same key.
     */
    public void addModuleInstance(AbstractModule template,
            AbstractModule instance) throws BuildException {
        instanceProvider.put(instance.getContentId(), instance);

        List instanceList = getModuleInstances(template.getType());
        instanceList.add(instance);

        // Make sure parent type registers all child intances
        if (template.getParentType() != null) {
            // A parent type named by a template must itself have a template, otherwise
            // registration aborts.
            AbstractModule parent = getTemplate(template.getParentType());

            if (parent == null) {
                throw new BuildException("Parent type "
                        + template.getParentType() + " not available for "
                        + template.getType());
            }
            addModuleInstance(parent, instance);
        }

        // Non abstract instances are added to site instances
        if (!template.isAbstract()) {
            // Sets ignore repeats, so the recursive calls for non-abstract ancestors do not
            // duplicate J2EE entries.
            if (instance.isJ2EEModule()) {
                String j2eeModType = instance.getJ2EEModuleType();
                Set mods = (Set) j2eeModules.get(j2eeModType);

                if (mods == null) {
                    throw new BuildException("Unknown j2ee module type: "
                            + j2eeModType + " in instance: "
                            + instance.getName());
                }

                mods.add(instance);
            }

            try {
                ContentId instanceId = new FilesContentId(instance.getName());
                if (!readOnly) {
                    // Keyed by the instance's own type, not the template's, so recursive calls
                    // write the same entry again.
                    instancesContent.setContentReference(
                            instance.getType(), instance.getName(), instanceId);
                }

            } catch (CMException e) {
                throw new BuildException("Content access failure for "
                        + instance.getName(), e);
            }
        }
    }

    /**
     * Loads a type's default config chain, builds its template through the module class's
     * ConfigRead constructor and wires it to this handler. It then decides presence from
     * "<type>.present", else "<package>.present", else true. Boolean.valueOf accepts only "true"
     * ignoring case, so for example "yes" marks the type absent.
     */
    public void addTemplate(String type) throws BuildException {
        // Runs even when the template already exists, so an unknown type throws here either way.
        ConfigRead defaultConfig = getDefaultConfig(type);

        AbstractModule module = getTemplate(type);
        if (module == null) {
            try {
                Class moduleClass = getModuleClass(defaultConfig);

                Constructor constructor = moduleClass
                        .getConstructor(new Class[] { ConfigRead.class });

                module = (AbstractModule) constructor
                        .newInstance(new Object[] { defaultConfig });
                module.setConfigHandler(this);
                moduleTypes.put(type, module);

                // Check if the type or the package it is defined in is present
                String presentValue = project.getProperty(type + ".present");
                if (presentValue == null) {
                    String pkgName = module.getMetaProperty("package", false);
                    presentValue = project.getProperty(pkgName + ".present");
                }
                // Default is to include
                if (presentValue == null) {
                    presentValue = "true";
                }

                boolean isPresent = Boolean.valueOf(presentValue)
                        .booleanValue();

                if (!isPresent) {
                    absentTypes.add(type);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new BuildException("Can't find module of type '" + type
                        + "'", e);
            }
        }
    }

    /**
     * Returns null for an unknown type; callers decide whether that is an error.
     */
    public AbstractModule getTemplate(String type) throws BuildException {
        AbstractModule module = (AbstractModule) moduleTypes.get(type);
        return module;
    }

    /**
     * Tries the class "com.dorvavia.pear.config.impl.<configType>Module", walking up the
     * default-config parent chain until a class loads. For example, configType "Foo" gives
     * "...FooModule". BasicModule is used when no level has a class.
     */
    public Class getModuleClass(ConfigRead defaultConfig) {
        Class moduleClass = null;
        // Each failed lookup moves one level up the configParent chain. Reaching the top without a
        // class ends the loop with BasicModule.
        while (moduleClass == null) {
            String configType = AbstractModule.getConfigType(defaultConfig);
            try {
                moduleClass = Class
                        .forName("com.dorvavia.pear.config.impl." + configType
                                + "Module");
            } catch (ClassNotFoundException e) {
                // Try parents
                defaultConfig = defaultConfig.getDefault();
                if (defaultConfig == null) {
                    // Fall back on BasicModule
                    moduleClass = AbstractModule.BasicModule.class;
                }
            }
        }
        return moduleClass;
    }

    /**
     * Returns the registered instance for the id, or builds it. The type comes from the stored
     * "meta/configType" first, then the getConfigInstances entry for the id, and only then from
     * the type argument. After that, every "meta" reference is resolved recursively as a required
     * dependent.
     */
    public AbstractModule createModuleInstance(ContentId instanceId, String type)
            throws BuildException {

        AbstractModule instance = (AbstractModule) instanceProvider
                .get(instanceId);

        if (instance == null) {
            try {
                String name = instanceId.getContentIdString();

                if (verbose) {
                    System.out.println("Creating module instance " + name
                            + " of type " + type);
                }

                // Opening the content creates an empty properties file for a new instance.
                Content configContent = getConfigContent(name);

                // calculate type from stored metadata
                String storedType = configContent.getComponent("meta",
                        "configType");

                if (storedType != null) {
                    type = storedType;
                } else {
                    Map configInstances = getConfigInstances();
                    String realType = (String) configInstances.get(instanceId
                            .getContentIdString());

                    if (realType != null) {
                        type = realType;
                    }
                }

                if (type == null) {
                    throw new BuildException("Instance '" + instanceId
                            + "' didn't have type stored");
                }

                // newModuleInstance registers the instance before its dependents are resolved, so
                // a dependent that refers back finds it in instanceProvider instead of recursing
                // again.
                instance = newModuleInstance(type, name);

                ContentId clientContentId = configContent
                        .getContentReference("computed", "clientId");
                if (clientContentId != null)
                    instance.setClientContentId(clientContentId);

                String[] dependents = configContent.getContentReferenceNames(
                        "meta");
                // Each "meta" entry maps a dependency type to an instance id, as written by
                // connectDependent.
                for (int i = 0; i < dependents.length; i++) {
                    String depType = dependents[i];
                    ContentId dependentId = configContent
                            .getContentReference("meta", depType);
                    AbstractModule dependent = createModuleInstance(
                            dependentId, null);
                    instance.setDependent(depType, dependent);
                }

                // Optional dependents are the "dorvavia.config" references that have no matching
                // "meta" entry. They are loaded back only in read-only mode.
                if (readOnly) {
                    HashSet requiredDependentsSet = new HashSet(Arrays
                            .asList(dependents));
                    String[] allDependents = configContent
                            .getContentReferenceNames("dorvavia.config");
                    for (int i = 0; i < allDependents.length; i++) {
                        String depType = allDependents[i];
                        // is this an optional dependency?
                        if (!requiredDependentsSet.contains(depType)) {
                            ContentId dependentId = configContent
                                    .getContentReference(
                                    "dorvavia.config", depType);
                            AbstractModule dependent = createModuleInstance(
                                    dependentId, null);
                            instance.setOptionalDependent(dependent);
                        }
                    }
                }
            } catch (CMException e) {
                throw new BuildException(
                        "Content access failure for '"
                                + instanceId.getContentIdString() + "'", e);
            }
        }
        return instance;
    }

    /**
     * Creates and registers a new instance of type under name. An abstract type is first resolved
     * to a concrete subtype by recursion: the user chooses at detail level 0, otherwise the first
     * subtype is used. Abstract types are refused when not interactive.
     */
    public AbstractModule newModuleInstance(String type, String name)
            throws BuildException {
        AbstractModule template = getTemplate(type);
        AbstractModule instance = null;

        if (template == null) {
            throw new BuildException("No template found for type '" + type
                    + "' when creating '" + name + "'");
        }

        if (template.isAbstract()) {
            if (!isInteractive) {
                throw new BuildException(
                        "Trying to create an instance of abstract type '"
                                + type + "' with name '" + name + "'");
            }

            println("");
            String header = "These are the available " + type + " types";
            String prompt = "Choose type to create";

            List subTypes = template.getSubTypes();
            String subType = (String) subTypes.get(0);

            // Only the advanced detail level lets the user choose
            if (detailLevel == 0) {
                subType = promptChoicesStrict(subTypes, header, prompt);
            }

            instance = newModuleInstance(subType, name);

        } else {
            // The clone is bound to its own "config" group in "<name>.properties" and then
            // registered, including its SiteInstances entry when not read-only.
            instance = (AbstractModule) template.clone();

            Content configContent = getConfigContent(name);
            ConfigWrite config = new ConfigWriteImpl(configContent, "config");
            instance.initialize(config, configContent.getContentId());

            addModuleInstance(template, instance);
        }

        // Both settings are applied on every path, including after recursion for a subtype, so the
        // returned instance always reflects this run's read-only mode and starts not done.
        instance.setReadOnly(readOnly);
        instance.setDone(false);
        return instance;
    }

    /**
     * Builds a ConfigRead for type that falls back through its configParent chain. For example,
     * type A with parent B gives a reader over A's "config" group whose default is a reader over
     * B's. The type id is looked up in the factory ConfigTypes before the custom one, and its
     * content in the defaults provider before the custom provider.
     */
    public ConfigRead getDefaultConfig(String type) throws BuildException {
        try {
            ContentId typeId = typesContent.getContentReference(TYPES_GROUP,
                    type);

            if (typeId == null && customTypesContent != null) {
                // check custom types
                typeId = customTypesContent
                        .getContentReference(TYPES_GROUP, type);
            }

            if (typeId == null) {
                throw new BuildException("Type '" + type + "' doesn't exist");
            }

            ContentRead defaultContent = null;
            if (defaultsProvider.contentExists(typeId)) {
                defaultContent = defaultsProvider.getContent(typeId);
            } else if (customProvider != null
                    && customProvider.contentExists(typeId)) {
                // typeId is defined in custom
                defaultContent = customProvider.getContent(typeId);
            } else {
                throw new BuildException("Couldn't find definition of type '"
                        + type + "'");
            }

            String parent = defaultContent.getComponent("meta",
                    "configParent");

            ConfigRead defaultConfig = null;
            if (parent != null) {
                defaultConfig = getDefaultConfig(parent);
            }

            return new ConfigReadImpl(defaultContent, "config",
                    defaultConfig);
        } catch (CMException e) {
            throw new BuildException("Error creating default config for type "
                    + type, e);
        }
    }

    /**
     * Returns the cached Content for name or opens "<configDir>/<name>.properties", creating an
     * empty file if needed. Because of the cache, clearOld wipes each file at most once per run.
     * The name is written into the "config" group unless read-only.
     */
    public Content getConfigContent(String name) throws BuildException {
        Content content = (Content) configProvider.get(name);
        if (content == null) {
            try {
                File contentFile = new File(configDir, name + ".properties");
                contentFile.createNewFile();
                content = new FilesContent(contentFile);

                if (clearOld) {
                    ((FilesContent) content).clearAll();
                }

                if (!readOnly) {
                    content.setComponent("config", "name",
                            name);
                }
            } catch (IOException e) {
                throw new BuildException(
                        "Error creating config file for instance '" + name
                                + "'", e);
            } catch (CMException e) {
                throw new BuildException(
                        "Error creating config for instance '" + name + "'", e);
            }
            configProvider.put(name, content);
        }
        return content;
    }

    /**
     * Always records the dependent under "meta" in the referrer's config. A server dependent gets
     * a back-reference to its referrer under computed/clientId. Any other non-external dependent
     * is referenced under "dorvavia.config" through its client id.
     */
    public void connectDependent(AbstractModule referrer, String refType,
            AbstractModule dependent)
            throws BuildException {
        try {
            // The referrer's content is opened even in read-only mode, because the server branch
            // may switch to the dependent's content.
            Content content = getConfigContent(referrer.getName());

            if (!readOnly) {
                content.setContentReference("meta", refType,
                        dependent.getContentId());
            }

            // External and server dependents get no "dorvavia.config" reference; only a server is
            // linked back through computed/clientId.
            if (dependent.isExternal() || dependent.isServer(referrer)) {
                // A server dependent refers back to its referrer as client
                if (dependent.isServer(referrer)) {
                    content = getConfigContent(dependent.getName());
                    if (!readOnly) {
                        content.setContentReference("computed",
                                "clientId", referrer.getContentId());
                    }
                }
            } else {
                ContentId clientId = dependent.getClientContentId();

                if (!readOnly) {
                    content.setContentReference("dorvavia.config",
                            refType, clientId);
                }

                // If the dependent is referred via another client id,
                // register the referrer on that client module.
                if (!clientId.equals(dependent.getContentId())) {
                    AbstractModule clientModule = getModuleInstance(clientId
                            .getContentIdString());
                    clientModule.addReferrer(referrer);
                }
            }
        } catch (CMException e) {
            throw new BuildException("Content access failure in "
                    + "connectDependent (" + referrer.getName() + "."
                    + refType + " -> " + dependent.getName(), e);
        }
    }

    /**
     * Returns the dependent of depType for a referrer. Without an explicit id, it uses the
     * configured reference. With autoCreate, it otherwise reuses the first existing instance
     * unless that one is unsharable, or makes up a new name. Without autoCreate, a missing
     * reference throws.
     */
    public AbstractModule createDependent(ContentId referrerId,
            String referrerType, ContentId dependentId, String depType)
            throws BuildException {
        if (dependentId == null) {
            dependentId = getDependentReference(referrerId, depType);

            if (dependentId == null && autoCreate) {
                List instanceList = (List) moduleInstances.get(depType);

                int numInstances = 0;
                if (instanceList != null && instanceList.size() > 0) {
                    numInstances = instanceList.size();
                    AbstractModule firstInstance = (AbstractModule) instanceList
                            .get(0);
                    if (!firstInstance.isUnsharable())
                        dependentId = firstInstance.getContentId();
                }
                if (dependentId == null) {
                    // For depType "JMSServer" and referrer "App1", this gives "jmsserver_app1". If
                    // that name is taken and two instances exist, it becomes "jmsserver_app1_1".
                    String depName = depType.toLowerCase() + "_"
                            + referrerId.getContentIdString().toLowerCase();
                    if (hasModuleInstanceName(depType, depName)) {
                        depName = depName + "_" + (numInstances - 1);
                    }
                    dependentId = new FilesContentId(depName);
                }
            } else if (dependentId == null) {
                throw new BuildException("Dependent of type '" + depType
                        + "' not defined for " + referrerId);
            }
        }

        // Creates the dependent only when the id is not yet registered; the depType argument is
        // the fallback type for a new one.
        return createModuleInstance(dependentId, depType);
    }

    /**
     * Returns an instance of type for the user to configure, or null when the user answers "<". It
     * creates a new instance when none is selectable, or when the detail level is not 0 and the
     * first one is unsharable. It keeps the first instance when that one is a singleton or the
     * detail level is not 0. Otherwise it prompts with the existing names plus "N" for new.
     */
    public AbstractModule chooseModuleInstance(AbstractModule referringModule,
            String prompt, String type, String name, String defaultName)
            throws BuildException {
        List instanceList = getModuleInstances(type);

        // For type "EJBContainer", this gives "ejbcontainer", or "ejbcontainer2" if that name is
        // taken while two instances exist.
        if (name == null) {
            name = type.toLowerCase();
            if (hasModuleInstanceName(type, name))
                name += instanceList.size();
        }
        ArrayList choices = new ArrayList();
        for (int i = 0; i < instanceList.size(); i++) {
            AbstractModule inst = (AbstractModule) instanceList.get(i);
            // The referring module is never offered as its own dependent.
            if (inst != referringModule)
                choices.add(inst.getName());
        }
        AbstractModule instance = null;
        if (instanceList.size() > 0)
            instance = (AbstractModule) instanceList.get(0);

        if (choices.size() == 0 || (detailLevel > 0 && instance.isUnsharable())) {
            instance = newModuleInstance(type, name);
        } else if (instance.isSingleton() || detailLevel != 0) {
            // Keep the first instance
        } else {
            String defaultValue = defaultName;
            if (instance.isUnsharable())
                defaultName = "N";

            instance = null;

            String header = "Defined instances of type " + type + ":";
            prompt += " (or 'N' to create new)";
            while (instance == null) {
                println("");
                // A typed number is turned into the name at that index by promptChoices; a typed
                // name is matched against the choices.
                String choice = promptChoices(choices, header, prompt,
                        defaultName);
                if (choice.equalsIgnoreCase("N")) {
                    instance = newModuleInstance(type, name);

                } else if (choice.equals("<")) {
                    return (null);
                } else if (choices.contains(choice)) {
                    // Takes the first instance with that name other than the referring module.
                    for (int i = 0; i < instanceList.size() && instance == null; i++) {
                        AbstractModule inst = (AbstractModule) instanceList.get(i);
                        if (inst != referringModule && choice.equals(inst.getName()))
                            instance = inst;
                    }
                } else {
                    // Unknown answers repeat the prompt, since instance stays null.
                    println("Invalid choice '" + choice + "'");
                }
            }
        }
        return instance;
    }

    /**
     * @param value
     *            the directory where defaults are stored.
     */
    public void setDefaultsdir(File value) {
        // Only logs a warning for an unreadable path; the value is stored anyway.
        checkExists(value);
        defaultsDir = value;
    }

    /**
     * @param value
     *            the directory where configs are stored.
     */
    public void setConfigdir(File value) {
        configDir = value;
    }

    /**
     * @param value
     *            the directory where customizations are stored.
     */
    public void setCustomdir(File value) {
        checkExists(value);
        customDir = value;
    }

    /**
     * Warns, but does not throw, when a non-null path cannot be read.
     */
    private void checkExists(File value) {
        if (value != null && !value.canRead()) {
            logger.log(Level.WARNING, "The directory " + value
                    + " did not exist or was not readable.");
        }
    }

    /**
     * Sets whether to print the questions.
     */
    public void setVerbose(boolean value) {
        verbose = value;
    }

    /**
     * Sets whether to turn on debug logging.
     */
    public void setDebug(boolean value) {
        debug = value;
    }

    /**
     * what detail the questions has.
     */
    public void setDetaillevel(int value) {
        detailLevel = value;
    }

    public int getDetailLevel() {
        return detailLevel;
    }

    public void setJavahomedir(File javaHomeDir) {
        this.javaHomeDir = javaHomeDir;
    }

    public File getJavahomedir() {
        return javaHomeDir;
    }

    /**
     * Sets whether to allow changes to the configuration.
     */
    public void setReadonly(boolean value) {
        readOnly = value;
    }

    /**
     * whether to create new instances for dependents.
     */
    public void setAutocreate(boolean value) {
        autoCreate = value;
    }

    /**
     * whether to set up defaults in ConfigInstances.
     */
    public void setDefaultinstances(boolean value) {
        defaultInstances = value;
    }

    /**
     * Whether to try asking questions to configure.
     */
    public void setInteractive(boolean value) {
        isInteractive = value;
    }

    public boolean isInteractive() {
        return isInteractive;
    }

    /**
     * Whether to clear content on first access.
     */
    public void setClearold(boolean value) {
        clearOld = value;
    }

    /**
     * Adds to referredTypes every type reachable from module through depends-on and subtype links,
     * depth first. A type already in the set is not visited again, so cycles end.
     */
    public void extractReferredTypes(AbstractModule module, Set referredTypes) {
        List allDepTypes = new ArrayList();
        allDepTypes.addAll(module.getDependsOnTypes());
        allDepTypes.addAll(module.getSubTypes());

        Iterator depends = allDepTypes.iterator();

        while (depends.hasNext()) {
            String depType = (String) depends.next();
            if (!referredTypes.contains(depType)) {
                referredTypes.add(depType);
                extractReferredTypes(getTemplate(depType), referredTypes);
            }
        }
    }

    /**
     * Prompt with default answer.
     *
     * @param prompt
     *            the question displayed.
     * @param defVal
     *            the optional default value.
     */
    public String promptLine(String prompt, String defVal)
            throws BuildException {
        return promptLine(prompt, defVal, false);
    }

    /**
     * Builds "prompt [default]: " or "prompt: " and returns the answer, or the default when the
     * answer is empty. For example, "Port [8080]: " answered with return gives "8080". In
     * non-interactive mode it returns the default without asking and throws when there is none.
     */
    public String promptLine(String prompt, String defVal, boolean nonInteractive)
            throws BuildException {
        String line = defVal;
        String end = (defVal != null) ? (" [" + defVal + "]: ") : ": ";
        prompt += end;

        if (!nonInteractive) {
            // Through Ant, input goes via the project's input handler; otherwise it is read from
            // stdin.
            if (project != null) {
                InputRequest input = new InputRequest(prompt);
                project.getInputHandler().handleInput(input);
                line = input.getInput();
            } else {
                stdout.print(prompt);
                stdout.flush();

                try {
                    line = stdin.readLine();
                } catch (IOException e) {
                    // A read failure yields null, which confirm treats as no answer and asks
                    // again.
                    line = null; // will cause an endless loop
                }
            }
            if ("".equals(line)) {
                line = defVal;
            }
        } else {
            if (defVal == null) {
                throw new BuildException(
                        "The prompt for '" + prompt + "' "
                                + "didn't have a default answer");
            } else if (verbose) {
                // Non-interactive answers are echoed only in verbose mode.
                println(prompt);
            }
        }
        return line;
    }

    /**
     * Repeats the prompt until the answer, after index conversion, is one of the choices; typing
     * nothing picks the first choice.
     */
    public String promptChoicesStrict(List choices, String header, String prompt) {
        String choice = null;
        while (!choices.contains(choice)) {
            choice = promptChoices(choices, header, prompt);
        }
        return choice;
    }

    public String promptChoices(List choices, String header, String prompt) {
        return promptChoices(choices, header, prompt, null);
    }

    /**
     * Prints the choices with their indexes and returns the chosen string. An answer that parses
     * as an integer is replaced by the choice at that index, so "1" picks the second entry. Other
     * text is returned as typed, and an empty answer gives the default, which is the first choice
     * if none is given.
     */
    public String promptChoices(List choices, String header, String prompt,
            String defaultChoice) throws BuildException {

        println(header);
        for (int i = 0; i < choices.size(); i++) {
            println("\t" + i + ": " + (String) choices.get(i));
        }
        println("");

        if (defaultChoice == null) {
            defaultChoice = (String) choices.get(0);
        }
        String choice = promptLine(prompt, defaultChoice);
        try {
            int i = Integer.parseInt(choice.trim());
            choice = (String) choices.get(i);
        } catch (NumberFormatException e) {
            // not a number
        }
        return choice;
    }

    public void println(String line) {
        if (project != null) {
            // Task.log sends the line to Ant's logging instead of stdout.
            log(line);
        } else {
            stdout.println(line);
            stdout.flush();
        }
    }

    /**
     * Finds a default for setting name of an instance, trying in order: Ant
     * "default.<instance>.<name>", ConfigInstances default "<instance>.<name>", then for type and
     * each parent type in turn, Ant "default.<type>.<name>" and ConfigInstances "<type>.<name>".
     * It returns null when nothing matches or no project is set.
     */
    public String getProperty(String type, ContentId instanceId, String name)
            throws BuildException {
        String value = null;
        if (project != null) {
            value = project.getProperty("default."
                    + instanceId.getContentIdString() + "." + name);
            if (value == null) {
                value = getDefaultsProviderValue(instanceId.getContentIdString() + "." + name);
            }
            if (value == null) {
                AbstractModule currModule = getTemplate(type);
                if (currModule == null) {
                    throw new BuildException("Get property name " + name + " from " + instanceId +
                            " Type not found " + type);
                }
                // Walk up the type hierarchy until a default is found
                do {
                    value = project.getProperty("default." + type + "." + name);
                    if (value == null) {
                        value = getDefaultsProviderValue(type + "." + name);
                    }
                    // Moves to the parent type after each level. The loop ends at the first value
                    // found or after the topmost type has been tried.
                    type = currModule.getParentType();
                    if (value == null && type != null) {
                        currModule = getTemplate(type);
                    }
                } while (value == null && type != null);
            }
        }
        return value;
    }

    /**
     * Reads port.prefix only to warn that it is ignored, then clears it.
     */
    public void getPortPrefix(Project project) {

        portPrefix = project.getProperty("port.prefix");

        if (portPrefix != null) {
            println(
                    "WARNING: port.prefix is no longer supported. The property \"port.prefix="
                    + portPrefix + "\" " + "will be ignored.");
            portPrefix = null;
        }
    }

    /**
     * True only when a prefix is set and name ends in "port" ignoring case, such as "web.port" or
     * "Port".
     */
    protected boolean isPort(String name) {
        final String suffix = "port";
        int suffixLength = suffix.length();
        int nameLength = name.length();

        return portPrefix != null && nameLength >= suffixLength
                && suffix.equalsIgnoreCase(name.substring(nameLength - suffixLength));
    }

    /**
     * Returns value unchanged.
     */
    public String addPortPrefix(String name, String value) {
        return value;
    }

    /**
     * Arguments: index 0 is the custom directory, index 1 the config directory, index 2 the defaults
     * directory, and the optional indexes 3, 4 and 5 are interactive, verbose and detail level.
     */
    public static void main(String[] argv) {
        try {
            ConfigHandler config = new ConfigHandler();
            // A fresh Project gives the task somewhere to write properties and read input, as it
            // would have when run inside Ant.
            config.setProject(new Project());
            config.setCustomdir(new File(argv[0]));
            config.setConfigdir(new File(argv[1]));
            config.setDefaultsdir(new File(argv[2]));
            if (argv.length > 3) {
                config.setInteractive("true".equalsIgnoreCase(argv[3]));
            }
            if (argv.length > 4) {
                config.setVerbose("true".equalsIgnoreCase(argv[4]));
            }
            if (argv.length > 5) {
                config.setDetaillevel(Integer.parseInt(argv[5]));
            }
            config.execute();
            // Exits with 0 only on success; on an exception the stack trace is printed and main
            // returns normally.
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
