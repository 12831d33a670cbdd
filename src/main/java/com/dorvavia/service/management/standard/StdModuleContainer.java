/*
 * Hosts one top module and the tree reachable through its getChildren: it initializes each module
 * once, registers each module's managed beans under names built from the container's own base
 * name, and drives the top module's connect and serve status. setContainedModule must run first,
 * because it stores the top holder and builds the ContainerModuleControl; until then most status
 * methods throw IllegalStateException. initContainer then sets the base name and services and
 * walks the tree children-first into the ordered _moduleHolders list. It registers beans when the
 * base name changed and then realizes the requested status. destroyContainer or clear unregister
 * the recorded beans and call destroyModule on each holder in list order, while the inner
 * ContainerModuleControl shares the _previousStatusCode baseline with the outer class.
 */
package com.dorvavia.service.management.standard;

import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.ManagedBeanRegistry;
import com.dorvavia.management.StandardManagedBeanName;
import com.dorvavia.management.StatusChangeListener;
import com.dorvavia.service.management.api.ContainedModule;
import com.dorvavia.service.management.api.ContainerServices;
import com.dorvavia.service.management.api.ManagedBeanProvider;
import com.dorvavia.service.management.api.ModuleContainer;
import com.dorvavia.service.management.api.ModuleContainerDescriptionMBean;
import com.dorvavia.service.management.api.ModuleContainerMBean;
import com.dorvavia.service.management.api.ModuleControl;
import com.dorvavia.service.management.api.ModuleControlMBean;
import com.dorvavia.service.management.api.ModuleControlProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class is both the container and a ContainedModule and ModuleControl, so it can itself be
 * nested as a module in another container. Its status methods forward to _containerModuleControl.
 */
public class StdModuleContainer implements ModuleControlMBean, ModuleContainer,
        ContainedModule, ModuleControl, ModuleContainerMBean,
        ManagedBeanProvider, ModuleContainerDescriptionMBean
{
    private static final String CLASS = StdModuleContainer.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS);

    protected String _name;

    protected ContainerServices _containerServices;
    protected ManagedBeanRegistry _managedBeanRegistry;
    protected StandardManagedBeanName _managedBeanName;
    /**
     * isRegistrable skips beans whose detail level has an intValue below this threshold.
     */
    protected int _lowestDetailLevelForRegister = DetailLevel.FINEST.intValue();
    /**
     * Holder of the module given to setContainedModule. It joins _moduleHolders only once
     * initContainedModule runs, and clear sets it back to null.
     */
    protected ContainedModuleHolder _topModule;

    /**
     * Built by setContainedModule through createContainerModuleControl. It is null until then,
     * which is what assertInitialized checks.
     */
    protected ContainerModuleControl _containerModuleControl;
    /**
     * Holds holders in the order initContainedModule adds them: children before their parent, so
     * the top module comes last. Tree output, descriptions, registration and destruction all
     * follow this order.
     */
    protected Vector _moduleHolders;
    /**
     * Modules already held, so that addModule keeps a single holder per module as judged by
     * equals.
     */
    protected Set _modules;
    /**
     * Last requested status code passed to listeners. Its baseline is set when
     * ContainerModuleControl is built, and fireRequestedStatusChange notifies only when the code
     * differs from it.
     */
    private int _previousStatusCode;
    /**
     * Listeners for requested-status changes; each access synchronizes on the set itself.
     */
    protected Set _listeners;

    /**
     * Holder with no module, used for the container's own beans. setManagedBeanName gives it the
     * base name, and keeping it out of _moduleHolders means the per-module register and unregister
     * loops skip it.
     */
    protected ContainedModuleHolder _myBeans;

    protected DetailLevel moduleContainerMBeanDetailLevel = DetailLevel.SUMMARY;
    /**
     * While this is OFF, isRegistrable rejects the ModuleControl descriptor, so getManagedBeans
     * returns it but it is never registered.
     */
    protected DetailLevel moduleControlMBeanDetailLevel = DetailLevel.OFF;

    protected DetailLevel containerDescriptionMBeanDetailLevel = DetailLevel.FINEST;

    /**
     * Gets the generated name "StdModuleContainer" plus the hash code, via setName.
     */
    public StdModuleContainer()
    {
        this(null);
    }

    /**
     * setName runs first so that the "module" key gets the generated name when name is null. The
     * base name starts as domain=dorvavia,module=<name>, with no "component" key.
     */
    public StdModuleContainer(String name)
    {
        setName(name);
        _managedBeanName = new StandardManagedBeanName();
        _managedBeanName.set("domain", "dorvavia");
        _managedBeanName.set("module", _name);
        _moduleHolders = new Vector();
        _modules = Collections.synchronizedSet(new HashSet());
        _listeners = new HashSet();
        _myBeans = new ContainedModuleHolder(null, null, null);
    }

    /**
     * Also builds the module control, so status methods work at once; a second module can't be set
     * afterwards because setContainedModule throws.
     */
    public StdModuleContainer(String containerName, ContainedModule module)
            throws Exception
    {
        this(containerName);
        // 1 container 1 module
        setContainedModule(module);
    }

    /**
     * Returns a new, empty container with a generated name; this instance plays no part in it.
     */
    public StdModuleContainer getInstance()
    {
        try {
            return new StdModuleContainer();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The registry is replaced only when services are given, so passing null keeps any earlier
     * registry. With no registry at all, registerManagedBean skips registration and no bean names
     * are recorded.
     */
    protected void setContainerServices(ContainerServices contServ)
            throws Exception
    {
        _containerServices = contServ;
        if (contServ != null)
            _managedBeanRegistry = contServ.getManagedBeanRegistry();
    }

    /**
     * Keeps typedClone of the given name and hands it to _myBeans, so the container's own beans
     * register directly under the base name. Holder names are rebuilt separately in initContainer.
     */
    protected void setManagedBeanName(StandardManagedBeanName managedBeanName)
    {
        _managedBeanName = managedBeanName
                .typedClone();
        _myBeans.setObjectName(_managedBeanName);
    }

    public StandardManagedBeanName getManagedBeanName()
    {
        return _managedBeanName;
    }

    /**
     * Requires setContainedModule first, since a null _topModule makes the recursive call fail. It
     * can be repeated: existing holders are reused and modules already initialized are not
     * initialized again.
     */
    public void initContainedModule() throws Exception
    {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace)
            LOG.entering(CLASS, "initContainedModule");

        try {
            initContainedModule(_topModule);
        } finally {
            if (trace)
                LOG.exiting(CLASS, "initContainedModule", _moduleHolders);
        }
    }

    /**
     * Walks the tree in post-order: each child's subtree is listed and initialized before its
     * parent, so a parent's initModule runs after its children are ready.
     */
    protected void initContainedModule(ContainedModuleHolder cmh)
            throws Exception
    {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace)
            LOG.entering(CLASS, "initContainedModule", cmh);

        try {
            // A holder without a name is named here; initContainer renames existing holders when
            // the base name changes. The name is the container's name with this module's
            // name folded into "component" by alterComponentName.
            if (cmh.getObjectName() == null) {
                StandardManagedBeanName baseName = _managedBeanName
                        .typedClone();
                alterComponentName(baseName,
                        getComponentName(cmh.containedModule));
                cmh.setObjectName(baseName);
            }

            ContainedModule module = cmh.containedModule;
            // after setting management bean name of cmh
            ContainedModule[] children = module.getChildren();
            for (int i = 0; children != null && i < children.length; i++) {
                ContainedModuleHolder h = findHolder(children[i]);
                if (h == null)
                    h = new ContainedModuleHolder(children[i], cmh, null);
                initContainedModule(h);
            }
            // The holder is listed before initModule runs. If initModule throws, the holder stays
            // listed with isInited false, registerManagedBeans skips it, and the next
            // initContainedModule tries initModule again.
            addModule(cmh);
            if (!cmh.isInited) {
                module.initModule(this);
                cmh.isInited = true;
            }
        } finally {
            if (trace)
                LOG.exiting(CLASS, "initContainedModule", _moduleHolders);
        }
    }

    /**
     * Scans _moduleHolders linearly by module equality and returns null when the module hasn't
     * been added yet.
     */
    private ContainedModuleHolder findHolder(ContainedModule module)
    {
        Iterator i = _moduleHolders.iterator();
        while (i.hasNext()) {
            ContainedModuleHolder h = (ContainedModuleHolder) i.next();
            if (module.equals(h.containedModule))
                return h;
        }
        return null;
    }

    /**
     * A module without a name gets its class name followed by its hash code; for example, class
     * pkg.Foo with hash 1234 gives "pkg.Foo1234".
     */
    protected String getComponentName(ContainedModule containedModule)
    {
        String name = containedModule.getName();
        if (name == null) {
            name = containedModule.getClass().getName()
                    + containedModule.hashCode();
        }
        return name;
    }

    /**
     * A module that is already present keeps its first holder, and the new holder is dropped
     * without notice.
     */
    protected void addModule(ContainedModuleHolder h)
    {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace)
            LOG.entering(CLASS, "addModule", new Object[] { h });
        try {
            if (!_modules.add(h.containedModule))
                return;
            _moduleHolders.add(h);
        } finally {
            if (trace)
                LOG.exiting(CLASS, "addModule", _moduleHolders);
        }
    }

    /**
     * Tree of the whole container with no indentation.
     */
    public String getTree(int verbose)
    {
        return getTree(verbose, 0);
    }

    protected void appendSpace(StringBuffer buf, int n)
    {
        for (int i = 0; i < n; i++) {
            buf.append(' ');
        }
    }

    /**
     * Writes one header line, then the container's own beans, then each holder in list order; each
     * block ends with a blank line.
     */
    public String getTree(int verbose, int indent)
    {
        StringBuffer buf = new StringBuffer();
        appendSpace(buf, indent);
        buf.append("Container: " + getManagedBeanName());
        buf.append('\n');
        getTree(verbose, indent, buf, _myBeans);
        Iterator i = _moduleHolders.iterator();
        while (i.hasNext()) {
            ContainedModuleHolder cmh = (ContainedModuleHolder) i.next();
            getTree(verbose, indent, buf, cmh);
        }
        return buf.toString();
    }

    /**
     * The module line appears only for holders that have a module, so the _myBeans block lists
     * just beans. Its format is name-isInited-hasRegisteredManagedBeans, for example
     * "db-true-false parent=app". Beans and their names are walked in step, and output stops at
     * the shorter sequence.
     */
    protected void getTree(int verbose, int indent, StringBuffer buf,
            ContainedModuleHolder cmh)
    {
        ContainedModule cm = cmh.containedModule;
        appendSpace(buf, indent);
        String pName = null;
        ContainedModuleHolder parent = cmh.getParent();
        if (parent != null) {
            ContainedModule parentCM = parent.getContainedModule();
            if (parentCM != null)
                pName = parentCM.getName();
        }
        if (cm != null) {
            buf.append("Module init status: " + getComponentName(cm) + "-"
                    + cmh.isInited + "-" + cmh.hasRegisteredManagedBeans
                    + (pName != null ? " parent=" + pName : ""));
            buf.append('\n');
        }
        Iterator beanNameIterator = cmh.managedBeanNamesIterator();
        Iterator b = cmh.managedBeansIterator();
        while (b.hasNext() && beanNameIterator.hasNext()) {
            DescriptiveManagedBean mbd = (DescriptiveManagedBean) b.next();
            StandardManagedBeanName managedBeanName = (StandardManagedBeanName) beanNameIterator
                    .next();
            appendSpace(buf, indent);
            buf.append("  Bean: " + managedBeanName);
            buf.append('\n');
        }
        buf.append('\n');
    }

    /**
     * Flattens the container into Properties: "name" holds the base name, ".Bean0.name" and
     * ".Bean0.class" describe its own beans, and each holder adds "ContainedModule<n>.name",
     * ".class", ".parent" and ".Bean<k>" entries, with n counting holders in list order from 0.
     */
    public Map getContainerDescription()
    {
        Properties props = new Properties();
        props.setProperty("name", getManagedBeanName().toString());
        getBeanDescription(props, ".Bean", _myBeans);
        int cnt = 0;
        Iterator i = _moduleHolders.iterator();
        while (i.hasNext()) {
            ContainedModuleHolder cmh = (ContainedModuleHolder) i.next();
            ContainedModule cm = cmh.containedModule;
            StandardManagedBeanName managedBeanName = cmh.getObjectName();
            ContainedModuleHolder parent = cmh.getParent();
            ContainedModule parentCM = null;
            StandardManagedBeanName parentMbn = null;
            if (parent != null) {
                parentCM = parent.getContainedModule();
                parentMbn = parent.getObjectName();
            }
            managedBeanName.toString();
            String prefix = "ContainedModule" + cnt;
            if (managedBeanName != null) {
                props.setProperty(prefix + ".name", managedBeanName.toString());
            }
            if (cm != null) {
                props.setProperty(prefix + ".class", cm.getClass().getName());
            }
            if (parentMbn != null) {
                props.setProperty(prefix + ".parent", parentMbn.toString());
            }
            getBeanDescription(props, prefix + ".Bean", cmh);
            cnt++;
        }
        return props;
    }

    /**
     * The class entry is the bean's interface, or else its implementer's class; when neither
     * exists, only the name is written. Beans are numbered from 0 under the prefix, so prefix
     * "ContainedModule2.Bean" gives "ContainedModule2.Bean0.name".
     */
    protected void getBeanDescription(Properties props, String prefix,
            ContainedModuleHolder cmh)
    {
        int beanCnt = 0;
        Iterator beanNameIterator = cmh.managedBeanNamesIterator();
        Iterator b = cmh.managedBeansIterator();
        while (b.hasNext() && beanNameIterator.hasNext()) {
            DescriptiveManagedBean mbd = (DescriptiveManagedBean) b.next();
            StandardManagedBeanName beanMbn = (StandardManagedBeanName) beanNameIterator
                    .next();
            props.setProperty(prefix + beanCnt + ".name", beanMbn.toString());
            Class cl = mbd.getInterface();
            if (cl == null) {
                Object obj = mbd.getImplementer();
                if (obj != null) {
                    cl = obj.getClass();
                }
            }
            if (cl != null) {
                props.setProperty(prefix + beanCnt + ".class", cl.getName());
            }
            beanCnt++;
        }
    }

    /**
     * After destroying, the top module and all holders are forgotten, so setContainedModule may be
     * called again. _containerModuleControl keeps its value until the next setContainedModule
     * replaces it.
     */
    public void clear() throws Exception
    {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace)
            LOG.entering(CLASS, "clear");

        try {
            destroyContainedModule();
            _topModule = null;
            _modules.clear();
            _moduleHolders.clear();
        } finally {
            if (trace)
                LOG.exiting(CLASS, "clear", _moduleHolders);
        }
    }

    /**
     * Beans the container publishes about itself; registerMyself registers them under the base
     * name.
     */
    public DescriptiveManagedBean[] getManagedBeans()
    {
        StandardDescriptiveManagedBean mContainer = getMyModuleContainerBeanDescription();
        StandardDescriptiveManagedBean mControl = new StandardDescriptiveManagedBean(
                ModuleControlMBean.class, this, moduleControlMBeanDetailLevel,
                null, "ModuleControl");
        return new StandardDescriptiveManagedBean[] { mContainer, mControl };
    }

    protected StandardDescriptiveManagedBean getMyModuleContainerBeanDescription()
    {
        return new StandardDescriptiveManagedBean(ModuleContainerMBean.class,
                this, moduleContainerMBeanDetailLevel, null, "ModuleContainer");
    }

    /**
     * Registers the container's own beans under the base name and records the accepted ones in
     * _myBeans.
     */
    protected void registerMyself()
    {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace)
            LOG.entering(CLASS, "registerMyself", _managedBeanName);
        try {
            registerManagedBeans(getManagedBeans(), _managedBeanName, _myBeans);
        } finally {
            if (trace)
                LOG.exiting(CLASS, "registerMyself");
        }
    }

    protected void unregisterMyself()
    {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace)
            LOG.entering(CLASS, "unregisterMyself", _myBeans);
        try {
            unregisterManagedBeans(_myBeans);
        } finally {
            if (trace)
                LOG.exiting(CLASS, "unregisterMyself");
        }
    }

    /**
     * Handles only holders whose module is initialized and whose beans aren't registered yet, so a
     * second call registers only modules added since the first. A provider that returns null
     * leaves its holder unmarked, so it is asked again on the next call.
     */
    public void registerManagedBeans()
    {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace)
            LOG.entering(CLASS, "registerManagedBeans", _moduleHolders);
        try {
            Iterator i = _moduleHolders.iterator();
            while (i.hasNext()) {
                ContainedModuleHolder cmh = (ContainedModuleHolder) i.next();
                LOG.fine("?init&reg? " + getComponentName(cmh.containedModule)
                        + " " + cmh.isInited + " " + cmh.hasRegisteredManagedBeans);
                if (!cmh.isInited || cmh.hasRegisteredManagedBeans)
                    continue;
                ContainedModule cm = cmh.containedModule;
                if (cm instanceof ManagedBeanProvider) {
                    ManagedBeanProvider mbp = (ManagedBeanProvider) cm;
                    DescriptiveManagedBean[] mbd = mbp.getManagedBeans();
                    LOG
                            .fine("Registring " + (mbd == null ? 0 : mbd.length) + " management beans from " + getComponentName(cm));
                    if (mbd != null)
                        registerManagedBeans(mbd, cmh.getObjectName(), cmh);
                } else
                    LOG.fine(getComponentName(cm) + " has no management beans");
            }
        } finally {
            if (trace)
                LOG.exiting(CLASS, "registerManagedBeans");
        }
    }

    /**
     * A null baseName falls back to the holder's own name. A bean is recorded in the holder only
     * if the registry accepted it. Exceptions from single beans are logged and the loop goes on,
     * and the holder is marked registered even when some beans failed or none were accepted.
     */
    protected void registerManagedBeans(
            DescriptiveManagedBean[] managedBeanDescriptions,
            StandardManagedBeanName baseName, ContainedModuleHolder cmh)
    {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace)
            LOG.entering(CLASS, "registerManagedBeans", new Object[] {
                    managedBeanDescriptions, baseName, cmh });
        if (baseName == null)
            baseName = cmh.getObjectName();
        try {
            for (int b = 0; b < managedBeanDescriptions.length; b++) {
                if (isRegistrable(managedBeanDescriptions[b].getDetailLevel())) {
                    // Each bean name is the base name plus "name", and "detailLevel" and "group"
                    // when present. Example: domain=dorvavia,module=X,component=Y,name=Foo.
                    StandardManagedBeanName managedBeanName = baseName
                            .typedClone();
                    // A descriptor without a name is named after its implementer's class.
                    String mbdName = managedBeanDescriptions[b].getName();
                    if (mbdName == null)
                        mbdName = managedBeanDescriptions[b].getImplementer()
                                .getClass().getName();
                    managedBeanName.set("name", mbdName);
                    // A null level adds no "detailLevel" key, even though isRegistrable treats it
                    // as TOP_LEVEL_STATUS.
                    if (null != managedBeanDescriptions[b].getDetailLevel())
                    {
                        managedBeanName.set("detailLevel",
                                managedBeanDescriptions[b].getDetailLevel()
                                        .toString());
                    }
                    String mbdGroup = managedBeanDescriptions[b].getGroup();
                    if (mbdGroup != null)
                        managedBeanName.set("group", mbdGroup);
                    try {
                        if (registerManagedBean(managedBeanDescriptions[b],
                                managedBeanName))
                            cmh.addManagedBean(managedBeanDescriptions[b],
                                    managedBeanName);
                    } catch (Exception e) {
                        LOG.logp(Level.WARNING, CLASS, "registerManagedBeans",
                                "Unexpected exception", e);
                    }
                }
            }
            cmh.hasRegisteredManagedBeans = true;
        } finally {
            if (trace)
                LOG.exiting(CLASS, "registerManagedBeans");
        }
    }

    /**
     * A null level counts as TOP_LEVEL_STATUS. A level passes if its intValue is at least
     * _lowestDetailLevelForRegister, and OFF never passes, whatever the threshold.
     */
    private boolean isRegistrable(DetailLevel level)
    {
        if (null == level) {
            level = DetailLevel.TOP_LEVEL_STATUS;
        }
        int value = level.intValue();
        if (value >= _lowestDetailLevelForRegister
                && value != DetailLevel.OFF.intValue()) {
            return true;
        }
        return false;
    }

    /**
     * Unregisters the beans of each module holder; the container's own beans in _myBeans are
     * handled separately by unregisterMyself.
     */
    public void unregisterManagedBeans()
    {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace)
            LOG.entering(CLASS, "unregisterManagedBeans", _moduleHolders);
        try {
            Iterator i = _moduleHolders.iterator();
            while (i.hasNext()) {
                ContainedModuleHolder cmh = (ContainedModuleHolder) i.next();
                unregisterManagedBeans(cmh);
            }
        } finally {
            if (trace)
                LOG.exiting(CLASS, "unregisterManagedBeans");
        }
    }

    /**
     * Uses the names recorded at registration, and walks the descriptions only to stay paired with
     * them. Holders never registered are skipped. A failing unregister is logged and the rest
     * continue, and the holder is marked unregistered in any case.
     */
    protected void unregisterManagedBeans(ContainedModuleHolder cmh)
    {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace)
            LOG.entering(CLASS, "unregisterManagedBeans", cmh);
        try {
            if (!cmh.hasRegisteredManagedBeans)
                return;
            Iterator beanDescriptions = cmh.managedBeansIterator();
            Iterator beanNames = cmh.managedBeanNamesIterator();
            while (beanDescriptions.hasNext() && beanNames.hasNext()) {
                DescriptiveManagedBean mbd = (DescriptiveManagedBean) beanDescriptions
                        .next();
                StandardManagedBeanName managedBeanName = (StandardManagedBeanName) beanNames
                        .next();
                try {
                    unregisterManagedBean(managedBeanName);
                } catch (Exception e) {
                    LOG.logp(Level.WARNING, CLASS, "unregisterManagedBeans",
                            "Unexpected exception", e);
                }
            }
            cmh.hasRegisteredManagedBeans = false;
        } finally {
            if (trace)
                LOG.exiting(CLASS, "unregisterManagedBeans");
        }
    }

    /**
     * Returns the registry's answer, which decides whether the caller records the bean. Without a
     * registry it returns false, so nothing is recorded.
     */
    protected boolean registerManagedBean(
            DescriptiveManagedBean descriptiveManagedBean,
            StandardManagedBeanName managedBeanName) throws Exception
    {
        if (_managedBeanRegistry != null)
            return _managedBeanRegistry.registerManagedBean(managedBeanName,
                    descriptiveManagedBean.getImplementer(),
                    descriptiveManagedBean.getInterface());
        LOG.fine("No management registry skipping registration of: "
                + descriptiveManagedBean + "(" + managedBeanName + ")");
        return false;
    }

    /**
     * Does nothing when no registry is set.
     */
    protected void unregisterManagedBean(StandardManagedBeanName managedBeanName)
            throws Exception
    {
        if (_managedBeanRegistry != null)
            _managedBeanRegistry.unregisterManagedBean(managedBeanName);
    }

    public void setContainedModule(ContainedModule module) throws Exception
    {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace)
            LOG.entering(CLASS, "setContainedModule", module);

        // Allows only one top module per container; after clear the field is null again. The new
        // holder has no name yet, and initContainedModule assigns one.
        try {
            if (_topModule != null)
                throw new Exception("top module can't be reset");
            _topModule = new ContainedModuleHolder(module, null, null);
            // Ensure that the module is initialized according to its
            // ModuleControl
            createContainerModuleControl();
        } finally {
            if (trace)
                LOG.exiting(CLASS, "setContainedModule");
        }
    }

    /**
     * Sets the lowest detail level for which managed beans should be registered.
     */
    public void setLowestDetailLevelForRegister(int level)
    {
        // Affects only later registrations; beans already registered stay registered.
        _lowestDetailLevelForRegister = level;
    }

    public int getLowestDetailLevelForRegister()
    {
        return _lowestDetailLevelForRegister;
    }

    /**
     * Wraps the top module's own ModuleControl when it provides one. Otherwise, including when the
     * module is null or returns no control, it wraps a BasicModuleControl built with the arguments
     * below. Any exception, such as one from ContainerModuleControl's constructor, is rethrown as
     * a RuntimeException.
     */
    protected void createContainerModuleControl()
    {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace)
            LOG.entering(CLASS, "createContainerModuleControl");
        try {
            _containerModuleControl = null;
            ContainedModule module = _topModule.containedModule;
            if (module instanceof ModuleControlProvider) {
                ModuleControlProvider mcp = (ModuleControlProvider) module;
                ModuleControl mc = mcp.getModuleControl();
                if (mc != null)
                    _containerModuleControl = new ContainerModuleControl(mc);
            }
            if (_containerModuleControl == null)
                _containerModuleControl = new ContainerModuleControl(
                        new BasicModuleControl(true, 257));
        } catch (Exception e) {
            throw new RuntimeException("ContainerModuleControl create failed", e);
        } finally {
            if (trace)
                LOG.exiting(CLASS, "createContainerModuleControl");
        }
    }

    /**
     * The order matters. Beans are unregistered under their old names before the base name
     * changes, holders are renamed before initContainedModule so that new holders use the new
     * base, and services are set before registration so the registry is in place. Beans are
     * registered only on the reregister path, so a call whose name matches the current one up to
     * "component" registers nothing.
     */
    public void initContainer(StandardManagedBeanName managedBeanName,
            ContainerServices contServ) throws Exception
    {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace)
            LOG.entering(CLASS, "initContainer");

        try {
            boolean reregister = false;
            // ManagedBeanNameUtil makes the comparison; a difference up to and including the
            // "component" key sets reregister.
            if (!ManagedBeanNameUtil.equalUpToInclusive(_managedBeanName,
                    managedBeanName, "component"))
            {
                reregister = true;
            }
            if (reregister) {
                unregisterManagedBeans();
                unregisterMyself();
            }
            setManagedBeanName(managedBeanName);
            if (reregister) {
                // Rebuilds each listed holder's name from the new base plus its module's component
                // name; component "app" and module "db" give "app.db".
                Iterator i = _moduleHolders.iterator();
                while (i.hasNext()) {
                    ContainedModuleHolder cmh = (ContainedModuleHolder) i.next();
                    StandardManagedBeanName baseName = _managedBeanName
                            .typedClone();
                    alterComponentName(baseName,
                            getComponentName(cmh.containedModule));
                    cmh.setObjectName(baseName);
                }
            }
            setContainerServices(contServ);
            initContainedModule();
            if (reregister) {
                registerManagedBeans();
                registerMyself();
            }
            // Brings the top module to its requested status once the tree is initialized.
            if (!isStatusRealized()) {
                realizeStatus();
            }
        } finally {
            if (trace)
                LOG.exiting(CLASS, "initContainer");
        }
    }

    private boolean same(String a, String b)
    {
        if (a == null) {
            if (b == null)
                return true;
            return false;
        }
        if (b == null)
            return false;
        return a.equals(b);
    }

    public void destroyContainer() throws Exception
    {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace)
            LOG.entering(CLASS, "destroyContainer");

        try {
            destroyContainedModule();
        } finally {
            if (trace)
                LOG.exiting(CLASS, "destroyContainer");
        }
    }

    /**
     * Beans are unregistered first, then destroyModule runs on each holder in list order, children
     * before parents. Holders stay listed and keep isInited; clear also empties the lists.
     */
    public void destroyContainedModule() throws Exception
    {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace)
            LOG.entering(CLASS, "destroyContainedModule", _moduleHolders);

        try {
            unregisterManagedBeans();
            unregisterMyself();
            Iterator i = _moduleHolders.iterator();
            while (i.hasNext()) {
                ContainedModuleHolder cmh = (ContainedModuleHolder) i.next();
                ContainedModule cm = cmh.containedModule;
                cm.destroyModule(this);
            }
        } finally {
            if (trace)
                LOG.exiting(CLASS, "destroyContainedModule", _moduleHolders);
        }
    }

    /**
     * Nothing happens here when this container is itself initialized as a nested module.
     */
    public void initModule(ModuleContainer parentModuleContainer)
            throws Exception
    {
    }

    /**
     * Folds name into the "component" key. A null component becomes name, and a different value
     * gets "." + name appended unless it already ends with that. For "app" and "db" the result is
     * "app.db"; "app.db" with "db" stays "app.db"; "db" with "db" is left unchanged.
     */
    protected void alterComponentName(StandardManagedBeanName managedBeanName,
        String name)
    {
        String subpackage = managedBeanName.get("component");
        if (subpackage == null)
            managedBeanName.set("component", name);
        else if (!subpackage.equals(name)) {
            String suffix = "." + name;
            if (!subpackage.endsWith(suffix)) {
                managedBeanName.set("component", subpackage + suffix);
            }
        }
    }

    public void destroyModule(ModuleContainer moduleContainer) throws Exception
    {
    }

    /**
     * Reads "domain" from the current base name, which is "dorvavia" from the constructor unless
     * initContainer installs another name.
     */
    public String getDomain()
    {
        return _managedBeanName.get("domain");
    }

    /**
     * A null name is replaced by "StdModuleContainer" plus the hash code. Once the container is
     * built, this does not change the "module" key of the base name.
     */
    public void setName(String name)
    {
        _name = name;
        if (_name == null)
            _name = "StdModuleContainer" + hashCode();
    }

    public String getName()
    {
        return _name;
    }

    /**
     * A nested container shows no children to its parent; its own modules are reached through its
     * holders.
     */
    public ContainedModule[] getChildren()
    {
        return null;
    }

    /**
     * Returns null before setContainedModule and after clear.
     */
    public ContainedModule getContainedModule()
    {
        if (_topModule == null)
            return null;
        return _topModule.containedModule;
    }

    public ModuleControl getModuleControl()
    {
        return _containerModuleControl;
    }

    /**
     * Returns the control being wrapped: either the module's own control or the fallback
     * BasicModuleControl.
     */
    public ModuleControl getContainedModuleControl()
    {
        assertInitialized();
        return _containerModuleControl.getModuleControl();
    }

    public int getRequestedStatusCode()
    {
        assertInitialized();
        return _containerModuleControl.getRequestedStatusCode();
    }

    public String getRequestedStatusString()
    {
        return ModuleStatusUtil.toString(getRequestedStatusCode());
    }

    public int getNumberOfRequestedStatusChangeListeners()
    {
        synchronized (_listeners) {
            return _listeners.size();
        }
    }

    public void addRequestedStatusChangeListener(StatusChangeListener listener)
    {
        synchronized (_listeners) {
            _listeners.add(listener);
        }
    }

    public boolean removeRequestedStatusChangeListener(
            StatusChangeListener listener)
    {
        synchronized (_listeners) {
            return _listeners.remove(listener);
        }
    }

    /**
     * Notifies listeners only when the requested code differs from the last one fired, so a
     * request that leaves the code unchanged notifies no one. A listener's RuntimeException is
     * logged and the other listeners are still notified; the lock on _listeners is held during the
     * callbacks.
     */
    protected void fireRequestedStatusChange()
    {
        synchronized (_listeners) {
            int statusCode = getRequestedStatusCode();
            if (statusCode == _previousStatusCode)
                return;
            Iterator i = _listeners.iterator();
            while (i.hasNext()) {
                StatusChangeListener listener = (StatusChangeListener) i.next();
                try {
                    listener.statusChange(statusCode);
                } catch (RuntimeException e) {
                    LOG.logp(Level.WARNING, CLASS, "fireRequestedStatusChange",
                            "Ignoring unexpected exception while notifying listeners", e);
                }
            }
            _previousStatusCode = statusCode;
        }
    }

    /**
     * Connects, waits the given time and then starts serving.
     */
    public int startServing(int timeForConnectMs) throws InterruptedException
    {
        // If the sleep is interrupted, InterruptedException propagates after connect has run but
        // before startServing.
        assertInitialized();
        _containerModuleControl.connect();
        Thread.currentThread();
        Thread.sleep(timeForConnectMs);
        return _containerModuleControl.startServing();
    }

    /**
     * Sits between the container and the module's control. The AbstractModuleControl base keeps
     * the requested state through setConnected, setServing and setStatus, while real actions go to
     * _moduleControl. It listens to _moduleControl, caches its latest status, and ends each
     * requested change with fireRequestedStatusChange on the container.
     */
    protected class ContainerModuleControl extends AbstractModuleControl
            implements StatusChangeListener, ModuleControlMBean
    {
        /**
         * Marks the cache as empty until a status arrives or getStatusCode fetches one.
         */
        private static final int NOT_INITIALIZED_STATUS_CODE = -1;
        protected ModuleControl _moduleControl;
        /**
         * volatile so that a write from statusChange is seen by getStatusCode on another thread.
         */
        protected volatile int _cachedStatusCode;

        public ContainerModuleControl(ModuleControl moduleControl)
                throws Exception
        {
            _moduleControl = moduleControl;
            // Registers itself as a listener, then sets the outer _previousStatusCode to the
            // current requested code, so the first fireRequestedStatusChange notifies only on a
            // real change.
            _moduleControl.addStatusChangeListener(this);
            _cachedStatusCode = NOT_INITIALIZED_STATUS_CODE;
            _previousStatusCode = getRequestedStatusCode();
        }

        public ModuleControl getModuleControl()
        {
            return _moduleControl;
        }

        public void statusChange(int statusCode)
        {
            // The cache is updated before this control's own listeners are told.
            _cachedStatusCode = statusCode;
            fireStatusChange();
        }

        public int getRequestedStatusCode()
        {
            // The requested code comes from the base class's getRealStatusCode.
            return getRealStatusCode();
        }

        public int getStatusCode()
        {
            // Uses the cached status, asking the wrapped control once when nothing has been
            // received yet.
            int csc = _cachedStatusCode;
            if (csc == NOT_INITIALIZED_STATUS_CODE) {
                csc = _moduleControl.getStatusCode();
                _cachedStatusCode = csc;
            }
            return csc;
        }

        public int connect()
        {
            // Unlike disconnect, which calls the wrapped control directly, this marks the request
            // and then runs realizeStatus, which may also start serving when serving was
            // requested.
            setConnected(true);
            int result = realizeStatus();
            fireRequestedStatusChange();
            return result;
        }

        public int disconnect()
        {
            setConnected(false);
            int result = _moduleControl.disconnect();
            fireRequestedStatusChange();
            return result;
        }

        public int startServing()
        {
            setServing(true);
            int result = _moduleControl.startServing();
            fireRequestedStatusChange();
            return result;
        }

        public void setRequestedStatus(int statusCode)
        {
            // Records the requested status without acting on it; realizeStatus applies it.
            setStatus(statusCode);
            fireRequestedStatusChange();
        }

        public int stopServing()
        {
            setServing(false);
            int result = _moduleControl.stopServing();
            fireRequestedStatusChange();
            return result;
        }

        public boolean needsConnectToServe()
        {
            return _moduleControl.needsConnectToServe();
        }

        /**
         * @return status code after this method.
         */
        public int realizeStatus()
        {
            // Starts from the cached status and asks ModuleStatusUtil about the outer container,
            // not about this control. Serving starts only when the wrapped control can serve
            // without a connection or the connect result shows it connected.
            int result = getStatusCode();
            if (ModuleStatusUtil.needsConnect(StdModuleContainer.this)) {
                result = _moduleControl.connect();
            }
            boolean connectToServe = _moduleControl.needsConnectToServe();
            if (!connectToServe || ModuleStatusUtil.isConnected(result)) {
                if (ModuleStatusUtil.needsStartServing(StdModuleContainer.this)) {
                    result = _moduleControl.startServing();
                }
            }
            return result;
        }
    }

    public int getStatusCode()
    {
        // The status methods below first check that the control exists, then forward to it.
        assertInitialized();
        return _containerModuleControl.getStatusCode();
    }

    public String getStatusString()
    {
        return ModuleStatusUtil.toString(getStatusCode());
    }

    public String getDescription()
    {
        return "";
    }

    public boolean isConnected()
    {
        assertInitialized();
        return _containerModuleControl.isConnected();
    }

    public boolean isServing()
    {
        assertInitialized();
        return _containerModuleControl.isServing();
    }

    public int connect()
    {
        assertInitialized();
        return _containerModuleControl.connect();
    }

    public int disconnect()
    {
        assertInitialized();
        return _containerModuleControl.disconnect();
    }

    public int startServing()
    {
        assertInitialized();
        return _containerModuleControl.startServing();
    }

    public int stopServing()
    {
        assertInitialized();
        return _containerModuleControl.stopServing();
    }

    public int getNumberOfStatusChangeListeners()
    {
        assertInitialized();
        return _containerModuleControl.getNumberOfStatusChangeListeners();
    }

    public void addStatusChangeListener(StatusChangeListener listener)
    {
        assertInitialized();
        _containerModuleControl.addStatusChangeListener(listener);
    }

    public boolean removeStatusChangeListener(StatusChangeListener listener)
    {
        assertInitialized();
        return _containerModuleControl.removeStatusChangeListener(listener);
    }

    public boolean needsConnectToServe()
    {
        assertInitialized();
        return _containerModuleControl.needsConnectToServe();
    }

    protected void setRequestedStatus(int statusCode)
    {
        // Has no assertInitialized, so a call before setContainedModule fails with
        // NullPointerException rather than IllegalStateException.
        _containerModuleControl.setRequestedStatus(statusCode);
    }

    /**
     * Brings the contained module to its requested status, if a module
     * control exists.
     */
    public int realizeStatus()
    {
        // Returns 0 when no control exists.
        if (_containerModuleControl != null) {
            return _containerModuleControl.realizeStatus();
        } else {
            return 0;
        }
    }

    public boolean isStatusRealized()
    {
        // With no control, the status counts as realized.
        if (_containerModuleControl != null) {
            return (!ModuleStatusUtil.needsConnect(this)
                    && !ModuleStatusUtil.needsStartServing(this));
        } else {
            return true;
        }
    }

    /**
     * Call before using container module control.
     */
    private void assertInitialized()
    {
        // Throws until setContainedModule has built the control.
        if (_containerModuleControl == null) {
            throw new IllegalStateException(
                "ContainedModule of this container not set yet");
        }
    }
}
